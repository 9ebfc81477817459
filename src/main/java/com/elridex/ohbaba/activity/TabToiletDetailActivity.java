/*
 * Shows one toilet in four tabs, detail, map route, house map and comments, switched by a radio
 * group. Every tab intent carries the "tid" from the launching intent; when the "tuyuan" extra
 * equals "tuyuan", the first two tabs also receive mId and the flag, and the detail tab also the
 * name and "which". The radio listener selects tabs by tag, grays all buttons and whitens the
 * chosen one; choosing the comment tab also logs a "comment_list" analytics event. Analytics
 * sessions follow onResume and onPause.
 */
package com.elridex.ohbaba.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.elridex.ohbaba.R;
import com.mobclick.android.MobclickAgent;

public class TabToiletDetailActivity extends TabActivity {

	public static final String TAB1 = "toilet_detail";
	public static final String TAB2 = "toilet_line";
	public static final String TAB3 = "toilet_housemap";
	public static final String TAB4 = "toilet_menban";

	TabHost tabHost;
	RadioGroup group;

	RadioButton rb1;
	RadioButton rb2;
	RadioButton rb3;
	RadioButton rb4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.detail_tabhost);

		Bundle bundle = this.getIntent().getExtras();
		// Missing number extras read as 0 and missing strings as null.
		long tid = bundle.getLong("tid");
		String type = bundle.getString("tuyuan");
		int mId = bundle.getInt("mId");
		String toiletName = bundle.getString("toiletName");
		int which = bundle.getInt("which");
		group = (RadioGroup) findViewById(R.id.detail_radio);

		rb1 = (RadioButton) findViewById(R.id.radio_btn_detail);
		rb2 = (RadioButton) findViewById(R.id.radio_btn_line);
		rb3 = (RadioButton) findViewById(R.id.radio_btn_housemap);
		rb4 = (RadioButton) findViewById(R.id.radio_btn_menban);

		tabHost = this.getTabHost();

		// Checked before the listener is attached, so the first tab, added first and shown by
		// default, is highlighted here by hand.
		group.check(R.id.radio_btn_detail);
		rb1.setTextColor(getResources().getColor(R.color.white));

		// Checking for null first keeps a launch without the "tuyuan" extra on the plain branch.
		if (type != null && type.equals("tuyuan")) {
			tabHost.addTab(tabHost
					.newTabSpec(TAB1)
					.setIndicator(TAB1)
					.setContent(
							new Intent(this, ToiletDetailActivity.class)
									.putExtra("tid", tid).putExtra("mId", mId)
									.putExtra("tuyuan", "tuyuan")
									.putExtra("toiletName", toiletName)
									.putExtra("which", which)));

			tabHost.addTab(tabHost
					.newTabSpec(TAB2)
					.setIndicator(TAB2)
					.setContent(
							new Intent(this, BaiduMapActivity.class)
									.putExtra("tid", tid).putExtra("mId", mId)
									.putExtra("tuyuan", "tuyuan")));
		} else {
			// The plain branch passes only tid to the detail and map tabs.
			tabHost.addTab(tabHost.newTabSpec(TAB1).setIndicator(TAB1)
					.setContent(new Intent(this, ToiletDetailActivity.class)
							.putExtra("tid", tid)));
			tabHost.addTab(tabHost.newTabSpec(TAB2).setIndicator(TAB2)
					.setContent(new Intent(this, BaiduMapActivity.class)
							.putExtra("tid", tid)));
		}
		// The house map and comment tabs are the same in both branches.
		tabHost.addTab(tabHost.newTabSpec(TAB3).setIndicator(TAB3)
				.setContent(new Intent(this, HouseMapActivity.class)
						.putExtra("tid", tid)));

		tabHost.addTab(tabHost.newTabSpec(TAB4).setIndicator(TAB4)
				.setContent(new Intent(this, ToiletCommentListActivity.class)
						.putExtra("tid", tid)));

		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.radio_btn_detail:
					tabHost.setCurrentTabByTag(TAB1);
					setRadioTextColor();
					rb1.setTextColor(getResources().getColor(R.color.white));
					break;
				case R.id.radio_btn_line:
					tabHost.setCurrentTabByTag(TAB2);
					setRadioTextColor();
					rb2.setTextColor(getResources().getColor(R.color.white));
					break;
				case R.id.radio_btn_housemap:
					tabHost.setCurrentTabByTag(TAB3);
					setRadioTextColor();
					rb3.setTextColor(getResources().getColor(R.color.white));
					break;
				case R.id.radio_btn_menban:
					// The event is logged each time the comment tab is chosen, before switching to
					// it.
					MobclickAgent.onEvent(TabToiletDetailActivity.this,
							"comment_list");
					tabHost.setCurrentTabByTag(TAB4);
					setRadioTextColor();
					rb4.setTextColor(getResources().getColor(R.color.white));
					break;
				}
			}
		});

	}

	/**
	 * Resets all four buttons to gray; the listener then whitens the chosen one.
	 */
	public void setRadioTextColor() {
		rb1.setTextColor(getResources().getColor(R.color.gray));
		rb2.setTextColor(getResources().getColor(R.color.gray));
		rb3.setTextColor(getResources().getColor(R.color.gray));
		rb4.setTextColor(getResources().getColor(R.color.gray));
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
