package com.elridex.ohbaba.model;

import com.j256.ormlite.field.DatabaseField;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Game row built from a server JSON object and stored through ORMLite. id is the local generated
 * key, and the server id goes to game_id.
 */
public class FunGames {
	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField
	private int game_id;

	@DatabaseField
	private String name;

	@DatabaseField
	private String icon;

	// 游戏页面
	@DatabaseField
	private String url;

	public FunGames() {
	}

	/**
	 * Each key is read in its own try; a key that is absent or has the wrong JSON type is skipped.
	 */
	public FunGames(JSONObject object) {
		try {
			if (object.has("id") && object.get("id") instanceof Integer) {
				this.setGame_id(object.getInt("id"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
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
	}

	public int getGame_id() {
		return game_id;
	}

	public void setGame_id(int game_id) {
		this.game_id = game_id;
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
}
