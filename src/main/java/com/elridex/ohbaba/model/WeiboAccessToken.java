package com.elridex.ohbaba.model;

import com.j256.ormlite.field.DatabaseField;

/**
 * One linked account stored through ORMLite; type is "sina", "qq" or "renren" and is queried by
 * that column name.
 */
public class WeiboAccessToken {
	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField
	private String type;

	@DatabaseField
	private String accessToken;

	// renren存的是应用的secret
	@DatabaseField
	private String accessSecret;

	// 以下仅人人
	@DatabaseField
	private String session_key;

	@DatabaseField
	private String session_secret;

	@DatabaseField
	private long expires_in;

	@DatabaseField
	private String refresh_token;

	@DatabaseField
	private long saveTime;

	public WeiboAccessToken() {
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAccessSecret() {
		return accessSecret;
	}

	public void setAccessSecret(String accessSecret) {
		this.accessSecret = accessSecret;
	}

	public String getSession_key() {
		return session_key;
	}

	public void setSession_key(String session_key) {
		this.session_key = session_key;
	}

	public void setSession_secret(String session_secret) {
		this.session_secret = session_secret;
	}

	public void setExpires_in(long expires_in) {
		this.expires_in = expires_in;
	}

	public void setRefresh_token(String refresh_token) {
		this.refresh_token = refresh_token;
	}

	public void setSaveTime(long saveTime) {
		this.saveTime = saveTime;
	}
}
