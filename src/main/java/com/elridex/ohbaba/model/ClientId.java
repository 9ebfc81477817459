package com.elridex.ohbaba.model;

import com.j256.ormlite.field.DatabaseField;

public class ClientId {
	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField
	private String uid;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

}
