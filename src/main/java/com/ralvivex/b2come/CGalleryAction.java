/*
 * Lets the user pick an image from the gallery, crops it to a 90x90 square and uploads it, then
 * reports the outcome to the web page. StartAction reads the file name and cache folder and
 * launches the picker. onActivityResult turns the pick result into a crop request and the crop
 * result into an SFileUploadTask. That task calls UploadFile on a worker thread and then calls the
 * JavaScript success or failure callback. The picked URI and the cropped bitmap are kept in fields
 * between these steps.
 */
package com.ralvivex.b2come;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.myliib.Util.FileUpload;
import com.myliib.Util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class CGalleryAction {
	public final String TAG = "Android_Gallery";
	/**
	 * Request codes that tell the pick result apart from the crop result in onActivityResult.
	 */
	private static final int PICK_FROM_ALBUM = 1;
    private static final int CROP_FROM_ALBUM = 2;
    public Context mContext = null;
    private String mImgFileName;
    public String CACHE_FOLDER = null;
    private Uri mImageFileUri;
    private Bitmap profileBitmap = null;
	boolean mIsUseCamera2 = false;
	
	public CGalleryAction(Context context){
    	mContext = context;
    }
	
	/**
	 * Must run first, because UploadFile builds its cache path from the mImgFileName and
	 * CACHE_FOLDER set here.
	 */
	public void StartAction(){
		mImgFileName = CDataInfo.Inst().mCameraData.sFileName;
		CACHE_FOLDER = Util.GetCameraImageFolder();
		ShowGalleryPictures();
	}
	
	public void ShowGalleryPictures(){
		mIsUseCamera2 = true;
        Intent intent = new Intent();
        // From KitKat the picker opens the external images collection with ACTION_PICK; older
        // versions use ACTION_GET_CONTENT without data.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.setAction(Intent.ACTION_PICK);
            intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        else {
            intent.setAction(Intent.ACTION_GET_CONTENT);
        }        
        // setType alone would clear the data URI, so setDataAndType passes the current data back
        // in. On the older branch that data is null, so only the type is set.
        intent.setDataAndType(intent.getData(), "vnd.android.cursor.dir/image");                                                   
        ((MainActivity)mContext).startActivityForResult(intent, PICK_FROM_ALBUM);
    }
	
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result without data returns false before the result code is checked.
        if(data == null) {
            return false;
        }
        Log.d(TAG, "onActivityResult reqCode = " + requestCode);
        Log.d(TAG, "onActivityResult resultCode = " + resultCode);                
        if(resultCode != Activity.RESULT_OK) {
            return false;
        }
                                
        switch(requestCode) {            
            case PICK_FROM_ALBUM: {
            	// The picked URI is kept for the crop request; the user's picture is left in place.
            	mImageFileUri = data.getData();
            	
            	Intent intent = new Intent("com.android.camera.action.CROP");
            	// Asks for a 1:1 crop scaled to 90x90, returned inline in the "data" extra, with
            	// read and write access granted to the cropper.
            	intent.setDataAndType(mImageFileUri, "image/*");
            	intent.putExtra("outputX", 90);
            	intent.putExtra("outputY", 90);
            	intent.putExtra("aspectX", 1);
            	intent.putExtra("aspectY", 1);
            	intent.putExtra("scale", true);
            	intent.putExtra("return-data", true);
                mContext.grantUriPermission("com.android.camera", mImageFileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);            	
                ((MainActivity)mContext).startActivityForResult(intent, CROP_FROM_ALBUM);
            	break;
            }
            case CROP_FROM_ALBUM: {
                profileBitmap = null;
                Bundle extras = data.getExtras();
                if(extras != null) {
                    // If there are no extras, profileBitmap stays null and the task reports
                    // failure.
                    profileBitmap = extras.getParcelable("data");
                }
                new SFileUploadTask().execute("");
                break;
            }
        }
        
        // Returns true for any OK result that has data, including request codes not handled above.
        return true;
	}
	
	public class SFileUploadTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... s) {
            return UploadFile();                    
        }
        
        protected void onPostExecute(String ret) {
        	String result = "";
			// Success only when the reply starts with "OK"; any reply shorter than two characters
			// counts as failure.
			if(ret.length() >=2) {
				result = ret.substring(0,2);
			}
        	Log.i(TAG, "Upload Result = " + result);
        	if(result.compareTo("OK") == 0) {
        		CDataInfo.Inst().CallJavaScript_OK();
        	}
        	else {
        		CDataInfo.Inst().CallJavaScript_Failed();
        	}
        	// Cleared after either callback so that later results are not taken for this flow.
        	CDataInfo.Inst().mActivityResultType = CDataInfo.DAR_TYPE_NONE;
        }
    }	
	
	/**
	 * Runs on the worker thread. It saves the bitmap into the cache folder, uploads it with the
	 * camera data JSON and deletes only that cache file, leaving the user's picked image
	 * untouched. It returns the server reply, or "" when there is no bitmap or an exception
	 * occurs.
	 */
	public String UploadFile() {
    	if(profileBitmap != null) {
    		String phoneNumber = Util.GetDevicePhoneNumber(mContext);        	        	
        	// Stored before ReturnValueMakeJSON runs, because that JSON includes the "tel" field.
        	CDataInfo.Inst().mCameraData.sPhoneNumber = phoneNumber;
        	        	
            FileUpload.SaveBitmapToFileCache(profileBitmap, CACHE_FOLDER, mImgFileName);                              
            try {                  
            	// path of the cached image to upload
            	String path = CACHE_FOLDER + "/" + mImgFileName;
            	CDataInfo.SCameraData camData = CDataInfo.Inst().mCameraData;
            	String retResult = CImageUpload.HttpFileUpload(camData.sUploadFullPathPHP, path, camData.ReturnValueMakeJSON());
                // Delete Cache File...
                File cacheFile = new File(CACHE_FOLDER + "/" + mImgFileName);
                if(cacheFile.exists()) {
                    cacheFile.delete();                                                                    
                }                                    
                return retResult;
            }
            catch(Exception e) {
                Log.i(TAG, "Exception DoFileUpload :" + e.getMessage());
                return "";
            }
    	}    	
    	return "";
    }
	
	public byte[] ConvertBitmapToJPEGBytes(Bitmap b){
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Quality 0 asks the JPEG encoder for the smallest output at the lowest quality.
        b.compress(Bitmap.CompressFormat.JPEG, 0, bos);    
        return bos.toByteArray();
    }
	         
    public static Bitmap byteArrayToBitmap(byte[] byteArray) {
    	// decodeByteArray returns null when the bytes are not a decodable image.
    	Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);        
        return bitmap;
    }

    public static byte[] bitmapToByteArray( Bitmap bitmap ) { 
    	ByteArrayOutputStream stream = new ByteArrayOutputStream() ; 
    	// Quality 100 gives the highest-quality JPEG, unlike ConvertBitmapToJPEGBytes.
    	bitmap.compress( Bitmap.CompressFormat.JPEG, 100, stream) ; 
    	byte[] byteArray = stream.toByteArray() ; 
    	return byteArray ; 
    }
}
