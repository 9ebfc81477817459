/*
 * Maps each toilet category to a fixed integer code and an icon name, and resolves codes back to
 * categories through a map filled once by the static initializer when the enum loads.
 * getDrawableByName turns a name, such as an icon string, into a Drawable by looking it up among
 * the app package's drawable resources.
 */
package com.elridex.ohbaba.model;

import android.graphics.drawable.Drawable;

import com.elridex.ohbaba.Ohbabad;

import java.util.HashMap;
import java.util.Map;

public enum ToiletTypeWithIcon {
	PUBLIC(0, "wc"), 
	MALL(1,"shop"), 
	HOTEL(2,"hotel"), 
	OFFICE(3,"building"), 
	KFC(4,"kfc"), 
	MCD(5,"mc"), 
	OTHER(6, "other"), 
	METRO(7,"metro"), 
	GAS_STATION(8, "gastation"),
	/**
	 * Shares the "other" icon with OTHER, so two codes resolve to the same drawable name.
	 */
	TUYUAN(9, "other"),
	HOSPITAL(10, "hospital"),
	SCHOOL(11, "school"),
	RESTAURANT(12, "restaurant");
	
	// Reverse-lookup map for getting a type from its integer code
	private static final Map<Integer, ToiletTypeWithIcon> integerToEnum = new HashMap<Integer, ToiletTypeWithIcon>();

	static {
		ToiletTypeWithIcon[] icons = ToiletTypeWithIcon.values();
		for (ToiletTypeWithIcon tp : icons) {
			integerToEnum.put(tp.toInteger(), tp);
		}
	}

	private final int code;
	private final String icon;

	private ToiletTypeWithIcon(int code, String icon) {
		this.code = code;
		this.icon = icon;
	}
	
	/**
	 * Returns null for a null symbol or any code outside 0–12.
	 */
	public static ToiletTypeWithIcon fromInteger(Integer symbol) {
		return integerToEnum.get(symbol);
	}

	public int toInteger() {
		return code;
	}
	
	public String toIcon(){
		return icon;
	}
	
	/**
	 * Counts map entries, 13 here since every code is distinct, although it is called on an
	 * instance.
	 */
	public int getSize(){
		return integerToEnum.size();
	}
	
	public static Drawable getDrawableByName(String drawableName) {
	    int resID = Ohbabad.ohbabaApp.getResources().getIdentifier(drawableName ,
	                      "drawable", "com.elridex.ohbaba");
	    Drawable image = Ohbabad.ohbabaApp.getResources().getDrawable(resID );
	    return image;
	}
	
	@Override
	public String toString(){
		// Yields the code rather than the constant name, so HOTEL prints as "2".
		return String.valueOf(this.toInteger());
	}
	
}
