/*
 * Lazily created singleton that holds state shared by the web view host and the camera and gallery
 * actions: upload parameters, saved account settings, the pending activity-result type and page
 * URLs. Inst builds it on first use, and releaseInstance drops it so the next Inst starts again
 * with default field values. InitSharedPreference loads the account fields from the "PrefAccount"
 * store and SavePreference writes them back. The JavaScript callback methods forward to the web
 * view of MainActivity.Inst.
 */
package com.ralvivex.b2come;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.myliib.Util.CPreference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CDataInfo {
	public final String TAG = "Android_DataInfo";
	
	private static CDataInfo mInstance = null;
	
	public String mFirebaseToken = "";
	public SIniSave mIniSave = new SIniSave();
	public SCameraData mCameraData = new SCameraData();
	/**
	 * Takes one of the DAR_TYPE_* values. The upload tasks of both actions reset it to
	 * DAR_TYPE_NONE once they finish.
	 */
	public int mActivityResultType = CDataInfo.DAR_TYPE_NONE;	
	
	public static final int DAR_TYPE_NONE = 0;
	public static final int DAR_TYPE_GALLERY = 1;
	public static final int DAR_TYPE_CAMERA = 2;
		
	public String mBaseURL = "http://test-server.example"; 
	
	public String mUpdatePageURL;
	public boolean mIsFileUploadSuccess = true;
	
	public static CDataInfo Inst(){
		if(mInstance == null){
			mInstance = new CDataInfo();
		}
		
		return mInstance;
	}
	
	public void InitSharedPreference(Context ctx){
		// Recreates the settings holder if the field was set to null, so loading never
		// dereferences null.
		if(mIniSave == null){
			mIniSave = new SIniSave();
		}
		
		mIniSave.LoadPreference(ctx);
	}
	
	public void SavePreference(Context ctx){
		if(mIniSave == null){
			mIniSave = new SIniSave();
		}
		
		mIniSave.SavePreference(ctx);
	}
	
	/**
	 * Reflects only the last loaded or assigned value, and stays false until InitSharedPreference
	 * has run.
	 */
	public boolean IsSendFireBaseToken(){
		return mIniSave.mIsTokenSend;
	}
	
	/**
	 * Calls onDestroy and then clears the reference, so the next Inst returns a fresh object and
	 * earlier camera data and settings in memory are lost.
	 */
	public static void releaseInstance() {
		if(mInstance != null) {
			mInstance.onDestroy();			
			mInstance = null;
		}
	}
	
	public void onDestroy() {
	}
	
    /**
     * Requires MainActivity.Inst and its mWebView to be set when the upload task finishes.
     */
    public void CallJavaScript_OK() {
    	MainActivity.Inst.mWebView.CallJavaScript_OK();
    }

    public void CallJavaScript_Failed() {
    	MainActivity.Inst.mWebView.CallJavaScript_Failed();
    }
    	
    /**
     * Resolves a media content URI to its file path by reading the DATA column of the first row.
     * It expects the query to return a cursor with at least one row.
     */
    public String GetImageNameToUri(Context context, Uri data) {
        String[] proj = { MediaStore.Images.Media.DATA };

        Cursor cursor = context.getContentResolver().query(data, proj, null, null, null);
        cursor.moveToFirst();

        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

        String imgPath = cursor.getString(column_index);
        cursor.close();

        return imgPath;
    }  
        
    /**
     * moveToLast takes the final row of the unsorted query, and column 0 is the first projected
     * DATA column. Any failure gives "".
     */
    public String GetMediaImagePath(Context context) {
    	String imgPath = "";
        String[] proj = {MediaStore.Images.ImageColumns.DATA, MediaStore.Images.Thumbnails.DATA};
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Uri thumbnails = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
        Cursor cursor = null;
        try {
	        // Runs with no selection or sort order, so "last" means the last row in whatever order
	        // the provider returns.
	        cursor = context.getContentResolver().query(images, proj, null, null, null);
	        if((cursor != null) && (cursor.moveToLast())) {
	            int column_index = 0;
	            imgPath = cursor.getString(column_index);
	        }
        }
        catch(Exception e) {
        	Log.e(TAG, "Exception Path : " + e.toString());
        	return "";
        }
        finally {
        	if(cursor != null) cursor.close();
        }
        return imgPath;
    }
    
    /**
     * Writes the bitmap as a JPEG at quality 100 to the given path, creating the file if needed.
     * Errors are only logged, and the return value is null in every case.
     */
    public byte[] SaveBitmapToFileCache(Bitmap bitmap, String strFilePath) {
    	File fileCacheItem = new File(strFilePath);
        OutputStream out = null;
         
        try
        {
            // createNewFile returns false when the file already exists; the FileOutputStream then
            // overwrites it.
            fileCacheItem.createNewFile();
            out = new FileOutputStream(fileCacheItem);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e)
        {
            Log.e(TAG, "Exception bitmap Save1 : "+e.getMessage() + " ... " + e.toString());
        } finally {
            // Closes the stream even when compress throws, so the file handle is released.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
 
        return null;
    }
    
    /**
     * Upload parameters filled in before a capture or pick starts. UploadFile in each action adds
     * sPhoneNumber just before the JSON is built.
     */
    public class SCameraData {
    	public String sSelectImgNo = "";
    	public String sUniqueNo = "";
    	public String sUploadPath = "";
    	public String sFileName = "";
    	public String sPhoneNumber = "";
    	public String sUploadFullPathPHP = "";
    	
    	/**
    	 * Wraps one object in an array, for example [{"nSelectImg":"2","mno":"15","tel":"",...}],
    	 * with the five fields as strings. Returns "" if JSONObject.put throws.
    	 */
    	public String ReturnValueMakeJSON() {
    		try
    	     {
    	         JSONObject rootJSON = new JSONObject();
    	         rootJSON.put( "nSelectImg", sSelectImgNo );
    	         rootJSON.put( "mno", sUniqueNo );
    	         rootJSON.put( "tel", sPhoneNumber);
    	         rootJSON.put( "uploadFileName", sFileName);
    	         rootJSON.put( "uploadFilePath", sUploadPath);
    	         
    	         JSONArray jsonArray = new JSONArray();
    	         jsonArray.put( rootJSON );
    	         return jsonArray.toString();
    	     }
    	     catch( JSONException e )
    	     {
    	         e.printStackTrace();
    	     }
    		
    		return "";
    	}    	
    	
    	/**
    	 * Puts the same five keys and values as ReturnValueMakeJSON and differs only in the order
    	 * they are inserted.
    	 */
    	public String ReturnValueMakeJSON_Success_Fail() {
    		try
    	     {
    	         JSONObject rootJSON = new JSONObject();
    	         rootJSON.put( "nSelectImg", sSelectImgNo );
    	         rootJSON.put( "tel", sPhoneNumber);
    	         rootJSON.put( "mno", sUniqueNo );
    	         rootJSON.put( "uploadFileName", sFileName);
    	         rootJSON.put( "uploadFilePath", sUploadPath );
    	         
    	         JSONArray jsonArray = new JSONArray();
    	         jsonArray.put( rootJSON );
    	         
    	         return jsonArray.toString();
    	     }
    	     catch( JSONException e )
    	     {
    	         e.printStackTrace();
    	     }
    		
    		return "";
    	}
    }
    
    /**
     * Account settings kept in the "PrefAccount" store. mDeviceTel is neither loaded nor saved by
     * these methods.
     */
    public class SIniSave{
    	public String mUserID;
    	public String mPass;
    	public boolean mIsTokenSend;
    	public boolean mIsAutoLogin;
    	public String mDeviceTel;
    	
    	public void LoadPreference(Context ctx){
    		CPreference pref = new CPreference(ctx, "PrefAccount");
    		mUserID = pref.getValue("userid", "");
    		mPass = pref.getValue("pass", "");
    		// Missing keys load as "" for the strings and false for the flags.
    		mIsTokenSend = pref.getValue("istokensend", false);
    		mIsAutoLogin = pref.getValue("isautologin", false);
    	}
    	
    	public void SavePreference(Context ctx){
    		CPreference pref = new CPreference(ctx, "PrefAccount");
    		pref.put("userid", mUserID);
    		pref.put("pass", mPass);
    		pref.put("istokensend", mIsTokenSend);
    		pref.put("isautologin", mIsAutoLogin);
    	}
    }
}
