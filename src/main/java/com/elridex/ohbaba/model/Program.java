/*
 * Maps one JSON object onto a row type that ORMLite can store, where each column is a field marked
 * @DatabaseField. The JSON constructor reads each known key only when its value has the expected
 * Java type. Otherwise it leaves the field at its default, so a partial object still yields a
 * usable instance. The no-argument constructor leaves every field at its default, which is the
 * form ORMLite needs when reading rows back.
 */
package com.elridex.ohbaba.model;

import com.j256.ormlite.field.DatabaseField;

import org.json.JSONException;
import org.json.JSONObject;

public class Program {
	/**
	 * Local key filled in by the store on insert. It is separate from programId, which holds the
	 * JSON "id".
	 */
	@DatabaseField(generatedId = true)
	private int id;
	
	@DatabaseField
	private String name;
	
	@DatabaseField
	private int data_source_type;
	
	@DatabaseField
	private int pro_type;
	
	@DatabaseField
	private int programId;
	
	@DatabaseField
	private String icon;
	
	@DatabaseField
	private String data_source;
	
	@DatabaseField
	private String desc;
	
	@DatabaseField
	private String android_package;
	
	@DatabaseField
	private String main_activity;
	
	public Program(){
		
	}
	
	/**
	 * Each key is read in its own try, so a failure on one key leaves the rest unaffected. A JSON
	 * null is neither a String nor an Integer, so a null value leaves its field unset.
	 */
	public Program(JSONObject object){
		try {
			if(object.has("name") && object.get("name") instanceof String){
				this.setName(object.getString("name"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if(object.has("data_source_type") && object.get("data_source_type") instanceof Integer){
				this.setData_source_type(object.getInt("data_source_type"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if(object.has("pro_type") && object.get("pro_type") instanceof Integer){
				this.setPro_type(object.getInt("pro_type"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// org.json gives an Integer only for whole numbers in int range. An id such as
			// 3000000000 parses as a Long, fails this check, and programId stays 0.
			if(object.has("id") && object.get("id") instanceof Integer){
				this.setProgramId(object.getInt("id"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if(object.has("icon") && object.get("icon") instanceof String){
				this.setIcon(object.getString("icon"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if(object.has("data_source") && object.get("data_source") instanceof String){
				this.setData_source(object.getString("data_source"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// The JSON key is "description", but the value goes into desc.
			if(object.has("description") && object.get("description") instanceof String){
				this.setDesc(object.getString("description"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if(object.has("android_package") && object.get("android_package") instanceof String){
				this.setAndroid_package(object.getString("android_package"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if(object.has("main_activity") && object.get("main_activity") instanceof String){
				this.setMain_activity(object.getString("main_activity"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getData_source_type() {
		return data_source_type;
	}

	public void setData_source_type(int data_source_type) {
		this.data_source_type = data_source_type;
	}

	public int getPro_type() {
		return pro_type;
	}

	public void setPro_type(int pro_type) {
		this.pro_type = pro_type;
	}

	public int getProgramId() {
		return programId;
	}

	public void setProgramId(int programId) {
		this.programId = programId;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getData_source() {
		return data_source;
	}

	public void setData_source(String data_source) {
		this.data_source = data_source;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getAndroid_package() {
		return android_package;
	}

	public void setAndroid_package(String android_package) {
		this.android_package = android_package;
	}

	public String getMain_activity() {
		return main_activity;
	}

	public void setMain_activity(String main_activity) {
		this.main_activity = main_activity;
	}

}
