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
	    String temp1 = mt1.getDescription();
	    String temp2 = mt2.getDescription();
		// Floors parsed as equal compare as 0, so their relative order comes from the sort itself.
		return handleString(temp1)>handleString(temp2) ? 1:(handleString(temp1)<handleString(temp2) ? -1 : 0);		
	}
	
	/**
	 * Reads the text between the last "层" and the last "(" before it. With no "层" the result is 0.
	 * A "地下" floor uses only the numeral after "下", so basement floors sort the same as the
	 * above-ground floor with that number.
	 */
	public int handleString(String temp){
		int number;
		int start=temp.lastIndexOf("(", temp.lastIndexOf("层"));
		int end=temp.lastIndexOf("层");
		if(end==-1){
			number = 0;
		}else{
			// With "层" present but no "(" before it, start is -1 and the substring begins at index 0.
			String tempS=temp.substring(start+1, end);
			if(tempS.contains("地下")){
				int l=tempS.lastIndexOf("下");
				String tempS1=tempS.substring(l+1);
				number=getNumber(tempS1);
			}else{	
				number=getNumber(tempS);
			}
		}
		return number;
	}
	
	/**
	 * Maps Chinese numerals one to twenty to 1..20; anything else gives 100, which sorts
	 * unrecognised floors last.
	 */
	public int getNumber(String temp){
		if(temp.equals("一")){
			return 1;
		}else if(temp.equals("二")){
			return 2;
		}else if(temp.equals("三")){
			return 3;
		}else if(temp.equals("四")){
			return 4;
		}else if(temp.equals("五")){
			return 5;
		}else if(temp.equals("六")){
			return 6;
		}else if(temp.equals("七")){
			return 7;
		}else if(temp.equals("八")){
			return 8;
		}else if(temp.equals("九")){
			return 9;
		}else if(temp.equals("十")){
			return 10;
		}else if(temp.equals("十一")){
			return 11;
		}else if(temp.equals("十二")){
			return 12;
		}else if(temp.equals("十三")){
			return 13;
		}else if(temp.equals("十四")){
			return 14;
		}else if(temp.equals("十五")){
			return 15;
		}else if(temp.equals("十六")){
			return 16;
		}else if(temp.equals("十七")){
			return 17;
		}else if(temp.equals("十八")){
			return 18;
		}else if(temp.equals("十九")){
			return 19;
		}else if(temp.equals("二十")){
			return 20;
		}else{
			return 100;
		}		
	}

}
