/*
 * Shows toilets from the local database on a Baidu map, together with the user's location overlay.
 * Without a "tid" extra it marks every toilet, and tapping a marker opens TabToiletDetailActivity.
 * With "tid" (plus "tuyuan" and "mId" for a source-record toilet) it marks only that toilet and
 * asks MKSearch for a walking route from the user's position, which is drawn when the listener
 * returns. The BMapManager kept on the application object is created on demand, started in
 * onCreate and onResume and stopped in onPause. The DatabaseHelper is fetched lazily from
 * OpenHelperManager and released in onDestroy.
 */
package com.elridex.ohbaba.activity;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MKPlanNode;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.OverlayItem;
import com.baidu.mapapi.RouteOverlay;
import com.elridex.ohbaba.Ohbabad;
import com.elridex.ohbaba.R;
import com.elridex.ohbaba.location.MyGeneralListener;
import com.elridex.ohbaba.location.MyMKSearchListener;
import com.elridex.ohbaba.model.SubToilet;
import com.elridex.ohbaba.model.Toilet;
import com.elridex.ohbaba.model.ToiletTypeWithIcon;
import com.elridex.ohbaba.util.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 功能：百度地图activity
 * 
 */
public class BaiduMapActivity extends MapActivity {
	private MapView mMapView;
	/**
	 * 0 means no "tid" extra was given; the overlay and onTap then treat this as the show-all
	 * view.
	 */
	private long toiletId;// 厕所id
	/**
	 * Used in place of toiletId when type is "tuyuan".
	 */
	private int toiletmId;
	private String type;
	private DatabaseHelper databaseHelper;
	private MyLocationOverlay mLocationOverlay;
	/**
	 * The user's position, set in display() and used as the route start and the recentre target.
	 */
	private GeoPoint pt;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.map);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey("tid")) {
			toiletId = bundle.getLong("tid");

			// "tuyuan" and "mId" are read only when "tid" is present.
			if (bundle.containsKey("tuyuan") && bundle.containsKey("mId")) {
				toiletmId = bundle.getInt("mId");
				type = bundle.getString("tuyuan");
			}

		}

		// The manager lives on the application object, so it is created and initialised only when
		// absent, then started before initMapActivity receives it.
		if (Ohbabad.ohbabaApp.mBMapMan == null) {
			Ohbabad.ohbabaApp.mBMapMan = new BMapManager(this);
			Ohbabad.ohbabaApp.mBMapMan.init(Ohbabad.mStrKey, new MyGeneralListener());
		}
		Ohbabad.ohbabaApp.mBMapMan.start();
		super.initMapActivity(Ohbabad.ohbabaApp.mBMapMan);

		display();

		ImageButton back = (ImageButton) findViewById(R.id.map_back_btn);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BaiduMapActivity.this.finish();
			}
		});
	}

	/**
	 * pt must be computed before OverItemT is built, because the overlay's constructor uses it as
	 * the start of the walking route.
	 */
	private void display() {
		mMapView = (MapView) this.findViewById(R.id.bmapView);
		mLocationOverlay = new MyLocationOverlay(this, mMapView);
		mMapView.getController().setZoom(15);
		mMapView.setBuiltInZoomControls(true);
		mMapView.setDrawOverlayWhenZooming(true);
		mMapView.getOverlays().add(mLocationOverlay);

		// The Baidu GeoPoint takes microdegrees, for example 39.915 becomes 39915000. Without a
		// fix yet pt stays null.
		if (Ohbabad.ohbabaApp.myLocation != null) {
			pt = new GeoPoint((int) (Ohbabad.ohbabaApp.myLocation.getLatitude() * 1e6), (int) (Ohbabad.ohbabaApp.myLocation.getLongitude() * 1e6));
		}
		// Each item gets its own marker in the constructor, so no default marker is passed.
		mMapView.getOverlays().add(new OverItemT(null));
	}

	@Override
	protected void onResume() {
		// The listener is attached again on every resume; it recentres only once both the map and
		// a position exist.
		ImageButton mylocation = (ImageButton) findViewById(R.id.mylocation);
		mylocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMapView != null && pt != null) {
					mMapView.getController().animateTo(pt);
				}
			}
		});

		if (Ohbabad.ohbabaApp.mBMapMan != null) {
			Ohbabad.ohbabaApp.mBMapMan.start();

			if (mLocationOverlay != null) {
				mLocationOverlay.enableMyLocation();
			}
			// Recenters on the user's position, when known, on every resume. pt was set in onCreate
			// through display().
			if (pt != null) {
				mMapView.getController().animateTo(pt);
			}
		} else {
			// Reached only when the shared manager was cleared; it is recreated and started here.
			Ohbabad.ohbabaApp.mBMapMan = new BMapManager(this);
			Ohbabad.ohbabaApp.mBMapMan.init(Ohbabad.mStrKey, new MyGeneralListener());
			Ohbabad.ohbabaApp.mBMapMan.start();
		}

		super.onResume();
	}

	@Override
	protected void onPause() {
		// Location updates and the map manager stop while the activity is hidden, and onResume
		// restarts them.
		super.onPause();
		if (Ohbabad.ohbabaApp.mBMapMan != null) {
			if (mLocationOverlay != null) {
				mLocationOverlay.disableMyLocation();
			}
			Ohbabad.ohbabaApp.mBMapMan.stop();
		}
	}

	@Override
	protected void onDestroy() {
		// Releases only if getHelper was called, keeping OpenHelperManager's get and release calls
		// paired.
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}

		super.onDestroy();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	private DatabaseHelper getHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		}

		return databaseHelper;
	}

	/**
	 * Builds its items from the database in the constructor, so the marker set is fixed when the
	 * activity is created; populate() at the end lets the overlay read size() and createItem().
	 */
	class OverItemT extends ItemizedOverlay<OverlayItem> {

		private List<OverlayItem> mGeoList = new ArrayList<OverlayItem>();

		public OverItemT(Drawable marker) {
			super(boundCenterBottom(marker));
			List<Toilet> toilets = null;

			try {
				Dao<Toilet, Long> toiletDao = getHelper().getToiletDao();
				// toiletId 0 selects every toilet; otherwise at most one toilet is shown.
				if (toiletId == 0) {
					toilets = toiletDao.queryForAll();
				} else {
					toilets = new ArrayList<Toilet>();
					Toilet toilet = null;

					// "tuyuan" toilets are looked up by their mId column, others by primary key.
					if (type != null && "tuyuan".equals(type)) {
						List<Toilet> list = toiletDao.queryForEq("mId", toiletmId);
						if (list != null && list.size() > 0) {
							toilet = list.get(0);
						}
					} else {
						toilet = toiletDao.queryForId(toiletId);
					}

					// If the query finds nothing, the map shows no toilet and no route.
					if (toilet != null) {
						toilets.add(toilet);

						// 搜索从当前位置到厕所的步行路线
						MKSearch search = new MKSearch();
						search.init(Ohbabad.ohbabaApp.mBMapMan, new MyMKSearchListener() {
							@Override
							public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) {
								// A nonzero error code or a null result shows a toast and draws no
								// route.
								if (error != 0 || res == null) {
									Toast.makeText(BaiduMapActivity.this, getResources().getString(R.string.not_search_result), Toast.LENGTH_SHORT).show();
									return;
								}

								RouteOverlay routeOverlay = new RouteOverlay(BaiduMapActivity.this, mMapView);
								// Only the first route of the first plan is drawn.
								routeOverlay.setData(res.getPlan(0).getRoute(0));
								routeOverlay.animateTo();
								mMapView.getOverlays().add(routeOverlay);
								mMapView.invalidate();
								mMapView.getController().animateTo(res.getStart().pt);
							}
						});

						MKPlanNode stNode = new MKPlanNode();
						stNode.pt = pt;
						MKPlanNode enNode = new MKPlanNode();
						enNode.pt = new GeoPoint((int) (toilet.getLat() * 1e6), (int) (toilet.getLon() * 1e6));
						search.walkingSearch("", stNode, "", enNode);
					}
				}

				if (toilets != null && toilets.size() > 0) {
					for (Toilet toilet : toilets) {
						GeoPoint geoPoint = new GeoPoint((int) (toilet.getLat() * 1e6), (int) (toilet.getLon() * 1e6));
						// The title holds the id and the snippet holds mId, both as strings, for
						// onTap to read back; id 12 with mId 0 gives title "12" and snippet "0".
						OverlayItem item = new OverlayItem(geoPoint, String.valueOf(toilet.getId()), String.valueOf(toilet.getmId()));
						Drawable drawable = null;
						// A toilet without a type gets the public-toilet marker.
						if (toilet.getType() != null) {
							drawable = ToiletTypeWithIcon.getDrawableByName("mark_" + toilet.getType().toIcon());
						} else {
							drawable = ToiletTypeWithIcon.getDrawableByName("mark_" + ToiletTypeWithIcon.PUBLIC.toIcon());
						}

						item.setMarker(drawable);
						boundCenterBottom(drawable);
						mGeoList.add(item);
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}

			populate();

		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {

			super.draw(canvas, mapView, shadow);
		}

		@Override
		protected OverlayItem createItem(int i) {
			return mGeoList.get(i);
		}

		@Override
		public int size() {
			return mGeoList.size();
		}

		@Override
		protected boolean onTap(int i) {
			setFocus(mGeoList.get(i));

			// Taps open details only in the show-all view.
			if (toiletId == 0) {
				String snippet = mGeoList.get(i).getSnippet();
				// 需要判断一下是图源还是合成厕所。
				Intent intent = new Intent();
				// A snippet other than "0" marks a source-record toilet: its mId is passed with
				// "tuyuan", plus the id of the first SubToilet with that mId if one exists.
				// Snippet "0" passes the title parsed back as the toilet id.
				if (!snippet.equals("0")) {
					try {
						int mId = Integer.parseInt(snippet);
						intent.putExtra("tuyuan", "tuyuan");
						Dao<SubToilet, Long> subToiletDao = getHelper().getSubToiletDao();
						List<SubToilet> list = subToiletDao.queryForEq("mId", mId);
						if (list != null && list.size() > 0) {
							SubToilet subToilet = list.get(0);
							long tid = subToilet.getId();
							intent.putExtra("tid", tid);
						}
						intent.putExtra("mId", mId);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					intent.putExtra("tid", Long.parseLong(mGeoList.get(i).getTitle()));
				}

				intent.setClass(getApplicationContext(), TabToiletDetailActivity.class);
				startActivity(intent);
			}

			return super.onTap(i);
		}

	}

}
