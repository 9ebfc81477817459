// Stand-in for the Baidu map SDK's MKGeocoderAddressComponent: the parts of an address (only the city is used).
package com.baidu.mapapi;

public class MKGeocoderAddressComponent {
	public String city;
}
