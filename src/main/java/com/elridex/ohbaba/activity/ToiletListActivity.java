/*
 * Shows nearby toilets from the local ORMLite tables, sorted by ComparatorDis, and refreshes them
 * from the server when the app has no fresh list yet. Once a location exists, its coordinates go
 * through ohbabaLocation into offsetLocation. getCity then reverse-geocodes them to a city name,
 * getNearbyToiletList fetches the toilets and replaces the stored rows, and displayData reloads
 * the list. Without a location it waits for the CURRENT_LOCATION_UPDATE broadcast, with a
 * 30-second runnable as a fallback that shows whatever is stored. While resumed, orientation
 * events rotate each visible row's arrow toward its toilet.
 */
package com.elridex.ohbaba.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.elridex.ohbaba.Ohbabad;
import com.elridex.ohbaba.R;
import com.elridex.ohbaba.location.DynamicDirection;
import com.elridex.ohbaba.location.MyGeneralListener;
import com.elridex.ohbaba.location.OhbabaLocation;
import com.elridex.ohbaba.model.SubToilet;
import com.elridex.ohbaba.model.Toilet;
import com.elridex.ohbaba.model.ToiletTypeWithIcon;
import com.elridex.ohbaba.network.ClientAdapter;
import com.elridex.ohbaba.network.RESTCallback;
import com.elridex.ohbaba.util.ComparatorDis;
import com.elridex.ohbaba.util.DatabaseHelper;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ToiletListActivity extends OrmLiteBaseActivity<DatabaseHelper> implements AdapterView.OnItemClickListener, SensorEventListener{

	private ListView toiletListView = null;
	private ImageView toiletTip = null;
	private Button refreshBtn = null;
	private Button backBtn = null;
	private ProgressDialog progressDialog = null;
	
	private SensorManager mSensorManager;
	
	/**
	 * Index 0 holds latitude and index 1 longitude, as read from ohbabaLocation's GPS getters;
	 * getCity and getNearbyToiletList both read it, so it must be filled before getCity runs.
	 */
	private double[] offsetLocation = new double[2];
	/**
	 * Shared scratch converter: the location paths and onSensorChanged both overwrite its values,
	 * so its getters are read right after its setters.
	 */
	private OhbabaLocation ohbabaLocation = new OhbabaLocation();
	private DatabaseHelper dbHelper = null;
	private CurrentLocationUpdateReceiver locationReceiver = null;
	private Dialog dialog = null;
	/**
	 * Assigned only by displayData; onItemClick and onSensorChanged index it by list position,
	 * which matches the adapter's order.
	 */
	List<Toilet> toiletList = null;
	/**
	 * Rating labels, indexed by rating minus one in the adapter.
	 */
	String[] comment;
	Handler handler = new Handler();
	
	/**
	 * Posted with a 30-second delay while no location exists. If locationFlag is still false when
	 * it fires, it closes the waiting dialog and falls back to the stored rows. If a location
	 * arrived first it does nothing.
	 */
	Runnable run = new Runnable(){
		//超过30秒，如果还获取不到用户的地址，告诉用户网络有问题抱歉了
		@Override
		public void run() {
			if(!Ohbabad.ohbabaApp.locationFlag){
				if(dialog != null){
					dialog.dismiss();
				}
				displayData();
				showToast(getResources().getString(R.string.network_exception));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.toilet_list);
		dbHelper = getHelper();
		comment = getResources().getStringArray(R.array.toilet_comment);
		mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		// 初始化控件事件
		initWidgetAndLisener();
		if(locationReceiver != null){
			unregisterReceiver(locationReceiver);
		}
		// Three entry cases: no location yet (wait for the broadcast), a location but no fresh
		// list yet (fetch now), or both ready (show the stored rows at once).
		if(!Ohbabad.ohbabaApp.locationFlag){
			//locationFlag 为false说明定位还没有成功，需要重新定位
			showWaitingDialog();
			handler.postDelayed(run, 30000);//30秒后如果还是没有结果，那么当做网络异常来处理
			locationReceiver = new CurrentLocationUpdateReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(MainActivity.CURRENT_LOCATION_UPDATE);
			registerReceiver(locationReceiver, filter);
			
		}else if (!Ohbabad.ohbabaApp.hasNewToiletList && Ohbabad.ohbabaApp.locationFlag) {
			//还没有获取过新的厕所列表，需要重新请求
			showWaitingDialog();
			if(Ohbabad.ohbabaApp.myLocation != null){
				ohbabaLocation.setmBaiduLocationLat(Ohbabad.ohbabaApp.myLocation.getLatitude());
				ohbabaLocation.setmBaiduLocationLng(Ohbabad.ohbabaApp.myLocation.getLongitude());
				offsetLocation[0] = ohbabaLocation.getmGPSLat();
				offsetLocation[1] = ohbabaLocation.getmGPSLng();
				getCity();
			}
		}else{
			//第二次进来，不用等待请求完成即可显示数据
			displayData();
		}
	}
	
	//显示等待的Dialog
	private void showWaitingDialog(){
		// Each call builds a new Dialog and replaces the field, so later dismiss calls close only
		// the newest one.
		View dialogView = View.inflate(this, R.layout.progress_dialog, null);
		dialog = new Dialog(this, R.style.waiting_dialog);
		dialog.setContentView(dialogView);
		dialog.show();
	}

	/**
	 * 初始化控件和事件监听
	 * 
	 */
	public void initWidgetAndLisener() {
		toiletListView = (ListView) findViewById(R.id.toiletList);
		toiletTip = (ImageView) findViewById(R.id.toiletList_tip);
		refreshBtn = (Button) findViewById(R.id.list_refresh_btn);
		backBtn = (Button) findViewById(R.id.list_back_btn);
		toiletListView.setOnItemClickListener(this);
		refreshBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With a known location, refresh repeats the fetch path from onCreate; otherwise
				// it waits for a location broadcast under the same 30-second timeout.
				if(Ohbabad.ohbabaApp.myLocation != null){
					showWaitingDialog();
					ohbabaLocation.setmBaiduLocationLat(Ohbabad.ohbabaApp.myLocation.getLatitude());
					ohbabaLocation.setmBaiduLocationLng(Ohbabad.ohbabaApp.myLocation.getLongitude());
					
					offsetLocation[0] = ohbabaLocation.getmGPSLat();
					offsetLocation[1] = ohbabaLocation.getmGPSLng();
					getCity();
				}else{
					showWaitingDialog();
					handler.postDelayed(run, 30000);//30秒后如果还是没有结果，那么当做网络异常来处理
					// An earlier receiver still waiting goes first, so only one is registered.
					if(locationReceiver != null){
						unregisterReceiver(locationReceiver);
					}
					locationReceiver = new CurrentLocationUpdateReceiver();
					IntentFilter filter = new IntentFilter();
					filter.addAction(MainActivity.CURRENT_LOCATION_UPDATE);
					registerReceiver(locationReceiver, filter);
					Toast.makeText(ToiletListActivity.this, getResources().getString(R.string.network_exception), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds a cancellable spinner; displayData dismisses it through progressDialog when it
		// has been created.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getResources().getString(R.string.loading_data));
		progressDialog.setCancelable(true);
		
		return progressDialog;
	}
	
	/**
	 * Reloads every stored toilet, sorts the list and builds one distance label per row in the
	 * same order, so distance.get(i) matches toiletList.get(i). The tip image shows when fewer
	 * than three toilets are stored, including none. SQL errors are only printed, and the previous
	 * adapter stays in place.
	 */
	private void displayData() {
		try {
			Dao<Toilet,Long> toiletDao = dbHelper.getToiletDao();
			toiletList = toiletDao.queryForAll();
			ComparatorDis comparator = new ComparatorDis();
			Collections.sort(toiletList, comparator);
			if(toiletList.size() < 3){
				toiletTip.setVisibility(View.VISIBLE);
			}else{
				toiletTip.setVisibility(View.GONE);
			}
			
			List<String> distance = new ArrayList<String>();
			for(int i=0; i<toiletList.size(); i++){
				Toilet toilet = toiletList.get(i);
				double dis = toilet.getDistance();
				StringBuffer sb = new StringBuffer();
				// Distances at or below zero read as 0 meters; below 1000 they are truncated to
				// whole meters, so 523.7 gives 523.
				if(dis <= 0.0){
					sb.append("0"+getResources().getString(R.string.meter));
				}else if((dis > 0.0) && (dis < 1000.0)){
					sb.append((int)dis).append(getResources().getString(R.string.meter));
				}else {
					// From 1000 up the value is scaled by 0.001 and cut to two decimals: 1234.5
					// gives "1.2345", indexOf(".") is 1, so substring(0, 3) keeps "1.23". A short
					// string such as "2.0" from 2000 fails the length test and is used whole.
					String str = String.valueOf(0.001*dis);
					if(str.contains(".") && (str.length() > 3)){
						sb.append(str.substring(0, Math.min(str.length(), str.indexOf(".") + 3))).append(getResources().getString(R.string.milimeter));
					}else{
						sb.append(str).append(getResources().getString(R.string.milimeter));
					}
				}
				distance.add(sb.toString());
			}
			
			ToiletListAdapter adapter = new ToiletListAdapter(this, toiletList, distance);
			toiletListView.setAdapter(adapter);
			if(progressDialog != null)
				progressDialog.dismiss();
			if(dialog != null)
				dialog.dismiss();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends offsetLocation and the city, which may be null, to the server. The callback replaces
	 * both stored tables with the response and redraws. A null result, or any exception while
	 * parsing or storing, shows a network toast and still redraws from whatever rows remain.
	 */
	public void getNearbyToiletList(String city){
		ClientAdapter.getNearByToilet(offsetLocation[0],
				offsetLocation[1], city,
				new RESTCallback() {

					@Override
					public void onFinished(String result) {
						if(result != null){
							try {
								JSONObject json = new JSONObject(result);
								JSONArray toiletArray = json.getJSONArray("toilets");
								JSONArray placeArray = null;
								if(json.has("places")){
									placeArray = json.getJSONArray("places");
								}
								Dao<Toilet,Long> toiletDao = dbHelper.getToiletDao();
								Dao<SubToilet,Long> subToiletDao = dbHelper.getSubToiletDao();
								// Old rows are deleted before inserting, so the tables hold only
								// the latest response; a failure after this point can leave them
								// partly filled or empty.
								if(toiletDao.countOf() > 0){
									toiletDao.delete(toiletDao.queryForAll());
								}
								if(subToiletDao.countOf() > 0){
									subToiletDao.delete(subToiletDao.queryForAll());
								}
								//写入厕所列表
								for(int i=0;i<toiletArray.length();i++){
									Toilet toilet = new Toilet(toiletArray.optJSONObject(i),0,0);
									//如果是在大陆 则设置 Baidu坐标
									if(toilet.getIsMainLand() == 1){
										OhbabaLocation tempLocation = new OhbabaLocation();
										tempLocation.setmGoogleLocationLat(toilet.getLat());
										tempLocation.setmGoogleLocationLng(toilet.getLon());
										toilet.setLat(tempLocation.getmBaiduLocationLat());
										toilet.setLon(tempLocation.getmBaiduLocationLng());
									}
									toiletDao.create(toilet);
								}
								//写入二级厕所列表
								if(placeArray != null){
									for(int j=0;j<placeArray.length();j++){
										// The new instance is not kept; j + 1 numbers the places
										// from 1.
										new SubToilet(placeArray.optJSONObject(j),subToiletDao,toiletDao,j + 1);
									}
								}
								
								// Only a list stored whole counts as fresh, so later entries skip the request.
								Ohbabad.ohbabaApp.hasNewToiletList = true;
								if(dialog != null){
									dialog.dismiss();
								}
								
								displayData();
								
							} catch (Exception e) {
								e.printStackTrace();
								if(dialog != null){
									dialog.dismiss();
								}
								showToast(getResources().getString(R.string.network_other));
								displayData();
							}
						}else{
							if(dialog != null){
								dialog.dismiss();
							}
							showToast(getResources().getString(R.string.network_other)); 
							displayData();
						}
					}
				});
	}
	/**
	 * 通过百度地图反向地理编码获取当前所在城市，然后请求附近的厕所列表
	 * 
	 */
	private void getCity() {
		 // Creates and initialises the app-wide BMapManager once, then starts it on every call
		 // before the reverse-geocode request. Only onGetAddrResult does any work; the other
		 // listener callbacks are empty.
		 if (Ohbabad.ohbabaApp.mBMapMan == null) { 
		     Ohbabad.ohbabaApp.mBMapMan = new BMapManager(this); 
		     Ohbabad.ohbabaApp.mBMapMan.init(Ohbabad.mStrKey, new MyGeneralListener()); 
		    } 
		     Ohbabad.ohbabaApp.mBMapMan.start();
		     MKSearchListener mRrseListener = new MKSearchListener(){ 
			    @Override 
			    public void onGetWalkingRouteResult(MKWalkingRouteResult arg0, 
			      int arg1) { 
			    } 
			  
			    @Override 
			    public void onGetTransitRouteResult(MKTransitRouteResult arg0, 
			      int arg1) { 
			    } 
			  
			    @Override 
			    public void onGetPoiResult(MKPoiResult arg0, int arg1, int arg2) { 
			    } 
			  
			    @Override 
			    public void onGetDrivingRouteResult(MKDrivingRouteResult arg0, 
			      int arg1) { 
			    } 
			  
			    @Override 
			    public void onGetAddrResult(MKAddrInfo arg0, int arg1) { 
			     // 获取地址信息回调  
			     // arg0 获取的地址信息结果  
			     // arg1 错误码 
			     String city = null;
			     // City stays null when the result or its address components are missing, and null
			     // is passed on to the request.
			     if(arg0 != null && arg0.addressComponents != null)
			    	 city = arg0.addressComponents.city;
			     //把“市”字除去，例如北京市，只要北京
			     if(city != null && city.contains("市")){
			    	 city = city.substring(0, city.indexOf("市"));
			     }
			     getNearbyToiletList(city);
			    } 
			  
			    @Override 
			    public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) { 
			    } 
		     };  
		     MKSearch mkSearch = new MKSearch();  
		     mkSearch.init(Ohbabad.ohbabaApp.mBMapMan, mRrseListener);  
		     // GeoPoint takes integer microdegrees: a latitude of 39.915 becomes 39915000, and the
		     // cast truncates any further digits.
		     GeoPoint gpt = new GeoPoint((int)(offsetLocation[0]*1E6), (int)(offsetLocation[1]*1E6)); 
		     mkSearch.reverseGeocode(gpt); 
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Type 0 opens the detail screen with the toilet id, type 1 offers a choice among its
		// sub-toilets, and any other type does nothing.
		final Toilet toilet = toiletList.get(position);
		if(toilet.getmType() == 0){
			Intent toiletDetailIntent = new Intent();
			toiletDetailIntent.setClass(getApplicationContext(), TabToiletDetailActivity.class);
			toiletDetailIntent.putExtra("tid", toilet.getId());
			startActivity(toiletDetailIntent);
		}else if(toilet.getmType() == 1){
			try {
				final String toiletName = toilet.getName();
				Dao<SubToilet, Long> subToiletDao = dbHelper.getSubToiletDao();
				// Sub-toilets are matched on the mId column. Their descriptions fill descList in
				// query order, so a chosen index maps back to the same SubToilet.
				final List<SubToilet> toilets = subToiletDao.queryForEq("mId", toilet.getmId());
			
				int size = toilets.size();
				String[] descList = new String[size];
				for(int index=0;index < size;index++){
					SubToilet t = toilets.get(index);
					descList[index] = t.getDescription();
				}
				// -1 leaves no item preselected; the cancel button just closes the dialog.
				new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.select_floor))
					.setSingleChoiceItems(descList, -1, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int itemID)
						{
							SubToilet subToilet = toilets.get(itemID);
							Intent toiletDetailIntent = new Intent(getApplicationContext(), TabToiletDetailActivity.class);
							toiletDetailIntent.putExtra("tid", subToilet.getId());
							// Besides the sub-toilet id, the detail screen gets the parent mId,
							// the parent name and the chosen index.
							toiletDetailIntent.putExtra("tuyuan", "tuyuan");
							toiletDetailIntent.putExtra("mId", toilet.getmId());
							toiletDetailIntent.putExtra("toiletName", toiletName);
							toiletDetailIntent.putExtra("which", itemID);
							startActivity(toiletDetailIntent);
							dialog.dismiss();
						}
					}).setNegativeButton(getResources().getString(R.string.cancel), null).show();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onResume() {
		// Orientation updates start on resume and stop in onStop.
		mSensorManager.registerListener(this,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_UI);
		super.onResume();
	}

	@Override
	protected void onStop() {
		mSensorManager.unregisterListener(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Leaving while still waiting for a fix: the wait ends with the screen.
		handler.removeCallbacks(run);
		if(locationReceiver != null){
			unregisterReceiver(locationReceiver);
			locationReceiver = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onSensorChanged(SensorEvent e) {
		// Child i of the ListView shows list position firstVisiblePosition + i, so only on-screen
		// rows are updated. values[0] is the azimuth; subtracting it from the bearing from the
		// user to the toilet gives the arrow angle. For example, a bearing of 90 with an azimuth
		// of 30 rotates the arrow by 60.
		if (e.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			int firstVisiblePosition = toiletListView.getFirstVisiblePosition();  
			int count = toiletListView.getChildCount();
			for(int i=0;i<count;i++){
				if((i+firstVisiblePosition) < toiletList.size()){
					Toilet toilet = toiletList.get(i+firstVisiblePosition);
					double latitude;
					double longitude;
					// IsMainLand 0 rows are passed through the Baidu setters and the Google
					// getters before the bearing is computed; IsMainLand 1 rows use their stored
					// coordinates. Arrows stay unchanged while myLocation is null.
					if(toilet.getIsMainLand() == 0){
						ohbabaLocation.setmBaiduLocationLat(toilet.getLat());
						ohbabaLocation.setmBaiduLocationLng(toilet.getLon());
						latitude = ohbabaLocation.getmGoogleLocationLat();
						longitude = ohbabaLocation.getmGoogleLocationLng();
					}else{
						latitude = toilet.getLat();
						longitude = toilet.getLon();
					}
					float xData = e.values[0];
					if(Ohbabad.ohbabaApp.myLocation != null){
						float calculatedData = DynamicDirection.calculateAngle((float)Ohbabad.ohbabaApp.myLocation.getLatitude(),
								(float)Ohbabad.ohbabaApp.myLocation.getLongitude(), (float)latitude,(float)longitude);
						xData = calculatedData - xData;
						if(toiletListView.getChildAt(i) != null){
							Bitmap bitmap = DynamicDirection.rotatePicture(xData);
							BitmapDrawable bmpDraw = new BitmapDrawable(bitmap);
							ImageView imageView = (ImageView)toiletListView.getChildAt(i).findViewById(R.id.toilet_item_arrow);
							imageView.setImageDrawable(bmpDraw);
						}
					}
				}
			}
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}
	
	/**
	 * Holds the same toilet list and label list that displayData built, so one position indexes
	 * both.
	 */
	private class ToiletListAdapter extends BaseAdapter{
		LayoutInflater inflater;
		List<Toilet> list = null;
		List<String> distance = null;

		public ToiletListAdapter(Context aContext,List<Toilet> toiletList, List<String> distance) {
			inflater = LayoutInflater.from(aContext);
			this.list = toiletList;
			this.distance = distance;
		}

		@Override
		public int getCount() {
				return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the position, not the toilet id; onItemClick also works from the
			// position.
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Toilet toilet = (Toilet)getItem(position);
			ViewHolder holder;
			// New rows inflate the layout once and cache their views in a ViewHolder tag; recycled
			// rows reuse that tag.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.toilet_list_item, null);
				holder = new ViewHolder();
				holder.type = (ImageView)convertView.findViewById(R.id.toilet_item_type);
				holder.txt_name = (TextView)convertView.findViewById(R.id.toilet_item_name);
				holder.txt_star = (TextView)convertView.findViewById(R.id.toilet_item_star);
				holder.txt_length = (TextView)convertView.findViewById(R.id.toilet_item_length);
				holder.txt_chat = (TextView)convertView.findViewById(R.id.toilet_item_chat);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			// The type icon is set only when the toilet has a type.
			if(toilet.getType() != null){
				holder.type.setImageDrawable(ToiletTypeWithIcon.getDrawableByName(toilet.getType().toIcon()));	
			}
			holder.txt_name.setText(toilet.getName());
			// Ratings 0 and 1 both show comment[0]; rating n shows comment[n - 1].
			if(toilet.getRating() == 0)
				holder.txt_star.setText(comment[0]);
			else
				holder.txt_star.setText(comment[toilet.getRating() - 1]);
			holder.txt_length.setText(distance.get(position));
			holder.txt_chat.setText(String.valueOf(toilet.getComments_count()));
			return convertView;
		}
	}
	
	static class ViewHolder {
		ImageView type;
		TextView txt_name;
		TextView txt_star;
		TextView txt_length;
		TextView txt_chat;
	}
	
	private void showToast(String message){
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Unregisters itself on the first broadcast, so it handles one update. With a location it
	 * starts getCity; otherwise it shows the stored rows.
	 */
	private class CurrentLocationUpdateReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			if(locationReceiver != null){
				unregisterReceiver(locationReceiver);
				locationReceiver = null;
			}
			if (Ohbabad.ohbabaApp.myLocation != null) {
				ohbabaLocation.setmBaiduLocationLat(Ohbabad.ohbabaApp.myLocation.getLatitude());
				ohbabaLocation.setmBaiduLocationLng(Ohbabad.ohbabaApp.myLocation.getLongitude());
				offsetLocation[0] = ohbabaLocation.getmGPSLat();
				offsetLocation[1] = ohbabaLocation.getmGPSLng();
				getCity();
			} else {
				if(dialog != null){
					dialog.dismiss();
				}
				displayData();
			}
		}
	}
}
