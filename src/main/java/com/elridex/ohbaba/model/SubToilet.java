/*
 * Holds one sub-entry row and turns a nested JSON object into stored rows. The four-argument
 * constructor reads the head fields into a new Toilet, may replace its coordinates through
 * OhbabaLocation, and stores it through the Toilet DAO. It then builds one SubToilet per element
 * of the "toilets" array and stores each through the SubToilet DAO. Every row written in one call
 * carries the same mId. The instance that constructor returns is not itself stored; only its mId
 * is set.
 */
package com.elridex.ohbaba.model;

import com.elridex.ohbaba.location.OhbabaLocation;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubToilet {
	/**
	 * Primary key taken from the JSON "id", not generated, so rows from different array elements
	 * need distinct ids. Without "id" it stays 0.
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
	@DatabaseField
	private String image_url;
	@DatabaseField
	private String city;
	@DatabaseField
	private int isMainLand;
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
	/**
	 * Set from the constructor's mid argument, the same value that is written to the Toilet row.
	 */
	@DatabaseField
	private int mId;
	
	public SubToilet(){}
	
	/**
	 * Fills the given Toilet, not this object, from the head of the JSON. All keys share one try,
	 * and "id" comes last, so an exception on it loses nothing already set. "id" has no type
	 * check, so getLong's own conversion decides whether it is read.
	 */
	private void parseHead(Toilet toilet,JSONObject jsob) {
		try {
			if(jsob.has("name") && jsob.get("name") instanceof String){
				toilet.setName(jsob.getString("name"));
			}
			// Coordinates given as whole numbers parse as Integer, so any number is taken.
			if(jsob.has("lon") && jsob.get("lon") instanceof Number){
				toilet.setLon(jsob.getDouble("lon"));
			}
			if(jsob.has("lat") && jsob.get("lat") instanceof Number){
				toilet.setLat(jsob.getDouble("lat"));
			}
			if(jsob.has("d") && jsob.get("d") instanceof Number){
				toilet.setDistance(jsob.getDouble("d"));
			}
			// Toilet.setType stores the value after a round trip through ToiletTypeWithIcon, so
			// the stored type can differ from the JSON number.
			if(jsob.has("toilet_type") && jsob.get("toilet_type") instanceof Integer){
				toilet.setType(jsob.getInt("toilet_type"));
			}
			if(jsob.has("ml") && jsob.get("ml") instanceof Integer){
				toilet.setIsMainLand(jsob.getInt("ml"));
			}
			if(jsob.has("id")){
				toilet.setId(jsob.getLong("id"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Copies one array element into this object's own fields. The first block
	 * shares one try, so an exception there skips the rest of that block. The later keys each have
	 * their own try.
	 */
	private void parseToilets(JSONObject jsob) {
		try {
			if(jsob.has("city") && jsob.get("city") instanceof String){
				setCity(jsob.getString("city"));
			}
			// rating must be an Integer. A decimal such as 4.5 parses as a Double and is skipped,
			// leaving 0.
			if(jsob.has("rating") && jsob.get("rating") instanceof Integer){
				setRating(jsob.getInt("rating"));
			}
			if(jsob.has("male_cubicle_number") && jsob.get("male_cubicle_number") instanceof Integer){
				setMaleCubicleNumber(jsob.getInt("male_cubicle_number"));
			}
			if(jsob.has("adv_text") && jsob.get("adv_text") instanceof String){
				setDeclareText(jsob.getString("adv_text"));
			}
			// Booleans are read only when the JSON gives true or false. A 0, a 1 or the string
			// "true" leaves the field false.
			if(jsob.has("paper") && jsob.get("paper") instanceof Boolean){
				setHasPaper(jsob.getBoolean("paper"));
			}
			if(jsob.has("audited") && jsob.get("audited") instanceof Boolean){
				setAudited(jsob.getBoolean("audited"));
			}
			if(jsob.has("female_cubicle_number") && jsob.get("female_cubicle_number") instanceof Integer){
				setFemaleCubicleNumber(jsob.getInt("female_cubicle_number"));
			}
			// An "id" that getLong cannot convert throws here. That skips description,
			// physically_handicapped, pic, image_url and ml, which follow it in this block.
			if(jsob.has("id")){
				setId(jsob.getLong("id"));
			}
			if(jsob.has("description") && jsob.get("description") instanceof String){
				setDescription(jsob.getString("description"));
			}
			if(jsob.has("physically_handicapped") && jsob.get("physically_handicapped") instanceof Boolean){
				setIsPhysicallyHandicapped(jsob.getBoolean("physically_handicapped"));
			}
			if(jsob.has("pic") && jsob.get("pic") instanceof String){
				setPic(jsob.getString("pic"));
			}
			if(jsob.has("image_url") && jsob.get("image_url") instanceof String){
				setImage_url(jsob.getString("image_url"));
			}
			if(jsob.has("ml") && jsob.get("ml") instanceof Integer){
				setIsMainLand(jsob.getInt("ml"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// The JSON key "crowded" goes into the field crowed, and further down "health" goes
			// into sanitation.
			if(jsob.has("crowded") && jsob.get("crowded") instanceof Integer){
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
			if(jsob.has("rating_times") && jsob.get("rating_times") instanceof Integer){
				this.setRating_times(jsob.getInt("rating_times"));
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

	/**
	 * Work goes in a fixed order. The Toilet row is created before the "toilets" array is read, so
	 * a missing or non-array "toilets" throws a JSONException after the Toilet is already stored,
	 * and no sub-rows are written. A SQLException from any create ends the method at that point.
	 * Rows created before it remain, as no transaction is opened here.
	 */
	public SubToilet(JSONObject jsob,Dao<SubToilet, Long> subtoiletDao,Dao<Toilet,Long> toiletDao,int mid){
		this.setmId(mid);
		try{
			Toilet toilet = new Toilet();
			parseHead(toilet,jsob);
			// mType is fixed at 1 for Toilets built this way, unlike the Toilet JSON constructor,
			// where the caller passes it.
			toilet.setmType(1);
			toilet.setmId(mid);
			// Without "ml" isMainLand keeps the Toilet default of 1, and this branch runs.
			if(toilet.getIsMainLand()==1){
				// The lat and lon read from JSON go in through one pair of setters. The other pair
				// of getters then supplies both coordinates, so the Toilet stores the values those
				// getters return.
				OhbabaLocation olb = new OhbabaLocation();
				olb.setmGoogleLocationLat(toilet.getLat());
				olb.setmGoogleLocationLng(toilet.getLon());
				toilet.setLat(olb.getmBaiduLocationLat());
				toilet.setLon(olb.getmBaiduLocationLng());
			}
			toiletDao.create(toilet);
			JSONArray array = jsob.getJSONArray("toilets");
			for(int i=0;i<array.length();i++){
				JSONObject jso = array.optJSONObject(i);
				// Each element gets a fresh SubToilet that carries only mId before parsing. Fields
				// missing from the element keep Java defaults.
				SubToilet floor = new SubToilet();
				floor.setmId(mid);
				floor.parseToilets(jso);
				subtoiletDao.create(floor);
			}	
		}catch (JSONException e) {
			e.printStackTrace();
		} catch (SQLException e) {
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

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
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

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getRating_times() {
		return rating_times;
	}

	public void setRating_times(int rating_times) {
		this.rating_times = rating_times;
	}

	/**
	 * Writes the same field as setIsPhysicallyHandicapped.
	 */
	public void setPhysicallyHandicapped(boolean isPhysicallyHandicapped) {
		this.isPhysicallyHandicapped = isPhysicallyHandicapped;
	}

	public String getImage_url() {
		return image_url;
	}

	public void setImage_url(String image_url) {
		this.image_url = image_url;
	}

	public int getFly() {
		return fly;
	}

	public void setFly(int fly) {
		this.fly = fly;
	}
}
