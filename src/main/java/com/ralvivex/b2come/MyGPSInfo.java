/*
 * Tracks the device position through LocationManager, turns coordinates into addresses and back
 * with Geocoder, and finds named places near the current position through a nearby-search web
 * request. The constructor calls InitGPS, which reads the provider flags and builds the listener.
 * StartGPS registers that listener and seeds the coordinates from the last known fix, and StopGPS
 * removes it. mLatitude and mLongitude are shared by the listener, the geocoding helpers and the
 * background search. The search task fetches JSON, JsonAddress sorts the places by haversine
 * distance and adds readable distances, and the filtered names are posted as CEventRegionName on
 * the default EventBus.
 */
package com.ralvivex.b2come;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.ralvivex.b2come.Event.CEventRegionName;

import cz.msebera.android.httpclient.client.ClientProtocolException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyGPSInfo {
	public static final String TAG = "MyGPSInfo"; 
	/**
	 * Multiplier that converts degrees to radians.
	 */
	private static double d2r = Math.PI / 180.0;
	
	private Context mContext;
	/**
	 * Both provider flags are read once in InitGPS and are not refreshed when the user later
	 * changes providers.
	 */
	private boolean mIsGPSEnabled = false;
	private boolean mIsNetworkEnabled = false;
	
	/**
	 * Stays 0.0 until a fix arrives; address lookup and nearby search use whatever values are
	 * current.
	 */
	private double mLatitude = 0.0;
	private double mLongitude = 0.0;
	
	LocationListener mLocationListener = null;
	LocationManager mLocationManager = null;
	
	public double getLatitude()
	{ return mLatitude;}
	public double getLongitude()
	{ return mLongitude;} 
	
	
	public String add_address = "";
	
	public MyGPSInfo(Context context)
	{
		Initialize(context);
	}
	
	public void Initialize(Context context)
	{
		mContext = context;
		InitGPS();
	}
	
	public void InitGPS()
	{
		mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		mIsGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		mIsNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		
		mLocationListener = new LocationListener()
		{
			@Override
			public void onLocationChanged(Location location)
			{
				// Each fix from either registered provider overwrites both coordinates.
				mLatitude = location.getLatitude();
				mLongitude = location.getLongitude();
			}
			@Override
			public void onStatusChanged(String s, int i, Bundle bundle)
			{}
			@Override
			public void onProviderEnabled(String s)
			{
			}
			@Override
			public void onProviderDisabled(String s)
			{}
		};
	}
	
	/**
	 * Reflects the provider state from the last InitGPS call.
	 */
	public boolean IsGetLocation()
	{ return (mIsNetworkEnabled || mIsGPSEnabled);}
	
	public void StartGPS(boolean isAppScript)
	{
		// From Android M on, without fine-location permission nothing is registered. The
		// permission popup appears only for script requests, with request code 0 going to the
		// Activity, so the context must be an Activity there.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// 현재 권한 상태가 허가가 아닐경우
			if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			{
				// 스크립트 요청일 때만 권한을 요구하는 팝업 호출
				if (isAppScript)
					ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
				return;
			}
		}
		
		if( mIsNetworkEnabled )
		{
			// Updates come at most every 100 ms or 1 m of movement; the last known fix fills in
			// the coordinates right away.
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 100, 1, mLocationListener);
			Location location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if( location != null )
			{
				mLatitude = location.getLatitude();
				mLongitude = location.getLongitude();
			}
		}
		// GPS is handled after the network provider, so its last known fix wins when both have
		// one.
		if( mIsGPSEnabled )
		{
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 1, mLocationListener);
			Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if( location != null )
			{
				mLatitude = location.getLatitude();
				mLongitude = location.getLongitude();
			}
		}
	}
	public void StopGPS()
	{
		// Without the permission, updates are not removed either.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// 현재 권한 상태가 허가가 아닐경우
			if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			{
				return;
			}
		}

		if( mLocationManager != null )
		{mLocationManager.removeUpdates(mLocationListener);}
	}
	
	public void showSettingsAlert()
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
		alertDialog.setTitle("GPS 사용유무셋팅");
		alertDialog.setMessage("GPS 셋팅이 되지 않았을수도 있습니다.\n 설정창으로 가시겠습니까?");
		alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Opens the system location settings screen.
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						mContext.startActivity(intent);
					}
				});
		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
					}
				});
		alertDialog.show();
	}
	
	public String GetAddressFromLocation()
	{
		return GetAddress(mContext, mLatitude, mLongitude);
	}
	
	public void FindSearchNearFromLocation()
	{
		// Searches around the current coordinates in the background; the empty-string argument is
		// ignored.
		new CSearchNearTask().execute("");
	}

	/**
	 * Holder for a position, its address and region names.
	 */
	public static class SDPoint
	{
		public double latitude = 0.0;
		public double longitude = 0.0;

		public String address = "";

		public List<String> regions = new ArrayList<>();
	}

	/**
	 * Each point is passed longitude first. The haversine formula with a 6378 km radius gives
	 * kilometres; two points one degree of latitude apart give about 6378 × 0.01745 ≈ 111.3 km.
	 */
	public double GetDistance(double prev_longitude, double prev_latitude, double _longitude, double _latitude)
	{

		double distance = 0.0, diff1 = 0.0, diff2 = 0.0;
		double latitude_1 = prev_latitude;
		double longitude_1 = prev_longitude;
		double latitude_2 = _latitude;
		double longitude_2 = _longitude;

		// 지구 반경(km)
		final double Radius = 6378;

		// degree to radian
		diff1 = (latitude_1 - latitude_2) * d2r;
		diff2 = (longitude_1 - longitude_2) * d2r;
		double root_emd = diff1 / 2;

		double root_emd2 = diff2 / 2;

		// haversine
		distance = Math.sin(root_emd) * Math.sin(root_emd) +
				Math.cos(latitude_1 * d2r) * Math.cos(latitude_2 * d2r)
						* Math.sin(root_emd2) * Math.sin(root_emd2);
		// Turns the haversine value into the central angle in radians, which is then multiplied by
		// the radius.
		distance = 2 * Math.atan2(Math.sqrt(distance), Math.sqrt(1 - distance));
		distance = Radius * distance;

		return distance;
	}

	
	public static String GetAddress(Context context, double latitude, double longitude)
	{
		String strAddress = "현재 위치를 확인 할 수 없습니다.";
		// Asks for at most one Korean-locale result and returns its first address line. The
		// default message is returned when there is no result, and an IOException also shows a
		// toast.
		Geocoder geo = new Geocoder(context, Locale.KOREA);
		List<Address> list = null;
		try
		{
			list = geo.getFromLocation(latitude, longitude, 1);
			if( list != null)
			{
				if( list.size() > 0 )
				{
					strAddress = list.get(0).getAddressLine(0).toString();
				}
			}
		}catch( IOException e1)
		{
			Toast.makeText(context, "주소를 가져 올 수 없습니다.", Toast.LENGTH_LONG).show();
			e1.printStackTrace();
		}
		
		return strAddress;
	}
	
	public static Location FindGeoPoint(Context context, String address)
	{
		// Created with an empty provider name.
		Location loc = new Location("");
		Geocoder coder = new Geocoder(context);
		List<Address> addresses = null;
		
		try
		{
			// Up to five matches are requested; the loop overwrites the location each time, so the
			// last match's coordinates are returned, and null when there are none.
			addresses = coder.getFromLocationName(address, 5);
		}catch (IOException e)
		{
			e.printStackTrace();
		}
		
		if( addresses != null )
		{
			Address addr;
			for( int i=0;i<addresses.size();i++)
			{
				addr = addresses.get(i);
				double lat = addr.getLatitude();
				double lon = addr.getLongitude();
				loc.setLatitude(lat);
				loc.setLongitude(lon);
			}
		}
		
		return addresses != null && addresses.size() > 0 ? loc : null;
	}
	
	
	private class CSearchNearTask extends AsyncTask<String, Void, String>
	{
		String result2;
		JSONObject ret = null;
		
		@Override
		protected void onPreExecute()
		{ super.onPreExecute(); }
		
		@Override
		protected void onProgressUpdate(Void... values)
		{ super.onProgressUpdate(values); }
		
		@Override
		protected String doInBackground(String... params)
		{
			try
			{
				// Runs exactly once.
				for(int i=0;i<1;i++)
				{
					result2 = RequestSearchNearAddress(mLatitude, mLongitude);
				}
			}catch(Exception e)
			{ e.printStackTrace();}
			return result2;
		}
		@Override
		protected void onPostExecute(String result)
		{
			// A response that contains "error_message" produces no event.
			if( result.indexOf("error_message") == -1 )
			{
				try
				{
					String addrArray[] = JsonAddress(result);
					ArrayList<String> addrList = new ArrayList<String>();

					for(int i = 0;i<addrArray.length; i++ )
					{
						String addr = addrArray[i];
						// Removes the empty slot 0, the last slot that JsonAddress never fills,
						// and any name that contains "null".
						if (addr == null || addr.contains("null") || addr.isEmpty())
							continue;
						addrList.add( addr );
					}
					CEventRegionName RegionEvent = new CEventRegionName(addrList);
					EventBus.getDefault().post( RegionEvent);
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	 
	public String RequestSearchNearAddress(double latitude, double longitude)
	{
		
		// Searches within 40 m of the given coordinates.
		String url=CConfig.DPLACES_HOST + "/maps/api/place/nearbysearch/json?location="+latitude+","+longitude+"&radius=40&sensor=false&key=YOUR_API_KEY";
		StringBuffer region_buffer = new StringBuffer();
		HttpURLConnection region_conn;
		
		try
		{
			URL region_url = new URL(url);
			region_conn = (HttpURLConnection)region_url.openConnection();
			// The whole body is read as UTF-8. HttpURLConnection throws IOException for error
			// statuses, which is logged, and the method then returns whatever was read, possibly
			// an empty string.
			BufferedReader region_input = new BufferedReader( new InputStreamReader(region_conn.getInputStream(), "UTF-8"));
			char[] buffer = new char[8192];
			int read = 0;
			while( (read = region_input.read(buffer)) > 0 )
			{ region_buffer.append(buffer, 0, read); }
			region_input.close();
		}catch(ClientProtocolException e)
		{
			Log.e(TAG, e.toString());
		}catch(IOException e)
		{
			Log.e(TAG, e.toString());
		}
		
		return region_buffer.toString();
	}
	
	
	/**
	 * Instance arrays that each call to JsonAddress replaces.
	 */
	String[] addressName ,  addressName1 , addressName2;
	String[] dis , dis1;
	public String[] JsonAddress(String result) throws Exception
	{
		try
		{
			JSONObject object = new JSONObject(result);
			JSONArray jsonMainNode = object.getJSONArray("results");
			// For n results each array holds n+2 slots. Names sit in slots 1..n, and the distance
			// of name i sits one slot later at i+1; slots 0 and 1 hold a self-distance.
			addressName = new String[jsonMainNode.length() + 2];
			addressName2 = new String[jsonMainNode.length() + 2];
			dis = new String[jsonMainNode.length() + 2];

			addressName1 = new String[jsonMainNode.length() + 2];
			dis1 = new String[jsonMainNode.length() + 2];

			double minDistance = 100000.0;
			double minDistance1 = 100000.0;

			// A point measured against itself gives 0.0, so the first two distance slots are
			// "0.0".
			minDistance = GetDistance(mLongitude,mLatitude,mLongitude,mLatitude);
			minDistance1 = GetDistance(mLongitude,mLatitude,mLongitude,mLatitude);
			dis[0]=""+minDistance;
			dis1[0]=""+minDistance1;
			dis[1]=""+minDistance;
			dis1[1]=""+minDistance1;
			addressName[0] = "";
			addressName1[0] = "";

			for(int i=1; i <= jsonMainNode.length(); i++)
			{

				JSONObject jsonChildNode = jsonMainNode.getJSONObject(i-1);
				addressName[i]=jsonChildNode.getString("name");
				addressName1[i]=jsonChildNode.getString("name");
				JSONObject jo = jsonChildNode.getJSONObject("geometry").getJSONObject("location");

				String lat=jo.getString("lat");
				String lng=jo.getString("lng");

				double latitude = Double.parseDouble(lat);
				double longitude = Double.parseDouble(lng);

				minDistance = GetDistance(mLongitude,mLatitude,longitude,latitude);
				// dis keeps six fixed decimals for display, while dis1 keeps the raw value used
				// for sorting.
				dis[i+1]=String.format(Locale.US, "%.6f", minDistance);
				dis1[i+1]=""+minDistance;
			}

			// 거리순 정렬
			String temp;
			// Bubble sort on dis1 in ascending order; each swap of distances j and j+1 also swaps
			// names j-1 and j, so every name stays one slot ahead of its distance.
			for(int i=0; i < dis.length -1; i++)
			{
				for( int j=0; j < dis.length -1; j++)
				{
					if(Double.parseDouble(dis1[j]) > Double.parseDouble(dis1[j+1]))
					{
						// 이름은 거리보다 한 칸 앞(i)에 있다
						temp=addressName1[j-1];
						String temp1=addressName[j-1];
						addressName1[j-1]=addressName1[j];
						addressName[j-1]=addressName[j];
						addressName1[j]=temp;
						addressName[j]=temp1;

						temp=dis1[j];
						temp1=dis[j];
						dis1[j]=dis1[j+1];
						dis[j]=dis[j+1];
						dis1[j+1]=temp;
						dis[j+1]=temp1;
					}
				}
			}

			// Kilometre strings become labels: 0.050000 has leading "0", so digits 2 to 4 give
			// "050" and then "50m"; 1.234567 keeps one decimal and gives "1.2km".
			for(int i=2;i < dis1.length;i++)
			{
				String temp2 =dis[i].substring(0, 1);

				temp = dis[i].substring(2, 5);
				if(temp2.equals("0"))
				{
					dis[i] = Integer.parseInt(temp) + "m";
				}else
				{
					int index=dis[i].indexOf(".");
					temp2=dis[i].substring(0, index + 2);
					dis[i] = temp2 + "km";
				}
				{
					// addressName2 keeps the plain name, while addressName gets the distance
					// appended, for example "Cafe(50m)".
					addressName2[i-1] = addressName[i-1];
					addressName[i-1] = addressName[i-1] +"("+dis[i]+")";
				}
			}
		}catch(JSONException e)
		{ addressName = null; }
		
		return addressName;
	}
}
