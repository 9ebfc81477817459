/*
 * Holds one coupon as an ORMLite row, filled either by the database or from a server JSON object.
 * The JSON constructor copies each key only when it is present and its value has the expected Java
 * type. Each key sits in its own try block, so a bad value skips just that field and the rest
 * still load. Fields left unset keep Java defaults: null strings and 0 ints.
 */
package com.elridex.ohbaba.model;

import com.j256.ormlite.field.DatabaseField;

import org.json.JSONObject;

public class Youhui {
	/**
	 * Assigned by ORMLite on insert and never set from JSON; the server's own identifier goes to
	 * mId instead.
	 */
	@DatabaseField (generatedId = true)
	private int id;
	
	@DatabaseField
	private int effect;	
	@DatabaseField
	private String price;
	@DatabaseField
	private String title;
	/**
	 * Receives the JSON key "id", which keeps it apart from the generated primary key above.
	 */
	@DatabaseField
	private int mId;
	@DatabaseField
	private String effect_time;
	@DatabaseField
	private String content;
	@DatabaseField
	private String effect_begin;
	@DatabaseField
	private String pic;
	@DatabaseField
	private int coupon_type;
	@DatabaseField
	private String small;
	
	/**
	 * ORMLite needs a no-argument constructor to build rows it reads back from the table.
	 */
	public Youhui() {
	}
	
	public Youhui(JSONObject object){
		try {
			// The instanceof check skips values of another type instead of coercing them, so a
			// numeric "small" leaves the field null.
			if(object.has("small")){
				if(object.get("small") instanceof String){
					setSmall(object.getString("small"));
				}
			}
		} catch (Exception e) {e.printStackTrace();}
		
		try {
			if(object.has("price")){
				if(object.get("price") instanceof String){
					setPrice(object.getString("price"));
				}
			}
		} catch (Exception e) {e.printStackTrace();}
		
		try {
			if(object.has("title")){
				if(object.get("title") instanceof String){
					setTitle(object.getString("title"));
				}
			}
		} catch (Exception e) {e.printStackTrace();}
		try {
			if(object.has("effect_time")){
				if(object.get("effect_time") instanceof String){
					setEffect_time(object.getString("effect_time"));
				}
			}
		} catch (Exception e) {e.printStackTrace();}
		try {
			if(object.has("effect_begin")){
				if(object.get("effect_begin") instanceof String){
					setEffect_begin(object.getString("effect_begin"));
				}
			}
		} catch (Exception e) {e.printStackTrace();}
		try {
			if(object.has("content")){
				if(object.get("content") instanceof String){
					setContent(object.getString("content"));
				}
			}
		} catch (Exception e) {e.printStackTrace();}
		try {
			if(object.has("pic")){
				if(object.get("pic") instanceof String){
					setPic(object.getString("pic"));
				}
			}
		} catch (Exception e) {e.printStackTrace();}
		// org.json stores whole numbers that fit in an int as Integer, so 3 is accepted, but 3.0,
		// "3" or a value too large for an int is skipped and coupon_type stays 0.
		try {
			if(object.has("coupon_type")){
				if(object.get("coupon_type") instanceof Integer){
					setCoupon_type(object.getInt("coupon_type"));
				}
			}
		} catch (Exception e) {e.printStackTrace();}
		try {
			if(object.has("effect")){
				if(object.get("effect") instanceof Integer){
					setEffect(object.getInt("effect"));
				}
			}
		} catch (Exception e) {e.printStackTrace();}
		// Copies the server id into mId, not into the generated id column.
		try {
			if(object.has("id")){
				if(object.get("id") instanceof Integer){
					setmId(object.getInt("id"));
				}
			}
		} catch (Exception e) {e.printStackTrace();}
		
	}
	
	public int getEffect() {
		return effect;
	}
	public void setEffect(int effect) {
		this.effect = effect;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public int getmId() {
		return mId;
	}
	public void setmId(int mId) {
		this.mId = mId;
	}
	public String getEffect_time() {
		return effect_time;
	}
	public void setEffect_time(String effectTime) {
		this.effect_time = effectTime;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getEffect_begin() {
		return effect_begin;
	}
	public void setEffect_begin(String effectBegin) {
		this.effect_begin = effectBegin;
	}

	public String getPic() {
		return pic;
	}
	public void setPic(String pic) {
		this.pic = pic;
	}
	public int getCoupon_type() {
		return coupon_type;
	}
	public void setCoupon_type(int couponType) {
		this.coupon_type = couponType;
	}

	public String getSmall() {
		return small;
	}

	public void setSmall(String small) {
		this.small = small;
	}
	
}
