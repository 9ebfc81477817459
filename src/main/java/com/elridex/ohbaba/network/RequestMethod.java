/*
 * Chooses between the JSON POST and query-string GET paths of RESTWebServiceClient.
 */
package com.elridex.ohbaba.network;

public enum RequestMethod {
	POST, GET
}
