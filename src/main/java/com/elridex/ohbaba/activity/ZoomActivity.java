package com.elridex.ohbaba.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.elridex.ohbaba.R;
import com.elridex.ohbaba.activity.fun.MulitPointTouchListener;

/**
 * Shows the toilet picture loaded by HouseMapActivity, to be moved and pinch-zoomed; Back closes.
 */
public class ZoomActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout);

		ImageView imageView = (ImageView) findViewById(R.id.imageView);
		imageView.setImageBitmap(HouseMapActivity.zoomBitmap);
		// 实现多点触摸缩放
		imageView.setOnTouchListener(new MulitPointTouchListener());
	}
}
