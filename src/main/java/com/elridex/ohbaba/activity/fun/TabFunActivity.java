/*
 * Hosts three child screens in a TabHost: FunMainActivity, FunMagicActivity and FunGameActivity.
 * Three image buttons select the tabs. Each click logs an analytics event and swaps the button
 * backgrounds so that only the chosen one shows its "_click" drawable. switchActivity then changes
 * the tab with a slide animation whose direction depends on whether the new index is below or
 * above the current one.
 */
package com.elridex.ohbaba.activity.fun;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TabHost;

import com.elridex.ohbaba.R;
import com.mobclick.android.MobclickAgent;

public class TabFunActivity extends TabActivity implements View.OnClickListener {
	
	/**
	 * These tags double as the indicator labels given to each tab.
	 */
	public static final String TAB1 = "iv_smile";
	public static final String TAB2 = "iv_magic";
	public static final String TAB3 = "iv_game";
	
	ImageView iv1, iv2, iv3;
	TabHost tabHost;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_fun);
		
		tabHost = getTabHost();
		
		iv1 = (ImageView) findViewById(R.id.btn_smile);
		iv2 = (ImageView) findViewById(R.id.btn_magic);
		iv3 = (ImageView) findViewById(R.id.btn_game);
		
		iv1.setOnClickListener(this);
		iv2.setOnClickListener(this);
		iv3.setOnClickListener(this);
		
		tabHost.addTab(tabHost.newTabSpec(TAB1).setIndicator(TAB1)
				.setContent(new Intent(this, FunMainActivity.class)));
		tabHost.addTab(tabHost.newTabSpec(TAB2).setIndicator(TAB2)
				.setContent(new Intent(this, FunMagicActivity.class)));
		tabHost.addTab(tabHost.newTabSpec(TAB3).setIndicator(TAB3)
				.setContent(new Intent(this, FunGameActivity.class)));
		
		// The first tab is the TabHost's default current tab, so its button starts highlighted to
		// match.
		iv1.setBackgroundResource(R.drawable.fun_smile_click);
	}
	
	@Override
	public void onClick(View v) {

		// Stays -1 only for an id outside the three registered buttons.
		int idex = -1;
		
		switch (v.getId()) {
			case R.id.btn_smile:
				MobclickAgent.onEvent(this, "fun_main");
				
				idex = 0;
				iv1.setBackgroundResource(R.drawable.fun_smile_click);
				iv2.setBackgroundResource(R.drawable.fun_liqi);
				iv3.setBackgroundResource(R.drawable.fun_game);
				break;
			case R.id.btn_magic:
				MobclickAgent.onEvent(this, "fun_magic");
				
				idex = 1;
				iv1.setBackgroundResource(R.drawable.fun_smile);
				iv2.setBackgroundResource(R.drawable.fun_liqi_click);
				iv3.setBackgroundResource(R.drawable.fun_game);
				break;
			case R.id.btn_game:
				MobclickAgent.onEvent(this, "fun_game");
				
				idex = 2;
				iv1.setBackgroundResource(R.drawable.fun_smile);
				iv2.setBackgroundResource(R.drawable.fun_liqi);
				iv3.setBackgroundResource(R.drawable.fun_game_click);
				break;
			default:
				break;
		}
		
		switchActivity(idex);
	}
	
	// 滚动切换
	public void switchActivity(int idex) {

		// Example: going from tab 0 to tab 2 gives 2 > 0, so the old view pushes out left and the
		// new one pushes in left. Choosing the current tab matches neither branch and plays no
		// animation.
		int n = tabHost.getCurrentTab();
		
		if (idex < n)
			tabHost.getCurrentView().startAnimation(
					AnimationUtils.loadAnimation(this, R.anim.push_right_out));
		else if (idex > n)
			tabHost.getCurrentView().startAnimation(
					AnimationUtils.loadAnimation(this, R.anim.push_left_out));
		
		// This call sits between the two animation steps, so getCurrentView returns the old view
		// above and the new view below.
		tabHost.setCurrentTab(idex);
		
		if (idex < n)
			tabHost.getCurrentView().startAnimation(
					AnimationUtils.loadAnimation(this, R.anim.push_right_in));
		else if (idex > n)
			tabHost.getCurrentView().startAnimation(
					AnimationUtils.loadAnimation(this, R.anim.push_left_in));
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
