/*
 * Stand-in for the native stitching library fastPhotaf (the real engine is not available here).
 * A plain stitcher: it decodes the JPEGs, lays them side by side, each overlapping the one before
 * by 30%, blends the overlaps linearly and writes a JPEG. Progress goes to the Java callback.
 */
#include <jni.h>
#include <jpeglib.h>
#include <setjmp.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define OVERLAP 0.3f

typedef struct {
    int width, height;
    unsigned char *rgb;
} image_t;

struct error_mgr {
    struct jpeg_error_mgr pub;
    jmp_buf jump;
};

static void on_error(j_common_ptr cinfo) {
    longjmp(((struct error_mgr *) cinfo->err)->jump, 1);
}

static int read_jpeg(const char *path, image_t *img) {
    struct jpeg_decompress_struct cinfo;
    struct error_mgr jerr;
    FILE *f = fopen(path, "rb");
    img->rgb = NULL;
    if (!f) return 0;
    cinfo.err = jpeg_std_error(&jerr.pub);
    jerr.pub.error_exit = on_error;
    if (setjmp(jerr.jump)) {
        jpeg_destroy_decompress(&cinfo);
        fclose(f);
        free(img->rgb);
        img->rgb = NULL;
        return 0;
    }
    jpeg_create_decompress(&cinfo);
    jpeg_stdio_src(&cinfo, f);
    jpeg_read_header(&cinfo, TRUE);
    cinfo.out_color_space = JCS_RGB;
    jpeg_start_decompress(&cinfo);
    img->width = cinfo.output_width;
    img->height = cinfo.output_height;
    img->rgb = malloc((size_t) img->width * img->height * 3);
    while (cinfo.output_scanline < cinfo.output_height) {
        JSAMPROW row = img->rgb + (size_t) cinfo.output_scanline * img->width * 3;
        jpeg_read_scanlines(&cinfo, &row, 1);
    }
    jpeg_finish_decompress(&cinfo);
    jpeg_destroy_decompress(&cinfo);
    fclose(f);
    return 1;
}

static int write_jpeg(const char *path, const image_t *img) {
    struct jpeg_compress_struct cinfo;
    struct error_mgr jerr;
    FILE *f = fopen(path, "wb");
    if (!f) return 0;
    cinfo.err = jpeg_std_error(&jerr.pub);
    jerr.pub.error_exit = on_error;
    if (setjmp(jerr.jump)) {
        jpeg_destroy_compress(&cinfo);
        fclose(f);
        return 0;
    }
    jpeg_create_compress(&cinfo);
    jpeg_stdio_dest(&cinfo, f);
    cinfo.image_width = img->width;
    cinfo.image_height = img->height;
    cinfo.input_components = 3;
    cinfo.in_color_space = JCS_RGB;
    jpeg_set_defaults(&cinfo);
    jpeg_set_quality(&cinfo, 90, TRUE);
    jpeg_start_compress(&cinfo, TRUE);
    while (cinfo.next_scanline < cinfo.image_height) {
        JSAMPROW row = img->rgb + (size_t) cinfo.next_scanline * img->width * 3;
        jpeg_write_scanlines(&cinfo, &row, 1);
    }
    jpeg_finish_compress(&cinfo);
    jpeg_destroy_compress(&cinfo);
    fclose(f);
    return 1;
}

/* Scales an image to the given height, keeping its aspect (nearest neighbour). */
static void fit_height(image_t *img, int height) {
    if (img->height == height) return;
    int width = (int) ((long) img->width * height / img->height);
    if (width < 1) width = 1;
    unsigned char *rgb = malloc((size_t) width * height * 3);
    for (int y = 0; y < height; y++)
        for (int x = 0; x < width; x++)
            memcpy(rgb + ((size_t) y * width + x) * 3,
                   img->rgb + ((size_t) (y * img->height / height) * img->width + x * img->width / width) * 3, 3);
    free(img->rgb);
    img->rgb = rgb;
    img->width = width;
    img->height = height;
}

static void report(JNIEnv *env, jobject callback, int progress, int next) {
    if (callback == NULL) return;
    jclass cls = (*env)->GetObjectClass(env, callback);
    jmethodID mid = (*env)->GetMethodID(env, cls, "progressCallback", "(II)V");
    if (mid != NULL) (*env)->CallVoidMethod(env, callback, mid, progress, next);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

/* Decodes the images, reporting progress up to 80%, then blends and writes the output. */
static int stitch(JNIEnv *env, char **paths, int count, const char *output, jobject callback) {
    image_t *images = calloc(count > 0 ? count : 1, sizeof(image_t));
    int n = 0, ok = 0;
    for (int i = 0; i < count; i++) {
        if (read_jpeg(paths[i], &images[n])) {
            if (n > 0) fit_height(&images[n], images[0].height);
            n++;
        }
        report(env, callback, 80 * (i + 1) / count, 80 * (i + 2) / count);
    }
    if (n > 0) {
        int height = images[0].height;
        int *left = malloc(n * sizeof(int));
        int width = 0;
        for (int i = 0; i < n; i++) {
            left[i] = i == 0 ? 0 : width - (int) (images[i - 1].width * OVERLAP);
            width = left[i] + images[i].width;
        }
        image_t out = { width, height, calloc((size_t) width * height, 3) };
        for (int i = 0; i < n; i++) {
            int overlap = i == 0 ? 0 : left[i - 1] + images[i - 1].width - left[i];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < images[i].width; x++) {
                    unsigned char *dst = out.rgb + ((size_t) y * width + left[i] + x) * 3;
                    const unsigned char *src = images[i].rgb + ((size_t) y * images[i].width + x) * 3;
                    float a = x < overlap ? (x + 0.5f) / overlap : 1.0f;
                    for (int c = 0; c < 3; c++) dst[c] = (unsigned char) (dst[c] * (1.0f - a) + src[c] * a + 0.5f);
                }
            }
        }
        ok = write_jpeg(output, &out);
        free(out.rgb);
        free(left);
    }
    for (int i = 0; i < n; i++) free(images[i].rgb);
    free(images);
    report(env, callback, 100, 100);
    return ok;
}

static char *copy_string(JNIEnv *env, jstring s) {
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

/* The incremental session of stitchImagesStart / AddImage / End. */
static char **session_paths = NULL;
static int session_count = 0;
static jobject session_callback = NULL;

static void end_session(JNIEnv *env) {
    for (int i = 0; i < session_count; i++) free(session_paths[i]);
    free(session_paths);
    session_paths = NULL;
    session_count = 0;
    if (session_callback != NULL) (*env)->DeleteGlobalRef(env, session_callback);
    session_callback = NULL;
}

JNIEXPORT void JNICALL Java_com_quarirex_photaf_stitching_ImageStitcher_stitchImagesPath(JNIEnv *env, jclass cls,
        jobjectArray imagePath, jstring outputFileName, jint imageSize, jfloat maxNumberOfImages, jboolean rotateSwap,
        jfloat maxBlenderWindowMB, jint numberOfThreads, jboolean adjustBrightness, jboolean deVignetting,
        jboolean limitResolution, jobject callback) {
    int count = (*env)->GetArrayLength(env, imagePath);
    if (imageSize < count) count = imageSize;
    char **paths = malloc((count > 0 ? count : 1) * sizeof(char *));
    for (int i = 0; i < count; i++) paths[i] = copy_string(env, (jstring) (*env)->GetObjectArrayElement(env, imagePath, i));
    char *output = copy_string(env, outputFileName);
    stitch(env, paths, count, output, callback);
    for (int i = 0; i < count; i++) free(paths[i]);
    free(paths);
    free(output);
}

JNIEXPORT void JNICALL Java_com_quarirex_photaf_stitching_ImageStitcher_stitchImagesStart(JNIEnv *env, jclass cls,
        jboolean rotateSwap, jfloat maxBlenderWindowMb, jint numberOfThreads, jboolean adjustBrightness,
        jboolean deVignetting, jboolean limitResolution, jobject callback) {
    end_session(env);
    if (callback != NULL) session_callback = (*env)->NewGlobalRef(env, callback);
}

JNIEXPORT void JNICALL Java_com_quarirex_photaf_stitching_ImageStitcher_stitchImagesAddImage(JNIEnv *env, jclass cls,
        jstring imagePath) {
    session_paths = realloc(session_paths, (session_count + 1) * sizeof(char *));
    session_paths[session_count++] = copy_string(env, imagePath);
}

JNIEXPORT void JNICALL Java_com_quarirex_photaf_stitching_ImageStitcher_stitchImagesEnd(JNIEnv *env, jclass cls,
        jfloat maxNumberOfImages, jstring outputFileName, jboolean cancel) {
    if (!cancel) {
        char *output = copy_string(env, outputFileName);
        stitch(env, session_paths, session_count, output, session_callback);
        free(output);
    }
    end_session(env);
}

JNIEXPORT void JNICALL Java_com_quarirex_photaf_stitching_ImageStitcher_readHardwareInfo(JNIEnv *env, jclass cls,
        jobject info) {
    jclass infoClass = (*env)->GetObjectClass(env, info);
    long cores = sysconf(_SC_NPROCESSORS_ONLN);
    long long memory = (long long) sysconf(_SC_PHYS_PAGES) * sysconf(_SC_PAGE_SIZE) / (1024 * 1024);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, infoClass, "numberOfCores", "I"), (jint) cores);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, infoClass, "totalMemory", "I"), (jint) memory);
    (*env)->SetBooleanField(env, info, (*env)->GetFieldID(env, infoClass, "isNvidia", "Z"), JNI_FALSE);
}
