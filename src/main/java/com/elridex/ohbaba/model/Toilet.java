/*
 * Stores one toilet as a row for ORMLite and builds it from a JSON object. The JSON constructor
 * first sets mType and mId from its arguments. It then reads each known key in its own try,
 * assigning a field only when the value has the expected Java type, so absent, null or mistyped
 * values keep the field's default. The type column is kept as an int but exposed as a
 * ToiletTypeWithIcon, and setType passes every value through that type on the way in. Instances
 * are also filled through the setters, as SubToilet does with its head fields.
 */
package com.elridex.ohbaba.model;

import com.j256.ormlite.field.DatabaseField;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Toilet Information Model.
 */
public class Toilet {
	/**
	 * Primary key taken from the JSON "id" rather than generated. A Toilet without one is stored
	 * under 0.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private String name;
	@DatabaseField
	private double lat;
	@DatabaseField
	private double lon;
	@DatabaseField
	private double distance;
	@DatabaseField
	private String nick;
	@DatabaseField
	private int type;
	@DatabaseField
	private int rating;
	@DatabaseField
	private String declareText;
	@DatabaseField
	private boolean hasPaper;
	@DatabaseField
	private boolean isAudited;
	@DatabaseField
	private String description;
	@DatabaseField
	private boolean isPhysicallyHandicapped;
	@DatabaseField
	private int maleCubicleNumber;
	@DatabaseField
	private int femaleCubicleNumber;
	@DatabaseField
	private String pic;
	/**
	 * Defaults to 1 when "ml" is absent or not an Integer. SubToilet treats 1 as the case in which
	 * it replaces the coordinates.
	 */
	@DatabaseField
	private int isMainLand=1;
	@DatabaseField
	private String city;
	/**
	 * Taken from the constructor argument, not from JSON. SubToilet sets it to 1.
	 */
	@DatabaseField
	private int mType;
	/**
	 * Taken from the constructor argument, not from JSON.
	 */
	@DatabaseField
	private int mId;
	@DatabaseField
	private int crowed;
	@DatabaseField
	private int sanitation;
	@DatabaseField
	private int fly;
	@DatabaseField
	private int fee;
	@DatabaseField
	private String time;
	@DatabaseField
	private int rating_times;
	@DatabaseField
	private int comments_count;
	
	public Toilet() {

	}

	/**
	 * Setting mType and mId before the try blocks means they hold even if every key fails to
	 * parse.
	 */
	public Toilet(JSONObject jsob,int type,int mId) {
		this.setmType(type);
		this.setmId(mId);
		try {
			// No type check here, so getLong's own conversion decides. A value it cannot convert
			// is reported, and id stays 0.
			if(jsob.has("id")){
				this.setId(jsob.getLong("id"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// Whole-number coordinates such as 30 parse as Integer, so any number is taken. The same
			// holds for "d".
			if(jsob.has("lat") && jsob.get("lat") instanceof Number){
				this.setLat(jsob.getDouble("lat"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if(jsob.has("lon") && jsob.get("lon") instanceof Number){
				this.setLon(jsob.getDouble("lon"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if(jsob.has("name") && jsob.get("name") instanceof String){
				this.setName((jsob.getString("name")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// org.json yields an Integer only for whole numbers in int range, so a rating of 4.5
			// (a Double) is skipped and stays 0. The same rule applies to every Integer check
			// below.
			if(jsob.has("rating") && jsob.get("rating") instanceof Integer){
				this.setRating(jsob.getInt("rating"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if(jsob.has("adv_text") && jsob.get("adv_text") instanceof String){
				this.setDeclareText((jsob.getString("adv_text")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// A boolean is taken only as JSON true or false. A 1 or the string "true" leaves
			// hasPaper false.
			if(jsob.has("paper") && jsob.get("paper") instanceof Boolean){
				this.setHasPaper(jsob.getBoolean("paper"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if(jsob.has("audited") && jsob.get("audited") instanceof Boolean){
				this.setAudited(jsob.getBoolean("audited"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// The JSON key "d" goes into distance.
			if(jsob.has("d") && jsob.get("d") instanceof Number){
				this.setDistance(jsob.getDouble("d"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// Stored through setType, so the saved value may differ from the JSON number.
			if(jsob.has("toilet_type") && jsob.get("toilet_type") instanceof Integer){
				this.setType(jsob.getInt("toilet_type"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if(jsob.has("description") && jsob.get("description") instanceof String){
				this.setDescription(jsob.getString("description"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if(jsob.has("physically_handicapped") && jsob.get("physically_handicapped") instanceof Boolean){
				this.setIsPhysicallyHandicapped(jsob.getBoolean("physically_handicapped"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if(jsob.has("male_cubicle_number") && jsob.get("male_cubicle_number") instanceof Integer){
				this.setMaleCubicleNumber(jsob.getInt("male_cubicle_number"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if(jsob.has("female_cubicle_number") && jsob.get("female_cubicle_number") instanceof Integer){
				this.setFemaleCubicleNumber(jsob.getInt("female_cubicle_number"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if(jsob.has("pic") && jsob.get("pic") instanceof String){
				this.setPic(jsob.getString("pic"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if(jsob.has("city") && jsob.get("city") instanceof String){
				this.setCity(jsob.getString("city"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// An absent or non-Integer "ml" keeps the default of 1 rather than 0.
			if(jsob.has("ml") && jsob.get("ml") instanceof Integer){
				this.setIsMainLand(jsob.getInt("ml"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if(jsob.has("crowded") && jsob.get("crowded") instanceof Integer){
				// The JSON key "crowded" fills crowed, and "health" below fills sanitation.
				this.setCrowed(jsob.getInt("crowded"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if(jsob.has("fee") && jsob.get("fee") instanceof Integer){
				this.setFee(jsob.getInt("fee"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if(jsob.has("health") && jsob.get("health") instanceof Integer){
				this.setSanitation(jsob.getInt("health"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if(jsob.has("time") && jsob.get("time") instanceof String){
				this.setTime(jsob.getString("time"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if(jsob.has("nick") && jsob.get("nick") instanceof String){
				this.setNick(jsob.getString("nick"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if(jsob.has("rating_times") && jsob.get("rating_times") instanceof Integer){
				this.setRating_times(jsob.getInt("rating_times"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// nick, comments_count and the other keys beyond the head fields are read only here.
			// Toilets built by SubToilet get only name, coordinates, distance, type, ml and id.
			if(jsob.has("comments_count") && jsob.get("comments_count") instanceof Integer){
				this.setComments_count(jsob.getInt("comments_count"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if(jsob.has("fly") && jsob.get("fly") instanceof Integer){
				this.setFly(jsob.getInt("fly"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getmId() {
		return mId;
	}

	public void setmId(int mId) {
		this.mId = mId;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getmType() {
		return mType;
	}

	public void setmType(int mType) {
		this.mType = mType;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public String getDeclareText() {
		return declareText;
	}

	public void setDeclareText(String declareText) {
		this.declareText = declareText;
	}

	public boolean getHasPaper() {
		return hasPaper;
	}

	public void setHasPaper(boolean hasPaper) {
		this.hasPaper = hasPaper;
	}

	public boolean isAudited() {
		return isAudited;
	}

	public void setAudited(boolean isAudited) {
		this.isAudited = isAudited;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	/**
	 * Builds the enum from the stored int on each call. The int itself is never returned.
	 */
	public ToiletTypeWithIcon getType() {
		return ToiletTypeWithIcon.fromInteger(type);
	}

	/**
	 * Round trip through ToiletTypeWithIcon: the input goes through fromInteger, and the toInteger
	 * result of that enum value is what gets stored.
	 */
	public void setType(int type) {
		this.type = ToiletTypeWithIcon.fromInteger(type).toInteger();
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean getIsPhysicallyHandicapped() {
		return isPhysicallyHandicapped;
	}

	public void setIsPhysicallyHandicapped(boolean isPhysicallyHandicapped) {
		this.isPhysicallyHandicapped = isPhysicallyHandicapped;
	}

	public int getMaleCubicleNumber() {
		return maleCubicleNumber;
	}

	public void setMaleCubicleNumber(int maleCubicleNumber) {
		this.maleCubicleNumber = maleCubicleNumber;
	}

	public int getFemaleCubicleNumber() {
		return femaleCubicleNumber;
	}

	public void setFemaleCubicleNumber(int femaleCubicleNumber) {
		this.femaleCubicleNumber = femaleCubicleNumber;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}
	
	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public int getIsMainLand() {
		return isMainLand;
	}

	/**
	 * Any int is accepted. Only the value 1 triggers SubToilet's coordinate replacement.
	 */
	public void setIsMainLand(int isMainLand) {
		this.isMainLand = isMainLand;
	}

	public int getSanitation() {
		return sanitation;
	}

	public void setSanitation(int sanitation) {
		this.sanitation = sanitation;
	}

	public int getCrowed() {
		return crowed;
	}

	public void setCrowed(int crowed) {
		this.crowed = crowed;
	}

	public int getFee() {
		return fee;
	}

	public void setFee(int fee) {
		this.fee = fee;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public int getRating_times() {
		return rating_times;
	}

	public void setRating_times(int rating_times) {
		this.rating_times = rating_times;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getComments_count() {
		return comments_count;
	}

	public void setComments_count(int comments_count) {
		this.comments_count = comments_count;
	}

	public int getFly() {
		return fly;
	}

	public void setFly(int fly) {
		this.fly = fly;
	}

}
