/*
 * Shows a map that cycles through recent comments from all users, one every five seconds, in a
 * popup placed at each comment's location, under a title giving the server's user count. onResume
 * starts the shared map manager and fetches the count and a first batch of 20 comments. The batch
 * callback parses them into commentList and posts runnable. runnable advances position and
 * messages handler, which shows entry position-1 and posts runnable again; once the list runs out,
 * 10 more are fetched and the cycle starts over. onPause stops the manager and the cycle, and the
 * popup's arrow opens the shown comment's replies.
 */
package com.elridex.ohbaba.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapView;
import com.elridex.ohbaba.Ohbabad;
import com.elridex.ohbaba.R;
import com.elridex.ohbaba.location.MyGeneralListener;
import com.elridex.ohbaba.location.OhbabaLocation;
import com.elridex.ohbaba.model.Comment;
import com.elridex.ohbaba.network.ClientAdapter;
import com.elridex.ohbaba.network.RESTCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonSquatActivity extends MapActivity {
	private MapView commonMapView;
	private TextView commonSquattitle;
	private View mPopView = null;
	private ImageView avatar_head;
	private ImageView avatar_body;
	private TextView title;
	private TextView content;
	private Button mButton;
	private List<HashMap<String, Object>> commentList;
	/**
	 * Number of entries already reached in the current list; it is 0 before the first one, so the
	 * entry on screen is index position-1.
	 */
	private int position;
	private HashMap<String, Object> map;
	/**
	 * Both ids stay -1 until a comment has been shown; the arrow button ignores taps while either
	 * one is still -1.
	 */
	private long commentId = -1;
	private long toiletId = -1;
	
	/**
	 * Displays entry position-1 and then, whatever happened, schedules the next step five seconds
	 * later.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// With 3 entries, positions 1, 2 and 3 show indices 0, 1 and 2.
			if (commentList != null && commentList.size() > 0 && position - 1 < commentList.size()) {
				map = commentList.get(position - 1);
				if (map != null && map.containsKey("lat") && map.containsKey("lon")) {
					double lat = Double.parseDouble(map.get("lat").toString());
					double lon = Double.parseDouble(map.get("lon").toString());
					// Google coordinates go in and Baidu coordinates are read back for the map
					// point, which takes microdegrees: a latitude of 39.9 becomes 39900000.
					OhbabaLocation location = new OhbabaLocation();
					location.setmGoogleLocationLat(lat);
					location.setmGoogleLocationLng(lon);
					GeoPoint point = new GeoPoint((int) (location.getmBaiduLocationLat() * 1e6), (int) (location.getmBaiduLocationLng() * 1e6));
					if (commonMapView != null) {
						commonMapView.getController().animateTo(point);
						commonMapView.updateViewLayout(mPopView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, point, -5, 40,
								MapView.LayoutParams.BOTTOM_CENTER));
						mPopView.setVisibility(View.VISIBLE);
						if(map.get("avatar") != null){
						    String avatar_picName = map.get("avatar").toString();
						    // The avatar file name is parsed as head_body before the extension:
						    // "3_5.png" selects head index 2 and body index 4. A name with no dot
						    // falls back to "0_0", which clamps to index 0 for both.
						    String avatar = "0_0";
						    if(avatar_picName.contains(".")){
						        avatar = avatar_picName.substring(0, avatar_picName.indexOf("."));
						    }
						    if(avatar.contains("_") && avatar.split("_").length >= 2){
						    	int head = Integer.parseInt(avatar.split("_")[0]);
						    	int body = Integer.parseInt(avatar.split("_")[1]);
						    	head = head-1;
						    	body = body -1;
						    	if(head < 0){
						    		head = 0;
						    	}
						    	if(body <0){
						    		body = 0;
						    	}
							avatar_head.setImageResource(SetPersonalActivity.tou[head]);
              				avatar_body.setImageResource(SetPersonalActivity.shen[body]);
						    }
                        }
						title.setText("来自"+map.get("city").toString()+"的"+map.get("cnick").toString()+"说：");
						content.setText(map.get("content").toString());
						// Kept for the arrow button; parsed as int and widened to long.
						commentId = Integer.parseInt(map.get("id").toString());
						toiletId = Integer.parseInt(map.get("toilet_id").toString());
					}
				}
			}
			handler.postDelayed(runnable, 5 * 1000);
		};
	};
	private Runnable runnable = new Runnable() {
		public void run() {
			// Advances until position equals the list size: with 3 entries, runs show positions 1,
			// 2 and 3, and the next run fetches a new list.
			if (commentList != null && position < commentList.size()) {
				position ++;
				handler.sendEmptyMessage(1);
			} else {
				resetRunnable();
				// The new list's callback posts runnable again five seconds later, from position 0.
				getCommonComment(getCurrentTimestamp(), "b", 10);
			}
		};
	};

	@Override
	protected boolean isRouteDisplayed() {
		// No route is drawn on this map.
		return false;
	}

	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.map);
		commonSquattitle = (TextView) findViewById(R.id.mapTitle);
		commonSquattitle.setTextSize(16);
		commonSquattitle.setText(getResources().getString(R.string.loading_data));
		ImageButton back = (ImageButton) findViewById(R.id.map_back_btn);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		// The map manager lives on the application object; it is created and initialized with the
		// app key only when it is still null, and reused after that.
		if (Ohbabad.ohbabaApp.mBMapMan == null) {
			Ohbabad.ohbabaApp.mBMapMan = new BMapManager(this);
			Ohbabad.ohbabaApp.mBMapMan.init(Ohbabad.mStrKey, new MyGeneralListener());
		}
		super.initMapActivity(Ohbabad.ohbabaApp.mBMapMan);
		commonMapView = (MapView) findViewById(R.id.bmapView);
		commonMapView.setBuiltInZoomControls(true);
		commonMapView.setDrawOverlayWhenZooming(true);
		mPopView = super.getLayoutInflater().inflate(R.layout.popview, null);
		// The popup is added once, with no point, and hidden; the handler moves it to each
		// comment's point and makes it visible.
		commonMapView.addView(mPopView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, null, MapView.LayoutParams.BOTTOM_CENTER));
		mPopView.setVisibility(View.GONE);
		avatar_head = (ImageView) mPopView.findViewById(R.id.avatar_head);
		avatar_body = (ImageView) mPopView.findViewById(R.id.avatar_body);
		title = (TextView) mPopView.findViewById(R.id.pop_title);
		content = (TextView) mPopView.findViewById(R.id.pop_couponInfo);
		mButton = (Button) mPopView.findViewById(R.id.poparrow);
		mButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Builds a Comment from the map currently shown, including its parsed reply list,
				// and opens the reply screen with both ids.
				if(toiletId != -1 && commentId != -1){
					Comment comment = new Comment();
					// A comment may come without an avatar, which the message view then leaves out.
					comment.setAvatar(map.get("avatar") == null ? null : map.get("avatar").toString());
					comment.setmContent(map.get("content").toString());
					comment.setmLeaveMessageCount(Integer.parseInt(map.get("recomments_num").toString()));
					comment.setmNickName(map.get("cnick").toString());
					@SuppressWarnings("unchecked")
                    List<Comment> messages = (List<Comment>) map.get("recomments");
					comment.setMessages(messages);
					Intent intent = new Intent();
					intent.putExtra("tid", toiletId);
					intent.putExtra("cid", commentId);
					intent.putExtra("comment", comment);
					intent.setClass(getApplicationContext(), ToiletCommentListActivity.class);
					startActivity(intent);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Ohbabad.ohbabaApp.mBMapMan != null) {
			Ohbabad.ohbabaApp.mBMapMan.start();
			// Each resume fetches the count and a fresh batch of 20 again, so the cycle starts
			// over when the user returns to the screen.
			commonMapView.getController().setZoom(15);
			getTotalCommonSquatCount();
			getCommonComment(getCurrentTimestamp(), "b", 20);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (Ohbabad.ohbabaApp.mBMapMan != null) {
			Ohbabad.ohbabaApp.mBMapMan.stop();
		}
		// Stops the cycle so nothing runs while the screen is hidden.
		resetRunnable();
	}

	/**
	 * Removes any pending runnable and rewinds to the first entry; the list itself is kept until
	 * the next fetch replaces it.
	 */
	private void resetRunnable() {
		handler.removeCallbacks(runnable);
		position = 0;
	}

	private void getTotalCommonSquatCount() {
		ClientAdapter.getCommonSquatCount(new RESTCallback() {

			@Override
			public void onFinished(String result) {
				if (result != null) {
					// The raw result string is placed straight into the title.
					commonSquattitle.setText("全国有" + result + "人正在与你同蹲");
				} else {
					commonSquattitle.setText(getResources().getString(R.string.loading_failed));
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.network_exception), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void getCommonComment(String time, String timeDirection, int size) {
		ClientAdapter.getCommonComment(time, timeDirection, size, new RESTCallback() {

			@Override
			public void onFinished(String result) {
				if (result != null) {
					try {
						// Replaces the list outright. Each JSON object becomes a map of its keys:
						// "recomments" is turned into a List<Comment>, and every other value is
						// stored as the JSON value itself.
						commentList = new ArrayList<HashMap<String, Object>>();
						JSONArray array = new JSONArray(result);
						int length = array.length();
						for (int i = 0; i < length; i++) {
							HashMap<String, Object> hashmap = new HashMap<String, Object>();
							JSONObject object = array.optJSONObject(i);
							Iterator<?> it = object.keys();
							while (it.hasNext()) {
								String key = it.next().toString();
								if ("recomments".equals(key)) {
									List<Comment> list = new ArrayList<Comment>();
									JSONArray recommtents = object.getJSONArray("recomments");
									for (int j = 0; j < recommtents.length(); j++) {
										Comment comment = new Comment(recommtents.optJSONObject(j));
										list.add(comment);
									}
									hashmap.put(key, list);
								} else
									hashmap.put(key, object.get(key));
							}
							commentList.add(hashmap);
						}
						// The first comment of the batch appears five seconds after it arrives.
						handler.postDelayed(runnable, 5 * 1000);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.network_exception), Toast.LENGTH_SHORT).show();
				}
			}

		});
	}

	protected void onDestroy() {
		// The shared manager stays: the location service owns it and ends it.
		super.onDestroy();
	}

	private String getCurrentTimestamp() {
		Date date = new Date(System.currentTimeMillis());
		// Local time in the device's default zone, to the second, used as the starting time for
		// the fetch.
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return dateformat.format(date);
	}
}
