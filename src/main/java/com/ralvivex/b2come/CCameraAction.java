/*
 * Runs a camera capture, then a square crop, then an upload of the cropped image, and reports the
 * outcome to the web page. StartAction reads the target file name from the shared CDataInfo
 * singleton, picks a capture path by SDK level and launches the camera. onActivityResult handles
 * the capture result by launching the crop activity. It handles the crop result by taking the
 * returned bitmap and starting SFileUploadTask, which runs UploadFile off the main thread and then
 * calls the JavaScript success or failure callback. mImageFileUri, mCurrentPhotoPath and
 * profileBitmap carry state from one step to the next, so the steps must run in that order on the
 * same instance.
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
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.myliib.Util.FileUpload;
import com.myliib.Util.Util;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CCameraAction {
	public static final String TAG = "Android_Camera";
	/**
	 * Request codes that tell the capture result apart from the crop result in onActivityResult.
	 */
	private static final int PICK_FROM_CAMERA = 1;
	private static final int CROP_FROM_CAMERA = 3;
    
    public Context mContext = null;
    /**
     * Name of the cached JPEG written before upload, and on the pre-N path also the name of the
     * DCIM capture file.
     */
    private String mImgFileName;
    
    public String PACKAGE_NAME = "";

    /**
     * Holds a "file:"-prefixed absolute path, so that Uri.parse(...).getPath() in UploadFile
     * recovers the plain path for deletion.
     */
    String mCurrentPhotoPath;
    
    public String CACHE_FOLDER = null;

    /**
     * The camera writes to this URI and the crop request later reads from it.
     */
    private Uri mImageFileUri;
    private Bitmap profileBitmap = null;
	boolean mIsUseCamera2 = false;
    
    /**
     * The context is cast to MainActivity whenever an activity is started, so it must be one.
     */
    public CCameraAction(Context context){
    	mContext = context;
    }
    
    /**
     * Must run before any result arrives, because UploadFile builds its cache path from the
     * CACHE_FOLDER and mImgFileName set here.
     */
    public void StartAction(){    	     
        mImgFileName = CDataInfo.Inst().mCameraData.sFileName;
        
        CACHE_FOLDER = Util.GetCameraImageFolder();
        
        PACKAGE_NAME = mContext.getString(R.string.packagename);
        
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            DoCamera3();
        } else {
            DoCamera2();
        }

    	Log.d(TAG, "CameraAcion.Initialize  .. updatepage = " + CDataInfo.Inst().mUpdatePageURL);
    }

    private void DoCamera3(){
    	mIsUseCamera2 = true;
        try {
            Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // If no app can handle the capture intent, nothing is launched and neither JavaScript
            // callback is ever called.
            if(openCameraIntent.resolveActivity(mContext.getPackageManager())!=null){
                // Create a file to store the image.

                File imagefile = createImageFile();
                // The provider authority is the packagename string resource followed by
                // ".provider".
                mImageFileUri = FileProvider.getUriForFile(mContext,PACKAGE_NAME + ".provider",imagefile);
                openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageFileUri);
                ((MainActivity)mContext).startActivityForResult(openCameraIntent, PICK_FROM_CAMERA);
            }
        }
        catch (Exception e) {
            // A failure here, for example a null file from createImageFile, is only logged and the
            // flow stops without a callback.
            Log.e(TAG, "exception 7 " + e.getMessage() + "... "+ e.toString());
            e.printStackTrace();
        }
    }
    
    public void DoCamera2(){
    	mIsUseCamera2 = true;
    	
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        mImgFileName = CDataInfo.Inst().mCameraData.sFileName;                                        
        // Writes straight into the public DCIM folder under the requested file name, so the
        // capture file and the cache file share a name.
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), mImgFileName);
        mImageFileUri = Uri.fromFile(photo);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageFileUri);
        mCurrentPhotoPath = "file:" + photo.getAbsolutePath(); 
        ((MainActivity)mContext).startActivityForResult(intent, PICK_FROM_CAMERA);
    }
    
    /**
     * Builds a uniquely named JPEG under DCIM/Camera with a "JP", timestamp and "_" prefix, to
     * which createTempFile adds random digits and ".jpg". Returns null if creation fails.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String imageFileName = "JP" + new SimpleDateFormat("yyyyMMdd_HHmmss").format( new Date()) + "_";      
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        if(!storageDir.exists()) {
        	// mkdir creates only the last level, so DCIM itself must already exist.
        	storageDir.mkdir();
        }
        File image = null;
        try {
        	image = File.createTempFile(imageFileName /* prefix */, ".jpg" /* suffix */, storageDir /* directory */ );                        
            mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        }
        catch(Exception e) {
        	Log.e(TAG, "Exception : " + e.toString());
        }                               
        return image;
    }

	/**
	 * A cancelled capture or crop ends the flow here without calling either JavaScript callback.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult reqCode = " + requestCode);
        Log.d(TAG, "onActivityResult resultCode = " + resultCode);        
        if(resultCode != Activity.RESULT_OK) {
            return;
        }
                                
        switch(requestCode) {
            case PICK_FROM_CAMERA: {
            	// Asks for a 1:1 crop scaled to 90x90 and, through return-data, for the bitmap to
            	// come back inline in the "data" extra.
            	Intent intent = new Intent("com.android.camera.action.CROP");
            	intent.setDataAndType(mImageFileUri ,"image/*");
            	intent.putExtra("outputX", 90);
            	intent.putExtra("outputY", 90);
            	intent.putExtra("aspectX", 1);
            	intent.putExtra("aspectY", 1);
            	intent.putExtra("scale", true);
            	intent.putExtra("return-data", true);
                // Grants access to the com.android.camera package directly and also puts the grant
                // flags on the intent, so the cropper can read and write the shared URI.
                mContext.grantUriPermission("com.android.camera", mImageFileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                ((MainActivity)mContext).startActivityForResult(intent, CROP_FROM_CAMERA);
            	break;
            }
            case CROP_FROM_CAMERA: {
                profileBitmap = null;
                Bundle extras = data.getExtras();
                if(extras != null) {
                    // If there are no extras, profileBitmap stays null, UploadFile returns "" and
                    // the failure callback runs.
                    profileBitmap = extras.getParcelable("data");
                }                 
                // The upload involves network I/O, so it runs in an AsyncTask rather than on the
                // main thread.
                new SFileUploadTask().execute("");
                break;
            }
        }
    }
	
    public class SFileUploadTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... s) {
            return UploadFile();                    
        }
        
        protected void onPostExecute(String ret) {
        	String result = "";
			// Only the first two characters decide the outcome: a reply such as "OK:123" counts as
			// success, while "", "O" or "NG..." count as failure.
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
        	// Cleared after either callback so that the next activity result is not taken for this
        	// flow.
        	CDataInfo.Inst().mActivityResultType = CDataInfo.DAR_TYPE_NONE;
        }
    }

    /**
     * Runs on the AsyncTask worker thread. It saves the bitmap to the cache folder, uploads that
     * file with the camera data as JSON, removes the local capture and cache files, and returns
     * the server reply. It returns "" when there is no bitmap or when anything throws.
     */
    public String UploadFile() {
    	if(profileBitmap != null) {
    		String phoneNumber = Util.GetDevicePhoneNumber(mContext);        	        	
        	// Must be stored before ReturnValueMakeJSON runs, because the JSON includes the "tel"
        	// field.
        	CDataInfo.Inst().mCameraData.sPhoneNumber = phoneNumber;
        	        	
            FileUpload.SaveBitmapToFileCache(profileBitmap, CACHE_FOLDER, mImgFileName);                              
            try {                  
            	// path of the cached image to upload
            	String path = CACHE_FOLDER + "/" + mImgFileName;
            	CDataInfo.SCameraData camData = CDataInfo.Inst().mCameraData;
            	String retResult = CImageUpload.HttpFileUpload(camData.sUploadFullPathPHP, path, camData.ReturnValueMakeJSON());
            	// Delete Local Image File.
            	File file = new File(Uri.parse(mCurrentPhotoPath).getPath());            
                if(file.exists())  {
                    file.delete();
                }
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
    
    /**
     * inJustDecodeBounds reads only the image header, so no pixel memory is allocated; on a decode
     * error outWidth is left at -1 rather than raising an exception.
     */
    public static  int getBitmapOfWidth( String fileName ){		
		try{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fileName, options);
		
			return options.outWidth;
		}catch(Exception e){
			return 0;
		}
	}
    
    public static  int getBitmapOfHeight( String fileName ){		
		try{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fileName, options);
		
			return options.outHeight;
		}catch(Exception e){
			return 0;
		}
	}
       
    /**
     * Reads only the bounds, so the caller gets the dimensions from the returned options without
     * decoding pixels.
     */
    private BitmapFactory.Options getBitmapSize(File f) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		// reads only the bounds into opt.outWidth and opt.outHeight
		BitmapFactory.decodeFile(f.getAbsolutePath(), opt);
	    return opt;
    }   
}
