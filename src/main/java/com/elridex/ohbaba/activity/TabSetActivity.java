/*
 * Hosts the personal and sharing settings screens as two tabs, switched by a radio group instead
 * of the tab indicators. The chosen radio button's text is white and the other gray, and Mobclick
 * analytics sessions follow onResume and onPause.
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

public class TabSetActivity extends TabActivity {
	private static String TAB1 = "setting_personal";
	private static String TAB2 = "setting_share";

	TabHost tabHost;
	RadioGroup group;

	RadioButton rb1;
	RadioButton rb2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.setting_tabhost);

		group = (RadioGroup) findViewById(R.id.setting_radio);

		rb1 = (RadioButton) findViewById(R.id.radio_personal_setting);
		rb2 = (RadioButton) findViewById(R.id.radio_share_setting);

		// Checked before the listener is attached, so no callback runs; the first tab added is
		// current by default, and rb1 is colored here by hand.
		group.check(R.id.radio_personal_setting);
		rb1.setTextColor(getResources().getColor(R.color.white));
		tabHost = this.getTabHost();

		// The radio listener switches by these tags, so they must match TAB1 and TAB2.
		tabHost.addTab(tabHost.newTabSpec(TAB1).setIndicator(TAB1)
				.setContent(new Intent(this, SetPersonalActivity.class)));
		tabHost.addTab(tabHost.newTabSpec(TAB2).setIndicator(TAB2)
				.setContent(new Intent(this, SetShareActivity.class)));

		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.radio_personal_setting:
					tabHost.setCurrentTabByTag(TAB1);
					// Grays both buttons first so only the newly chosen one ends up white.
					setRadioTextColor();
					rb1.setTextColor(getResources().getColor(R.color.white));

					break;

				case R.id.radio_share_setting:
					tabHost.setCurrentTabByTag(TAB2);
					setRadioTextColor();
					rb2.setTextColor(getResources().getColor(R.color.white));
					break;
				}
			}
		});
	}

	/**
	 * Resets both buttons to gray; callers then whiten the selected one.
	 */
	public void setRadioTextColor() {
		rb1.setTextColor(getResources().getColor(R.color.gray));
		rb2.setTextColor(getResources().getColor(R.color.gray));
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
