/*
 * ORMLite-stored item with title, content, picture URLs, answer, tip and a ding count, built from
 * a server JSON object. The server's "id" goes into fun_id, while id is the local generated key.
 * programId and pro_type are never read from JSON, so callers set them separately. Each key has
 * its own try block and most are type-checked first, so a wrong type leaves that field at null or
 * 0 without stopping the others.
 */
package com.elridex.ohbaba.model;

import com.j256.ormlite.field.DatabaseField;

import org.json.JSONException;
import org.json.JSONObject;

public class Fun {
	// 标题 1
	@DatabaseField
	private String title;

	// 内容 1
	@DatabaseField
	private String content;

	// 图片 1
	@DatabaseField
	private String pic;

	// 答案1
	@DatabaseField
	private String answer;

	// 小图片
	@DatabaseField
	private String small;

	// fun 提示
	@DatabaseField
	private String tip;

	/**
	 * Local primary key generated by the database, separate from the server id held in fun_id.
	 */
	@DatabaseField(generatedId = true)
	private int id;
	
	/**
	 * Not set by the JSON constructor.
	 */
	@DatabaseField
	private int programId;

	@DatabaseField
	private long fun_id;

	// ui 显示类型
	@DatabaseField
	private int ui_type;

	@DatabaseField
	private int pro_type;

	@DatabaseField
	private int ding;

	public Fun() {

	}

	public Fun(JSONObject json) {

		try {
			// The instanceof String check skips JSONObject.NULL and numbers, leaving the field
			// null.
			if (json.has("title") && json.get("title") instanceof String) {
				this.setTitle(json.getString("title"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			// Only an Integer is accepted, so "2" as a string leaves ui_type at 0.
			if (json.has("ui_type") && json.get("ui_type") instanceof Integer) {
				this.setUi_type(json.getInt("ui_type"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			if (json.has("content") && json.get("content") instanceof String) {
				this.setContent(json.getString("content"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			if (json.has("answer") && json.get("answer") instanceof String) {
				this.setAnswer(json.getString("answer"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			// No type check here: getInt also converts a numeric string like "5", and anything
			// else throws, is caught and leaves ding at 0.
			if (json.has("ding")) {
				this.setDing(json.getInt("ding"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			if (json.has("pic") && json.get("pic") instanceof String) {
				this.setPic(json.getString("pic"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			if (json.has("small") && json.get("small") instanceof String) {
				this.setSmall(json.getString("small"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			if (json.has("id")) {
				this.setFun_id(json.getLong("id"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			// tip is read without a type check, unlike the other string fields.
			if (json.has("tip")) {
				this.setTip(json.getString("tip"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public int getDing() {
		return ding;
	}

	public void setDing(int ding) {
		this.ding = ding;
	}

	public int getUi_type() {
		return ui_type;
	}

	public void setUi_type(int ui_type) {
		this.ui_type = ui_type;
	}

	public int getProgramId() {
		return programId;
	}

	public void setProgramId(int programId) {
		this.programId = programId;
	}

	public int getPro_type() {
		return pro_type;
	}

	public void setPro_type(int pro_type) {
		this.pro_type = pro_type;
	}

	public long getFun_id() {
		return fun_id;
	}

	public void setFun_id(long fun_id) {
		this.fun_id = fun_id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public String getSmall() {
		return small;
	}

	public void setSmall(String small) {
		this.small = small;
	}

	public String getTip() {
		return tip;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

}
