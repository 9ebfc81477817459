package com.elridex.ohbaba;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.elridex.ohbaba.location.service.BestLocationListener;

import java.io.File;

/**
 * The application: holds what the screens share (map manager, last location, network kind, paths)
 * and starts the location service.
 */
public class Ohbabad extends Application {

	public static Ohbabad ohbabaApp;

	// 百度地图key；应用没有申请key，BMapManager.init总会拒绝
	public static String mStrKey = "";

	// 0: 直连, 1: CMWAP, 2: CTWAP
	public static int wapFlag = 0;

	// 外部存储下的应用根目录
	public static String ROOTPATH;

	public BMapManager mBMapMan = null;

	// 最近的位置（百度坐标）
	public Location myLocation = null;

	// 上次复位后是否已收到第一次定位
	public boolean locationFlag = false;

	public boolean hasNewToiletList = false;

	public boolean m_bKeyRight = true;

	@Override
	public void onCreate() {
		super.onCreate();
		ohbabaApp = this;
		ROOTPATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ohbaba";
		wapFlag = getWapFlag();
		// 启动定位服务，第一次定位后广播CURRENT_LOCATION_UPDATE
		startService(new Intent(this, BestLocationListener.class));
	}

	/**
	 * The APN name of the active network tells the carrier's WAP gateway apart.
	 */
	private int getWapFlag() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		String apn = info == null ? null : info.getExtraInfo();
		if (apn != null) {
			apn = apn.toLowerCase();
			if (apn.contains("cmwap")) {
				return 1;
			} else if (apn.contains("ctwap")) {
				return 2;
			}
		}
		return 0;
	}

	// 图片缓存及拍照目录
	public String getImagePath() {
		return makeDir(ROOTPATH + "/image");
	}

	// 下载apk目录
	public String getDownloadPath() {
		return makeDir(ROOTPATH + "/download");
	}

	private String makeDir(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return path;
	}

	/**
	 * Works on the UI thread and on any worker thread that has called Looper.prepare().
	 */
	public void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
}
