package com.elridex.ohbaba.util;

import com.elridex.ohbaba.model.SubToilet;

import java.util.Comparator;

/**
 * Orders SubToilet objects by the floor number parsed from their description.
 */
public class ComparatorFloors implements Comparator<Object> {

	public int compare(Object obj1, Object obj2) {
		SubToilet mt1 = (SubToilet)obj1;
		SubToilet mt2 = (SubToilet)obj2;
	    String description1 = mt1.getDescription();
	    String description2 = mt2.getDescription();
		// Floors parsed as equal compare as 0, so their relative order comes from the sort itself.
		return handleString(description1)>handleString(description2) ? 1:(handleString(description1)<handleString(description2) ? -1 : 0);		
	}
	
	/**
	 * Reads the text between the last "层" and the last "(" before it. With no "层" the result is 0.
	 * A "地下" floor uses only the numeral after "下", so basement floors sort the same as the
	 * above-ground floor with that number.
	 */
	public int handleString(String description){
		int number;
		int start=description.lastIndexOf("(", description.lastIndexOf("层"));
		int end=description.lastIndexOf("层");
		if(end==-1){
			number = 0;
		}else{
			// With "层" present but no "(" before it, start is -1 and the substring begins at index 0.
			String floorText=description.substring(start+1, end);
			if(floorText.contains("地下")){
				int l=floorText.lastIndexOf("下");
				String basementFloorText=floorText.substring(l+1);
				number=getNumber(basementFloorText);
			}else{	
				number=getNumber(floorText);
			}
		}
		return number;
	}
	
	/**
	 * Maps Chinese numerals one to twenty to 1..20; anything else gives 100, which sorts
	 * unrecognised floors last.
	 */
	public int getNumber(String numeral){
		if(numeral.equals("一")){
			return 1;
		}else if(numeral.equals("二")){
			return 2;
		}else if(numeral.equals("三")){
			return 3;
		}else if(numeral.equals("四")){
			return 4;
		}else if(numeral.equals("五")){
			return 5;
		}else if(numeral.equals("六")){
			return 6;
		}else if(numeral.equals("七")){
			return 7;
		}else if(numeral.equals("八")){
			return 8;
		}else if(numeral.equals("九")){
			return 9;
		}else if(numeral.equals("十")){
			return 10;
		}else if(numeral.equals("十一")){
			return 11;
		}else if(numeral.equals("十二")){
			return 12;
		}else if(numeral.equals("十三")){
			return 13;
		}else if(numeral.equals("十四")){
			return 14;
		}else if(numeral.equals("十五")){
			return 15;
		}else if(numeral.equals("十六")){
			return 16;
		}else if(numeral.equals("十七")){
			return 17;
		}else if(numeral.equals("十八")){
			return 18;
		}else if(numeral.equals("十九")){
			return 19;
		}else if(numeral.equals("二十")){
			return 20;
		}else{
			return 100;
		}		
	}

}
