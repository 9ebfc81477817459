/*
 * Orders Toilet objects by ascending distance, nearest first; both arguments must be Toilet or the
 * cast throws ClassCastException.
 */
package com.elridex.ohbaba.util;

import com.elridex.ohbaba.model.Toilet;

import java.util.Comparator;

public class ComparatorDis implements Comparator<Object> {

	public int compare(Object obj1, Object obj2) {
		Toilet mt1 = (Toilet)obj1;
		Toilet mt2 = (Toilet)obj2;
	    double distance1 = mt1.getDistance();
	    double distance2 = mt2.getDistance();
	    return distance1>distance2 ? 1:(distance1<distance2 ? -1 : 0);	   
	}

}
