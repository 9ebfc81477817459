package com.elridex.ohbaba.model;

import com.j256.ormlite.field.DatabaseField;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tool app ("magic") row built from a server JSON object and stored through ORMLite; url is the
 * APK to download and android_package tells whether it is installed.
 */
public class FunMagic {
	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField
	private String name;

	@DatabaseField
	private String icon;

	// apk下载地址
	@DatabaseField
	private String url;

	@DatabaseField
	private String description;

	@DatabaseField
	private String android_package;

	public FunMagic() {
	}

	/**
	 * Each key is read in its own try; a key that is absent or has the wrong JSON type is skipped.
	 */
	public FunMagic(JSONObject object) {
		try {
			if (object.has("name") && object.get("name") instanceof String) {
				this.setName(object.getString("name"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if (object.has("icon") && object.get("icon") instanceof String) {
				this.setIcon(object.getString("icon"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if (object.has("url") && object.get("url") instanceof String) {
				this.setUrl(object.getString("url"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if (object.has("description") && object.get("description") instanceof String) {
				this.setDescription(object.getString("description"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if (object.has("android_package") && object.get("android_package") instanceof String) {
				this.setAndroid_package(object.getString("android_package"));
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

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAndroid_package() {
		return android_package;
	}

	public void setAndroid_package(String android_package) {
		this.android_package = android_package;
	}
}
