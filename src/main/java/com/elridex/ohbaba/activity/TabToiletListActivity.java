/*
 * Builds a four-tab screen whose tabs host child activities and are switched from a radio group
 * rather than from the tab host's own indicators. onCreate looks up the four radio buttons, marks
 * the first as checked and white, then registers one tab per tag with the activity each tag opens.
 * The listener maps each radio id to a tab tag, grays all four buttons and then whitens only the
 * chosen one. Selecting the fourth tab also logs an analytics event, and onResume and onPause
 * report the session to the same analytics agent.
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

public class TabToiletListActivity extends TabActivity {
  /**
   * These tags name the tabs and also serve as indicator text; the radio listener switches tabs by
   * these same strings.
   */
  public static final String TAB1 = "toilet_beside";
  public static final String TAB2 = "toilet_map";
  public static final String TAB3 = "toilet_report";
  public static final String TAB4 = "toilet_td";
  
  RadioGroup group;
  RadioButton rb1 = null;
  RadioButton rb2;
  RadioButton rb3;
  RadioButton rb4;
  
  TabHost tabHost;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.tabhost);
    group = (RadioGroup) this.findViewById(R.id.main_radio);
    rb1 = (RadioButton) this.findViewById(R.id.radio_btn_beside);
    rb2 = (RadioButton) this.findViewById(R.id.radio_btn_map);
    rb3 = (RadioButton) this.findViewById(R.id.radio_btn_report);
    rb4 = (RadioButton) this.findViewById(R.id.radio_btn_td);

    // This check runs before the listener is set, so no callback fires for it; that is why the
    // first button is made white by hand on the next line.
    group.check(R.id.radio_btn_beside);
	rb1.setTextColor(getResources().getColor(R.color.white));
    tabHost = getTabHost();
    
    // The local activity manager is needed because each tab's content is an Intent that starts a
    // child activity.
    tabHost.setup(getLocalActivityManager());
    
    tabHost.addTab(tabHost.newTabSpec(TAB1).setIndicator(TAB1).setContent(
        new Intent(this, ToiletListActivity.class)));
    tabHost.addTab(tabHost.newTabSpec(TAB2).setIndicator(TAB2).setContent(
        new Intent(this, BaiduMapActivity.class)));
    tabHost.addTab(tabHost.newTabSpec(TAB3).setIndicator(TAB3).setContent(
        new Intent(this, NewToiletActivity.class)));
    tabHost.addTab(tabHost.newTabSpec(TAB4).setIndicator(TAB4).setContent(
        new Intent(this, CommonSquatActivity.class)));
    
    group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
          case R.id.radio_btn_beside:
            tabHost.setCurrentTabByTag(TAB1);
            // Order matters: everything is grayed first and the chosen button is whitened after,
            // otherwise the selected button would end up gray.
            setRadioTextColor();
            rb1.setTextColor(getResources().getColor(R.color.white));
            break;
          case R.id.radio_btn_map:
    	    tabHost.setCurrentTabByTag(TAB2);
    	    setRadioTextColor();
    	    rb2.setTextColor(getResources().getColor(R.color.white));
    	    break;
          case R.id.radio_btn_report:
            tabHost.setCurrentTabByTag(TAB3);
            setRadioTextColor();
            rb3.setTextColor(getResources().getColor(R.color.white));
            break;
          case R.id.radio_btn_td:
            MobclickAgent.onEvent(TabToiletListActivity.this, "common_squat");
            tabHost.setCurrentTabByTag(TAB4);
            setRadioTextColor();
            rb4.setTextColor(getResources().getColor(R.color.white));
            break;
        }
      } 
  	});	
  }
  
  /**
   * Resets all four buttons to gray; every listener branch calls it and then whitens the one it
   * selected.
   */
  public void setRadioTextColor()
  {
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
