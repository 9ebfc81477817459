/*
 * Groups result strings and numeric status codes as constants; interface fields are implicitly
 * public, static and final.
 */
package com.elridex.ohbaba.network;

public interface ErrorCode {
	static final String SUCCESS = "success";
	static final String FAIL = "fail";
	static final int OK = 200;
	static final int Bad_Request = 400;
	static final int Unauthorized = 401;
	static final int Forbidden = 403;
	static final int Not_Found = 404;
	static final int Invalid_Location = 499;
}
