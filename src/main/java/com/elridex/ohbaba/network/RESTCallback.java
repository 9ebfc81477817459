/*
 * Single-method callback that receives a request's result as one String.
 */
package com.elridex.ohbaba.network;

public interface RESTCallback {
	void onFinished(String result);
}
