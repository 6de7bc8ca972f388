/*
 * Uploads a panorama file as a multipart POST with its caption, optional coordinates, the app
 * package name and its version code, and blocks until the server answers. The JSON reply supplies
 * a photo id, passed back through an IntHolder out-parameter, and an error message that is only
 * logged. The method returns true only when the file exists, the request succeeds, the id is
 * non-negative and both JSON keys parse.
 */
package com.quarirex.photaf.ui.actions.upload;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.quarirex.photaf.utils.Debug;

import java.io.File;
import java.nio.charset.Charset;

import obg1.PhotafPro.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class PanoramaUploader {
	/**
	 * outPhotoId may be null; otherwise it is reset to -1 first, so every failure path leaves -1.
	 * A missing file returns false without sending anything.
	 */
	public boolean uploadFile(String filePath, String caption, boolean shareLocation, double longitude, double latitude, Context context, IntHolder outPhotoId){
		
		if (outPhotoId != null)
		{
			outPhotoId.value = -1;
		}
		File file = new File(filePath);
	    if (file.exists() == false){
	    	return false;
	    }

	    boolean success = false;
	    // The client's connection manager is shut down in the finally block on every path after
	    // this point, including the return inside the try.
	    HttpClient client = new DefaultHttpClient();
	    try {
	        String url = "https://panorama-host.example/admin/uploader_new.php";  
	       
	        HttpPost post = new HttpPost(url);

	        FileBody bin = new FileBody(file);
	        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	        reqEntity.addPart("uploadedfile", bin);
	        // The caption is sent as UTF-8. The coordinates are only added when shareLocation is
	        // true and are formatted with Double.toString.
	        reqEntity.addPart("caption", new StringBody(caption, Charset.forName("UTF-8")));
	        if (shareLocation == true)
	        {
	        	reqEntity.addPart("longitude", new StringBody(Double.toString(longitude)));
	        	reqEntity.addPart("latitude", new StringBody(Double.toString(latitude)));
	        }
        	reqEntity.addPart("packageName", new StringBody(R.class.getPackage().getName()));
        	String packageName = R.class.getPackage().getName();
        	PackageInfo pi;
        	// getPackageInfo throws if no package has this name; the outer catch prints it and
        	// false is returned.
        	pi = context.getPackageManager().getPackageInfo(packageName, 0);
        	int versionCode = pi.versionCode;
        	
        	reqEntity.addPart("versionCode", new StringBody(Integer.toString(versionCode)));
	        post.setEntity(reqEntity);
	        HttpResponse response = client.execute(post);
	        HttpEntity resEntity = response.getEntity();
	        if (resEntity != null) {
	        	String responesStr = EntityUtils.toString(resEntity);
	            Debug.v("RESPONSE: " + responesStr);
	            try {
	            	boolean valid = true;
		            JSONObject jsonObject = new JSONObject(responesStr);
					// A missing or non-integer id throws into the inner catch, so success stays
					// false. Example: {"id":42,"error_msg":""} yields 42 and true, while an id of
					// -5 yields -1 and false.
					int photoId = jsonObject.getInt("id");
		            if (photoId < 0)
		            {
		            	photoId = -1;
		            	valid = false;
		            }
		            if (outPhotoId != null)
		            {
		            	outPhotoId.value = photoId;
		            }
		            
					// getString throws when error_msg is absent, so the call then returns false
					// even though outPhotoId already holds a valid id.
					String errorMessage = jsonObject.getString("error_msg");
					Debug.d("Error Message is:" + errorMessage);
					// success only counts once the whole response was parsed
					success = valid;
				} catch (Exception e) {
					e.printStackTrace();
				}
	            
	            // Releases the response content after it has been read.
	            resEntity.consumeContent();
	        }
	        return success;
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
	    }
	    finally {
	        client.getConnectionManager().shutdown();
	    }
	    return success;
	}
	
	/**
	 * A mutable out-parameter for the photo id, since the boolean return value only reports
	 * success.
	 */
	public static class IntHolder
	{
		public int value = -1;
	}
}
