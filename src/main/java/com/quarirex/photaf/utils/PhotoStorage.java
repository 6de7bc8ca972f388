/*
 * Manages saved panoramas on external storage, where each one is a subdirectory under a fixed root
 * holding numbered frame JPEGs, a stitched picture, an HD stitched picture and a config file. The
 * four per-folder path helpers create the folder as a side effect, so asking for a path also
 * creates the directory. Listing, deletion, renaming, sharing and export to a public pictures
 * directory all build on these paths. Renaming and export then pass the resulting paths to a media
 * scanner client, which scans them once it connects and then disconnects. Separately, bitmaps and
 * a JSON id list are fetched over HTTP.
 */
package com.quarirex.photaf.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;

public class PhotoStorage {
	/**
	 * Root for all saved panoramas; it already ends in a slash, so the callers that append '/'
	 * produce a double slash, which java.io.File collapses.
	 */
	public static String getPhotosPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Photaf/";
	}

	/**
	 * Public pictures directory that export copies into; unlike getPhotosPath it has no trailing
	 * slash.
	 */
	public static String getGalleryPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures/Photaf";
	}

	/**
	 * Deletes children depth-first so each directory is empty before its own delete. The return
	 * value reflects only the final delete of path itself, so child failures are not reported, and
	 * a missing path returns false.
	 */
	public static boolean deleteDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return (path.delete());
	}

	/**
	 * Returns null on a malformed URL or any IOException, and also when decodeStream cannot decode
	 * the data. The options are passed straight to the decoder, so for example inSampleSize 2
	 * yields half-width output.
	 */
	public static Bitmap loadBitmapFromUrl(String urlString, BitmapFactory.Options options) {
		Debug.d("Loading from url:" + urlString);
		Bitmap bm = null;
		URL urlRef = null;
		try {
			urlRef = new URL(urlString);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return bm;
		}

		HttpURLConnection conn;
		InputStream is;
		try {
			conn = (HttpURLConnection) urlRef.openConnection();
			conn.setDoInput(true);
			conn.connect();
			is = conn.getInputStream();
			bm = BitmapFactory.decodeStream(is, null, options);
			is.close();
			conn.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bm;
	}

	/**
	 * FileOutputStream creates or truncates dst. Try-with-resources closes both streams even when
	 * a read or write throws, and the IOException still reaches the caller.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		try (InputStream in = new FileInputStream(src);
				OutputStream out = new FileOutputStream(dst)) {

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of stream, so the loop ends there.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		}
	}

	/**
	 * A read-only mount also counts, so a true result only guarantees that reading works.
	 */
	public static boolean isExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();
		Debug.d("isExternalStorageAvailable: " + state);

		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Every state other than mounted, including read-only, unmounted or removed, leaves canMkDir
	 * false.
	 */
	public static boolean isExternalStorageWriteable() {
		boolean canMkDir = false;
		String state = Environment.getExternalStorageState();
		Debug.d("isExternalStorageWriteable: " + state);


		if (Environment.MEDIA_MOUNTED.equals(state)) {
			canMkDir = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			canMkDir = false;
		}

		return canMkDir;
	}

	/**
	 * Requests num rows starting at offset pos and expects a JSON array of two-element arrays,
	 * each becoming one row. For example [["a","b"],["c"]] gives {{"a","b"},{null,null}}. Network
	 * or parse failures are swallowed, leaving the empty array or whatever rows were filled so
	 * far.
	 */
	public static String[][] getWebIdList(int pos, int num) {
		String retval[][] = {};
		HttpClient httpclient = new DefaultHttpClient();
		HttpResponse response;

		try {
			String url = "https://www.pano-gallery.example/pano_list.php?pos=" + pos
					+ "&rows=" + num;

			HttpGet hg = new HttpGet(url);
			response = httpclient.execute(hg);
			HttpEntity httpEntity = response.getEntity();

			if (httpEntity != null) {
				String retSrc = EntityUtils.toString(httpEntity);
				Debug.v("RESPONSE: " + retSrc);

				try {
					JSONArray mainArray = new JSONArray(retSrc);
					if (mainArray.length() > 0) {
						retval = new String[mainArray.length()][2];
						JSONArray interArray;
						for (int i = 0; i < mainArray.length(); i++) {
							// Each element is read as a string and parsed again, so it may be
							// either a nested array or a string holding JSON array text.
							interArray = new JSONArray(mainArray.getString(i));
							if (interArray.length() == 2) {
								retval[i][0] = interArray.getString(0);
								retval[i][1] = interArray.getString(1);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Still runs after a parse error, because the inner catch swallows it.
				httpEntity.consumeContent();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs in finally so connections are released even when execute or parsing throws.
			httpclient.getConnectionManager().shutdown();
		}

		return retval;
	}

	/**
	 * Returns only subdirectory names, newest modification first, and skips plain files. The
	 * result is empty when storage is unavailable or listFiles returns null.
	 */
	public static String[] getSavedFilesList() {
		String[] savedFileList = new String[0];

		// We can only get a file reference if
		// external storage is available
		if (isExternalStorageAvailable()) {
			// Get the external storage path
			String baseDir = getPhotosPath();

			// Get the files newest first
			File file = new File(baseDir);
			File[] fileList = file.listFiles();
			if (fileList != null) {
				// Sort the list by last modified date.
				Arrays.sort(fileList, new Comparator<File>() {
					public int compare(File object1, File object2) {
						// Comparing object2 to object1 reverses the order to put the newest first;
						// Long.compareTo avoids the overflow that subtracting timestamps could
						// cause.
						return Long.valueOf(object2.lastModified()).compareTo(object1.lastModified());
					}
				});

				ArrayList<String> fileListSorted = new ArrayList<String>();
				for (File f : fileList) {
					if (f.isDirectory()) {
						fileListSorted.add(f.getName());
					}
				}

				savedFileList = new String[fileListSorted.size()];
				fileListSorted.toArray(savedFileList);
			}
		}
		return savedFileList;
	}

	/**
	 * getCanonicalPath throws IOException for names the file system cannot resolve; no file is
	 * created.
	 */
	public static boolean isFilenameValid(String file) {
		File f = new File(file);
		try {
			f.getCanonicalPath();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static void deletePhotoFile(String filePath) {
		if (isExternalStorageAvailable() && isExternalStorageWriteable()) {
			// An empty name would make the path the root itself, and deleteDirectory would then
			// wipe every saved panorama.
			if (!filePath.equals("")) {
				String baseDir = getPhotosPath();
				String path = baseDir + '/' + filePath + "/";
				deleteDirectory(new File(path));
			}
		}
	}

	/**
	 * When storage is not writable this returns true, so every name is reported as existing.
	 */
	public static boolean folderExists(String filePath) {
		if (isExternalStorageWriteable()) {
			String baseDir = getPhotosPath();
			String path = baseDir + '/' + filePath + "/";
			File file = new File(path);
			if (file.exists()) {
				return true;
			}

			return false;
		}
		return true;
	}

	/**
	 * Returns false if the target already exists or an exception occurs, and returns true without
	 * renaming when storage is not writable. The new folder is scanned after any rename attempt,
	 * whatever renameTo returned.
	 */
	public static boolean renameFolder(String oldPath, String newPath, Context context) {
		try {
			if (isExternalStorageWriteable()) {
				String baseDir = getPhotosPath();
				String oldPath2 = baseDir + '/' + oldPath + "/";
				String newPath2 = baseDir + '/' + newPath + "/";
				File fOld = new File(oldPath2);
				File fNew = new File(newPath2);
				if (!fNew.exists()) {
					boolean retVal = fOld.renameTo(fNew);
					Debug.d("rename retVal = " + retVal);
					Debug.d("rename exist? " + fNew.exists());

					scanFolder(newPath, context);

					return retVal;
				}
			} else {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns true at once for an existing folder; otherwise it returns the mkdirs result. The
	 * .nomedia marker keeps the media scanner from indexing the frames, and a failure to create it
	 * does not change the result.
	 */
	public static boolean canCreateFolder(String filePath) {
		String baseDir = getPhotosPath();
		String path = baseDir + '/' + filePath + "/";
		File file = new File(path);
		if (!file.exists()) {
			boolean retVal = file.mkdirs();
			if (retVal) {
				try {
					String nomediaPath = path + ".nomedia";
					File nomediaFile = new File(nomediaPath);
					nomediaFile.createNewFile();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return retVal;
		}
		return true;
	}

	private static void clearPartialFiles(String filePath) {
		// Frames 0 through 29 are removed; the stitched pictures and config in the same folder are
		// kept.
		for (int i = 0; i < 30; i++) {
			String picPath;
			picPath = PhotoStorage.getFilePathByIndex(filePath, i);
			File file = new File(picPath);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	public static void clearAllPartialFiles(AsyncTask<String, Integer, Boolean> asyncTask) {
		String[] fileList = PhotoStorage.getSavedFilesList();
		for (String filePath : fileList) {
			// Cancellation is checked before each folder, so a cancel takes effect between
			// folders; a null task runs to completion.
			if (asyncTask == null || !asyncTask.isCancelled()) {
				clearPartialFiles(filePath);
			} else {
				break;
			}
		}
	}

	/**
	 * Queues the folder itself plus each plain file directly inside it (subfolders are not
	 * descended). Scanning happens later, in onMediaScannerConnected.
	 */
	public static void scanFolder(String folderName, Context context) {
		try {
			Debug.d("scanFolder called " + folderName);
			if (PhotoStorage.isExternalStorageAvailable()) {
				String baseDir = PhotoStorage.getPhotosPath();
				String path = baseDir + '/' + folderName + "/";
				File folder = new File(path);
				if (folder.exists()) {
					if (folder.isDirectory()) {
						Debug.d("scanFolder exists " + folderName);
						MyMediaScannerConnectionClient myMediaScannerConnectionClient = new MyMediaScannerConnectionClient();
						myMediaScannerConnectionClient.mFiles.add(folder.getPath());
						File[] files = folder.listFiles();
						if (files != null) {
							for (File f : files) {
								if (f.isFile()) {
									Debug.d("scanFolder Adding file " + f.getPath());
									myMediaScannerConnectionClient.mFiles.add(f.getPath());
								}
							}
						}

						myMediaScannerConnectionClient.mMediaScannerConnection = new MediaScannerConnection(context, myMediaScannerConnectionClient);
						myMediaScannerConnectionClient.mMediaScannerConnection.connect();
					} else {
						Debug.d("scanFolder is not directory!");
					}
				} else {
					Debug.d("scanFolder doesnt exists!");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For each saved folder, prefers the HD stitched image and falls back to the normal one. It
	 * copies the image to the gallery as the folder name plus .jpg, overwriting any earlier
	 * export. A failure on one folder is logged and the loop continues.
	 */
	public static void exportFilesToGallery(AsyncTask<String, Integer, Boolean> asyncTask, Context context) {
		String[] fileList = PhotoStorage.getSavedFilesList();
		File soucreFile;
		MyMediaScannerConnectionClient myMediaScannerConnectionClient = new MyMediaScannerConnectionClient();
		String galleryDir = getGalleryPath();
		for (String filePath : fileList) {
			if (asyncTask == null || !asyncTask.isCancelled()) {
				try {
					// The path helpers create the folder, which already exists here because the
					// name came from the listing.
					soucreFile = new File(PhotoStorage.getStitchedFilePathHd(filePath));
					if (!soucreFile.exists()) {
						soucreFile = new File(PhotoStorage.getStitchedFilePath(filePath));
					}
					if (soucreFile.exists()) {
						File dir = new File(galleryDir);
						if (!dir.exists()) {
							dir.mkdirs();
						}
						String destinationPath = galleryDir + "/" + filePath + ".jpg";
						File destinationFile = new File(destinationPath);
						PhotoStorage.copyFile(soucreFile, destinationFile);
						String path = destinationFile.getPath();
						myMediaScannerConnectionClient.mFiles.add(path);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Debug.d("Canceled exportFilesToGallery!!");
				break;
			}
		}
		// Connects even after a cancel, so files copied before the cancel still get scanned.
		myMediaScannerConnectionClient.mMediaScannerConnection = new MediaScannerConnection(context, myMediaScannerConnectionClient);
		myMediaScannerConnectionClient.mMediaScannerConnection.connect();
	}

	/**
	 * For example filePath "p1" and i 3 give the root, then "/p1/PhotafPic3.jpg".
	 */
	public static String getFilePathByIndex(String filePath, int i) {
		String baseDir = getPhotosPath();
		String path = baseDir + '/' + filePath + "/";
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return path + "PhotafPic" +
				i + ".jpg";
	}

	public static String getStitchedFilePath(String filePath) {
		String baseDir = getPhotosPath();
		String path = baseDir + '/' + filePath + "/";
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return path + "PhotafPanoramaPic.jpg";
	}

	public static String getStitchedConfigFilePath(String filePath) {
		String baseDir = getPhotosPath();
		String path = baseDir + '/' + filePath + "/";
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return path + "PhotafPanoramaConfig.cfg";
	}

	public static String getStitchedFilePathHd(String filePath) {
		String baseDir = getPhotosPath();
		String path = baseDir + '/' + filePath + "/";
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return path + "PhotafPanoramaPicHD.jpg";
	}

	public static void shareImage(Context context, String filePath) {
		if (!filePath.equals("")) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/jpeg");
			File file;
			file = new File(PhotoStorage.getStitchedFilePathHd(filePath));
			if (!file.exists()) {
				file = new File(PhotoStorage.getStitchedFilePath(filePath));
			}
			try {
				String baseDir = PhotoStorage.getPhotosPath();
				File dir = new File(baseDir);
				// The copy goes into the root with prefix "Temp" and the original name as suffix,
				// giving a distinct file per share. deleteOnExit only schedules removal for VM
				// exit, so the copy stays on disk meanwhile.
				File camPic = File.createTempFile("Temp", file.getName(), dir);

				if (camPic != null) {
					PhotoStorage.copyFile(file, camPic);
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(camPic));
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out this Panorama");
					shareIntent.putExtra(Intent.EXTRA_TEXT, "Taken with Photaf for Android");

					context.startActivity(Intent.createChooser(shareIntent, "Send your picture using:"));
					try {
						camPic.deleteOnExit();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Both mFiles and mMediaScannerConnection must be set before connect is called, because the
	 * callback reads both. Each queued path, the folder path included, is scanned as image/jpeg,
	 * and then the connection is closed.
	 */
	static class MyMediaScannerConnectionClient implements MediaScannerConnection.MediaScannerConnectionClient {
		public MediaScannerConnection mMediaScannerConnection = null;
		public ArrayList<String> mFiles = new ArrayList<String>();

		@Override
		public void onMediaScannerConnected() {
			for (String file : mFiles) {
				Debug.d("Refreshing file a path:" + file);
				// Tell the media scanner about the new file so that it is
				// immediately available to the user.
				try {
					mMediaScannerConnection.scanFile(file, "image/jpeg");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			mMediaScannerConnection.disconnect();
		}

		/**
		 * Nothing is done per completed file; the disconnect comes right after the scan requests
		 * are issued.
		 */
		public void onScanCompleted(String path, Uri uri) {
		}
	}
}
