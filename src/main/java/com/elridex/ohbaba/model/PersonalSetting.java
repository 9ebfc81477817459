package com.elridex.ohbaba.model;

import com.j256.ormlite.field.DatabaseField;

/**
 * The user's profile stored through ORMLite (at most one row): avatar head and body numbers
 * (1-based), nickname and email.
 */
public class PersonalSetting {
	@DatabaseField(generatedId = true)
	private long id;

	// 头像的头 1..10
	@DatabaseField
	private int touId;

	// 头像的身 1..10
	@DatabaseField
	private int shenId;

	@DatabaseField
	private String name;

	@DatabaseField
	private String email;

	public PersonalSetting() {
	}

	public int getTouId() {
		return touId;
	}

	public void setTouId(int touId) {
		this.touId = touId;
	}

	public int getShenId() {
		return shenId;
	}

	public void setShenId(int shenId) {
		this.shenId = shenId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
