/*
 * Recommendation entry parsed from a JSON object into name, URL, icon URL, click count, vender and
 * description fields, exposed through getters and setters.
 */
package com.elridex.ohbaba.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreRecommend {

	// 广告名称
	private String adName;

	// 广告地址
	private String adUrl;

	// 广告图标URL
	private String adIconUrl;	

	// 广告点击量
	private int adClicks;	
		
	// 广告所属厂商
	private String adVender;	

	// 广告描述
	private String adDescription;

	
	/**
	 * All keys share one try block in this order, so the first JSONException stops parsing. If
	 * "clicks" is not numeric, name, url and icon are already set but vender and description stay
	 * null.
	 */
	public MoreRecommend(JSONObject jsonObj) {
		try {
			if (jsonObj.has("name")) {
				this.setAdName(jsonObj.getString("name"));
			}
			
			if (jsonObj.has("url")) {
				this.setAdUrl(jsonObj.getString("url"));
			}
			
			if (jsonObj.has("icon")) {
				this.setAdIconUrl(jsonObj.getString("icon"));
			}
			
			if (jsonObj.has("clicks")) {
				this.setAdClicks(jsonObj.getInt("clicks"));
			}
			
			if (jsonObj.has("vender")) {
				this.setAdVender(jsonObj.getString("vender"));
			}
			
			if (jsonObj.has("description")) {
				this.setAdDescription(jsonObj.getString("description"));
			}
			
		} catch (JSONException e) {
			// The failure is only logged at verbose level; the object is still created, partly
			// filled.
			Log.v("json-exception", e.getMessage());
		}
	}
	
	
	public String getAdName() {
		return adName;
	}

	public void setAdName(String adName) {
		this.adName = adName;
	}

	public String getAdUrl() {
		return adUrl;
	}

	public void setAdUrl(String adUrl) {
		this.adUrl = adUrl;
	}

	public String getAdIconUrl() {
		return adIconUrl;
	}

	public void setAdIconUrl(String adIconUrl) {
		this.adIconUrl = adIconUrl;
	}

	public int getAdClicks() {
		return adClicks;
	}

	public void setAdClicks(int adClicks) {
		this.adClicks = adClicks;
	}

	public String getAdVender() {
		return adVender;
	}

	public void setAdVender(String adVender) {
		this.adVender = adVender;
	}

	public String getAdDescription() {
		return adDescription;
	}

	public void setAdDescription(String adDescription) {
		this.adDescription = adDescription;
	}

}
