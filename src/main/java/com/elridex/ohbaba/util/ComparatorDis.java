package com.elridex.ohbaba.util;

import com.elridex.ohbaba.model.Toilet;

import java.util.Comparator;

/**
 * Orders Toilet objects by ascending distance; non-Toilet arguments throw ClassCastException.
 */
public class ComparatorDis implements Comparator<Object> {

	public int compare(Object obj1, Object obj2) {
		Toilet mt1 = (Toilet)obj1;
		Toilet mt2 = (Toilet)obj2;
	    double temp1 = mt1.getDistance();
	    double temp2 = mt2.getDistance();
	    return temp1>temp2 ? 1:(temp1<temp2 ? -1 : 0);	   
	}

}
