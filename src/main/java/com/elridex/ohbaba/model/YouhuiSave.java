/*
 * Stores a saved copy of a coupon in its own ORMLite table, built from a Youhui. It carries every
 * Youhui column except small, and its own id is generated on insert.
 */
package com.elridex.ohbaba.model;

import com.j256.ormlite.field.DatabaseField;

public class YouhuiSave {
	@DatabaseField (generatedId = true)
	private int id;
	
	@DatabaseField
	private int effect;	
	@DatabaseField
	private String price;
	@DatabaseField
	private String title;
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
	
	/**
	 * ORMLite uses this no-argument constructor when it loads saved rows.
	 */
	public YouhuiSave() {
	}
	
	/**
	 * Copies field by field, so the new row starts with id 0 until the database assigns one. mId
	 * keeps the server identifier, which links a saved row back to its coupon. Passing null throws
	 * NullPointerException at the first getter.
	 */
	public YouhuiSave(Youhui yh){
		setPrice(yh.getPrice());
		setTitle(yh.getTitle());
		setmId(yh.getmId());
		setEffect_time(yh.getEffect_time());
		setEffect_begin(yh.getEffect_begin());
		setContent(yh.getContent());
		setPic(yh.getPic());
		setCoupon_type(yh.getCoupon_type());
		setEffect(yh.getEffect());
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
	/**
	 * Returns the server identifier copied from Youhui, not this table's generated key.
	 */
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

	public int getEffect() {
		return effect;
	}

	public void setEffect(int effect) {
		this.effect = effect;
	}
	
}
