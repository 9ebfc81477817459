/*
 * Builds one request per server action: each REST method fills a HashMap with short keys, wraps
 * the caller's RESTCallback in a new RESTWebServiceClient and starts it with GET or POST and one
 * of the endpoint constants below. The class keeps no state of its own. Most methods read
 * MainActivity.mClientId at call time and send it as "cid", so they send whatever value that field
 * holds then. getFunIndex also reads the app-wide location held on Ohbabad.ohbabaApp.
 * downloadImage is the one path that starts an ImageDownloadAsyncTask instead of the REST client.
 */
package com.elridex.ohbaba.network;

import android.os.Build;

import com.elridex.ohbaba.Ohbabad;
import com.elridex.ohbaba.activity.MainActivity;
import com.elridex.ohbaba.location.OhbabaLocation;
import com.elridex.ohbaba.util.download.ImageCallback;
import com.elridex.ohbaba.util.download.ImageDownloadAsyncTask;

import java.util.HashMap;

/**
 * All members are static, so callers use the class without an instance. Each constant is an
 * endpoint name passed as the second argument to execute.
 */
public class ClientAdapter {

	/**
	 * Endpoint for getNearByToilet.
	 */
	public static final String TOILET = "toilets_3";

	/**
	 * Endpoint for getrecommendation, not to be confused with RECOMMENDATIONS, which getMore uses.
	 */
	public static final String RECOMMENDATION = "index";

	public static final String TDC = "tdc"; // /< 取得普通发言评论数

	public static final String UPDATE = "update3"; // /< 检查升级info

	public static final String RATE = "rate_3"; // /< 包含对额外评论的评分

	public static final String CD = "cd"; // /< correct on location
											// description

	public static final String CP = "cp"; // /< correct on location
											// paper

	public static final String CLIENTID = "client_id"; // /< 取得新的id

	/**
	 * Besides the upload with POST in reportUserInfo, getUserInfo reads from this same endpoint
	 * with GET.
	 */
	public static final String CLIENTINFO = "client_info"; // /< 上传新id的个人资料

	public static final String SUBMIT_TOILET = "submit_toilet_2"; // /< 提交一个新的地方

	public static final String RECOMMENDATIONS = "recommendations"; // /< 根据手机信息取得更多推荐

	public static final String CCR = "ccr"; // /< 表示该地方瞬时拥挤

	public static final String CFEE = "cfee"; // /< Correct fee 费用

	public static final String CI = "ci"; // /< Correct Image 图片

	public static final String CTIME = "ctime"; // /< Correct time 开放时间

	public static final String CPH = "cph"; // /< Correct PH 设施

	public static final String CNV = "cnv"; // /< Correct 蹲位数

	public static final String PROGRAM = "get_program_list"; // /< 活动动态

	public static final String COMMENTS = "comments"; // /< 取得过多得额外评论

	public static final String TD = "td"; // /< 取得普通发言

	/**
	 * Endpoint for comment().
	 */
	public static final String COMMENT = "comment_3";

	/**
	 * Endpoint for healthCorrect.
	 */
	public static final String CHE = "che";
	
	/**
	 * Endpoint for getJoke.
	 */
	public static final String CONTENT = "get_content";
	
	/**
	 * Endpoint for funComment; the list below is read by getfunCommentList.
	 */
	public static final String DZL_COMMENT = "dzl_comment";
	
	public static final String DZL_COMMENT_LIST = "dzl_comment_list";
	
	/**
	 * Endpoint for ding.
	 */
	public static final String DING = "ding";
	
	/**
	 * Endpoint for flyCorrect.
	 */
	public static final String FLY = "fly";
	
	public static final String GAMES = "games";
	
	/**
	 * The constant name and the endpoint text differ, so search for MAGIC (used by getFunMagic),
	 * not the string.
	 */
	public static final String MAGIC = "pitweapons";
	
	/**
	 * The three invoke endpoints are used by invokeGame, invokeLink and invokeWeb respectively.
	 */
	public static final String INVOKEGAME = "invokegame";
	
	public static final String INVOKELINK = "invokelink";
	
	public static final String INVOKEWEB = "invokeweb";
	
	/**
	 * Endpoint for getYouhuiList.
	 */
	public static final String COUPON_LIST = "coupon_list";
	
	
	/**
	 * Sends lng under the key "lon". String.valueOf turns a double such as 31.2 into "31.2" and a
	 * null city into the text "null". This method returns nothing, so the caller cannot keep the
	 * client.
	 */
	public static void getNearByToilet(double lat, double lng, String city,
			RESTCallback callback) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("lat", String.valueOf(lat));
		params.put("lon", String.valueOf(lng));
		params.put("city", String.valueOf(city));
		params.put("cos", "0");
		params.put("cid", MainActivity.mClientId);
		RESTWebServiceClient client = new RESTWebServiceClient(callback);
		client.execute(RequestMethod.GET, TOILET, params);
	}

	/**
	 * Takes the client id from its argument instead of the static field, and always sends "pid" as
	 * "1".
	 */
	public static RESTWebServiceClient getrecommendation(String clietId,
			RESTCallback callback) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("pid", "1");
		params.put("cid", clietId);
		params.put("cos", "0");
		RESTWebServiceClient client = new RESTWebServiceClient(callback);
		client.execute(RequestMethod.GET, RECOMMENDATION, params);
		return client;
	}

	/**
	 * The imsi argument is sent under the key "imei", and versionCode under "c". No "cid" is sent,
	 * so this call does not depend on MainActivity.mClientId.
	 */
	public static RESTWebServiceClient getClientId(String versionCode,
			String imsi, String ch, RESTCallback callback) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("cos", "0");
		params.put("imei", imsi);
		params.put("ch", ch);
		params.put("c", versionCode);
		RESTWebServiceClient client = new RESTWebServiceClient(callback);
		client.execute(RequestMethod.GET, CLIENTID, params);
		return client;
	}

	/**
	 * Sends info as "nick" and avate_code as "avatar_code" with POST to the same endpoint that
	 * getUserInfo reads.
	 */
	public static RESTWebServiceClient reportUserInfo(String clientId,
			String info, String email, String avate_code, RESTCallback callback) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("cid", clientId);
		params.put("nick", info);
		params.put("email", email);
		params.put("avatar_code", avate_code);
		params.put("cos", "0");
		RESTWebServiceClient client = new RESTWebServiceClient(callback);
		client.execute(RequestMethod.POST, CLIENTINFO, params);
		return client;
	}
	
	/**
	 * Sends only "cid", without the "cos" key that the other methods add.
	 */
	public static RESTWebServiceClient getUserInfo(String clientId,
			 RESTCallback callback) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("cid", clientId);
		RESTWebServiceClient client = new RESTWebServiceClient(callback);
		client.execute(RequestMethod.GET, CLIENTINFO, params);
		return client;
	}

	/**
	 * Unlike most methods, the map holds boxed int, double and String values, so turning them into
	 * text is left to RESTWebServiceClient. Sixteen keys are sent, with "no" always "1".
	 */
	public static RESTWebServiceClient reportNewToilet(int type, int PH,
			int mn, int fn, String c, int p, double lat, double lon,
			String pic, String mime, int f, int cr, int he, String ti,
			String cid, RESTCallback callback) {
		HashMap<String, Object> parms = new HashMap<String, Object>();
		parms.put("no", "1");
		parms.put("t", type);
		parms.put("ph", PH);
		parms.put("mn", mn);
		parms.put("fn", fn);
		parms.put("c", c);
		parms.put("p", p);
		parms.put("lat", lat);
		parms.put("lon", lon);
		parms.put("pic", pic);
		parms.put("mime", mime);
		parms.put("f", f);
		parms.put("cr", cr);
		parms.put("he", he);
		parms.put("ti", ti);
		parms.put("cid", cid);
		RESTWebServiceClient client = new RESTWebServiceClient(callback);
		client.execute(RequestMethod.POST, SUBMIT_TOILET, parms);
		return client;
	}

	public static RESTWebServiceClient getCommonSquatCount(
			RESTCallback callback) {
		// The map may be filled after the client is built; only execute has to come last, because
		// it takes the finished map.
		HashMap<String, Object> params = new HashMap<String, Object>();
		RESTWebServiceClient client = new RESTWebServiceClient(callback);
		params.put("cos", "0");
		params.put("cid", MainActivity.mClientId);
		client.execute(RequestMethod.GET, TDC, params);
		return client;

	}

	/**
	 * s is turned into text, so 20 becomes "20"; t and d are put in as given.
	 */
	public static RESTWebServiceClient getCommonComment(String t, String d,
			int s, RESTCallback callback) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("t", t);
		params.put("s", String.valueOf(s));
		params.put("d", d);
		params.put("cos", "0");
		params.put("cid", MainActivity.mClientId);
		RESTWebServiceClient client = new RESTWebServiceClient(callback);
		client.execute(RequestMethod.GET, TD, params);
		return client;
	}

	/**
	 * The correction methods below share one shape: toiletId as decimal text under "tid" (1024L
	 * becomes "1024"), one value key, "cos" and "cid". This one and flyCorrect use GET; the others
	 * use POST.
	 */
	public static RESTWebServiceClient rateCorrect(long toiletId, int vote,
			RESTCallback callback) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tid", String.valueOf(toiletId));
		params.put("v", String.valueOf(vote));
		params.put("cos", "0");
		params.put("cid", MainActivity.mClientId);
		RESTWebServiceClient client = new RESTWebServiceClient(callback);
		client.execute(RequestMethod.GET, RATE, params);
		return client;
	}

	/**
	 * The free-text description goes under "d" with POST.
	 */
	public static RESTWebServiceClient locationCorrect(long toiletId,
			String desc, RESTCallback callback) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tid", String.valueOf(toiletId));
		params.put("d", desc);
		params.put("cos", "0");
		params.put("cid", MainActivity.mClientId);
		RESTWebServiceClient client = new RESTWebServiceClient(callback);
		client.execute(RequestMethod.POST, CD, params);
		return client;
	}
	
	/**
	 * Uses the same value key "v" as rateCorrect but a different endpoint, FLY.
	 */
	public static RESTWebServiceClient flyCorrect(long toiletId,
			int fly, RESTCallback callback) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tid", String.valueOf(toiletId));
		params.put("v", String.valueOf(fly));
		params.put("cos", "0");
		params.put("cid", MainActivity.mClientId);
		RESTWebServiceClient client = new RESTWebServiceClient(callback);
		client.execute(RequestMethod.GET, FLY, params);
		return client;
	}

	/**
	 * Sends p under "p" to CP.
	 */
	public static RESTWebServiceClient paperCorrect(long toiletId, int p,
			RESTCallback callback) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tid", String.valueOf(toiletId));
		params.put("p", String.valueOf(p));
		params.put("cos", "0");
		params.put("cid", MainActivity.mClientId);
		RESTWebServiceClient client = new RESTWebServiceClient(callback);
		client.execute(RequestMethod.POST, CP, params);
		return client;
	}

	/**
	 * Sends h under "h" to CHE.
	 */
	public static RESTWebServiceClient healthCorrect(long toiletId, int h,
			RESTCallback callback) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tid", String.valueOf(toiletId));
		params.put("h", String.valueOf(h));
		params.put("cos", "0");
		params.put("cid", MainActivity.mClientId);
		RESTWebServiceClient client = new RESTWebServiceClient(callback);
		client.execute(RequestMethod.POST, CHE, params);
		return client;
	}

	/**
	 * Sends f under "f" to CFEE.
	 */
	public static RESTWebServiceClient priceCorrect(long toiletId, int f,
			RESTCallback callback) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tid", String.valueOf(toiletId));
		params.put("f", String.valueOf(f));
		params.put("cos", "0");
		params.put("cid", MainActivity.mClientId);
		RESTWebServiceClient client = new RESTWebServiceClient(callback);
		client.execute(RequestMethod.POST, CFEE, params);
		return client;
	}

	/**
	 * String.valueOf on a String returns the same text, or "null" when t is null.
	 */
	public static RESTWebServiceClient openCorrect(long toiletId, String t,
			RESTCallback callback) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tid", String.valueOf(toiletId));
		params.put("t", String.valueOf(t));
		params.put("cos", "0");
		params.put("cid", MainActivity.mClientId);
		RESTWebServiceClient client = new RESTWebServiceClient(callback);
		client.execute(RequestMethod.POST, CTIME, params);
		return client;
	}

	/**
	 * Sends c under "c" to CCR.
	 */
	public static RESTWebServiceClient crowdCorrect(long toiletId, int c,
			RESTCallback callback) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tid", String.valueOf(toiletId));
		params.put("c", String.valueOf(c));
		params.put("cos", "0");
		params.put("cid", MainActivity.mClientId);
		RESTWebServiceClient client = new RESTWebServiceClient(callback);
		client.execute(RequestMethod.POST, CCR, params);
		return client;
	}

	/**
	 * mn and fn arrive as strings; String.valueOf only changes a null into "null".
	 */
	public static RESTWebServiceClient dunweiCorrect(long toiletId, String mn,
			String fn, RESTCallback callback) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tid", String.valueOf(toiletId));
		params.put("mn", String.valueOf(mn));
		params.put("fn", String.valueOf(fn));
		params.put("cos", "0");
		params.put("cid", MainActivity.mClientId);
		RESTWebServiceClient client = new RESTWebServiceClient(callback);
		client.execute(RequestMethod.POST, CNV, params);
		return client;
	}

	/**
	 * Sends ph under "ph" to CPH.
	 */
	public static RESTWebServiceClient facilityCorrect(long toiletId,
			int ph, RESTCallback callback) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tid", String.valueOf(toiletId));
		params.put("ph", String.valueOf(ph));
		params.put("cos", "0");
		params.put("cid", MainActivity.mClientId);
		RESTWebServiceClient client = new RESTWebServiceClient(callback);
		client.execute(RequestMethod.POST, CPH, params);
		return client;
	}

	/**
	 * pic and mime are put in unconverted, so a null value stays null in the map rather than
	 * becoming "null".
	 */
	public static RESTWebServiceClient pictureCorrect(long toiletId,
			String pic, String mime, RESTCallback callback) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tid", String.valueOf(toiletId));
		params.put("pic", pic);
		params.put("mime", mime);
		params.put("cos", "0");
		params.put("cid", MainActivity.mClientId);
		RESTWebServiceClient client = new RESTWebServiceClient(callback);
		client.execute(RequestMethod.POST, CI, params);
		return client;
	}

	/**
	 * The size "s" is always 10; only the page argument p varies between calls.
	 */
	public static RESTWebServiceClient getComments(long toiletId, int p,
			RESTCallback callback) {
		int s = 10;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tid", String.valueOf(toiletId));
		params.put("p", String.valueOf(p));
		params.put("s", String.valueOf(s));
		params.put("cos", "0");
		params.put("cid", MainActivity.mClientId);
		RESTWebServiceClient client = new RESTWebServiceClient(callback);
		client.execute(RequestMethod.GET, COMMENTS, params);
		return client;
	}

	/**
	 * Sends empty strings for "pic" and "mime", so no picture goes with the comment.
	 */
	public static RESTWebServiceClient comment(long toiletId, String c,
			String devid, int l, String cm, RESTCallback callback) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tid", String.valueOf(toiletId));
		params.put("c", c);
		params.put("cid", devid);
		params.put("pic", "");
		params.put("mime", "");
		params.put("l", String.valueOf(l));
		// "cm" is sent only when l is 2. For any other l the key is absent and the cm argument is
		// ignored.
		if (l == 2)
			params.put("cm", cm);
		params.put("cos", "0");
		params.put("cid", MainActivity.mClientId);
		RESTWebServiceClient client = new RESTWebServiceClient(callback);
		client.execute(RequestMethod.POST, COMMENT, params);
		return client;
	}

	/**
	 * ov is the platform release string of the running device, and dv is always "1.3".
	 */
	public static RESTWebServiceClient getFunIndex(RESTCallback callback) {
		String ov = android.os.Build.VERSION.RELEASE;
		String dv = "1.3";
		String cid = MainActivity.mClientId;
		// Both coordinates stay 0 when no location is known, so the request then carries "0.0" for
		// "lat" and "lon".
		double lat = 0;
		double lon = 0;

		if (Ohbabad.ohbabaApp.myLocation != null) {
			lat = Ohbabad.ohbabaApp.myLocation.getLatitude();
			lon = Ohbabad.ohbabaApp.myLocation.getLongitude();
			// The stored coordinates go in through the setters of an OhbabaLocation and come out
			// through its GPS getters. The values sent are whatever those getters return.
			OhbabaLocation location = new OhbabaLocation();
			location.setmBaiduLocationLat(lat);
			location.setmBaiduLocationLng(lon);
			lat = location.getmGPSLat();
			lon = location.getmGPSLng();
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("cid", cid);
		params.put("ov", ov);
		params.put("dv", dv);
		params.put("lat", String.valueOf(lat));
		params.put("lon", String.valueOf(lon));
		params.put("cos", "0");
		RESTWebServiceClient client = new RESTWebServiceClient(callback);
		client.execute(RequestMethod.POST, PROGRAM, params);
		return client;
	}

	/**
	 * id is sent as "pid" and p as "p", along with the device release string under "ov".
	 */
	public static RESTWebServiceClient getJoke(int id, int p,
			RESTCallback callback) {
		String ov = android.os.Build.VERSION.RELEASE;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("pid", String.valueOf(id));
		params.put("p", String.valueOf(p));
		params.put("ov", ov);
		params.put("cos", "0");
		params.put("cid", MainActivity.mClientId);
		RESTWebServiceClient client = new RESTWebServiceClient(callback);
		client.execute(RequestMethod.GET, CONTENT, params);
		return client;
	}

	/**
	 * Takes cid from its argument; ch and versionCode use the same keys as in getClientId.
	 */
	public static RESTWebServiceClient reportVersion(String ch, String versionCode,
			String clientId, RESTCallback callback) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("c", versionCode);
		params.put("cid", clientId);
		params.put("cos", "0");
		params.put("ch", ch);
		RESTWebServiceClient client = new RESTWebServiceClient(callback);
		client.execute(RequestMethod.GET, UPDATE, params);
		return client;
	}

	/**
	 * funId.toString() throws a NullPointerException when funId is null. The client id comes from
	 * devid, and id is sent as "pid".
	 */
	public static RESTWebServiceClient funComment(int id, Object funId, String devid,
			String c, RESTCallback callback) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", funId.toString());
		params.put("c", c);
		params.put("cid", devid);
		params.put("pid", String.valueOf(id));
		params.put("cos", "0");
		RESTWebServiceClient client = new RESTWebServiceClient(callback);
		client.execute(RequestMethod.POST, DZL_COMMENT, params);
		return client;
	}

	
	/**
	 * clickNum goes under "p" and proId under "pid"; a null funId fails the same way as in
	 * funComment.
	 */
	public static RESTWebServiceClient getfunCommentList(int clickNum,
			int proId, Object funId, RESTCallback callback) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", funId.toString());
		params.put("p", String.valueOf(clickNum));
		params.put("pid", String.valueOf(proId));
		params.put("cos", "0");
		RESTWebServiceClient client = new RESTWebServiceClient(callback);
		client.execute(RequestMethod.GET, DZL_COMMENT_LIST, params);
		return client;
	}

	/**
	 * lastClickId is sent under "did" as given.
	 */
	public static RESTWebServiceClient ding(int id, String lastClickId,
			RESTCallback callback) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("pid", String.valueOf(id));
		params.put("did", lastClickId);
		params.put("cos", "0");
		params.put("cid", MainActivity.mClientId);
		RESTWebServiceClient client = new RESTWebServiceClient(callback);
		client.execute(RequestMethod.GET, DING, params);
		return client;
	}

	/**
	 * Builds the same parameters as invokeWeb; only the endpoint differs.
	 */
	public static RESTWebServiceClient invokeLink(int id, RESTCallback callback) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("pid", String.valueOf(id));
		params.put("cos", "0");
		params.put("cid", MainActivity.mClientId);
		RESTWebServiceClient client = new RESTWebServiceClient(callback);
		client.execute(RequestMethod.GET, INVOKELINK, params);
		return client;
	}

	/**
	 * Same parameters as invokeLink, sent to INVOKEWEB.
	 */
	public static RESTWebServiceClient invokeWeb(int id, RESTCallback callback) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("pid", String.valueOf(id));
		params.put("cos", "0");
		params.put("cid", MainActivity.mClientId);
		RESTWebServiceClient client = new RESTWebServiceClient(callback);
		client.execute(RequestMethod.GET, INVOKEWEB, params);
		return client;
	}

	/**
	 * Sends only "ct", with no "cid" or "cos".
	 */
	public static RESTWebServiceClient getYouhuiList(int id,
			RESTCallback callback) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("ct", String.valueOf(id));
		RESTWebServiceClient client = new RESTWebServiceClient(callback);
		client.execute(RequestMethod.GET, COUPON_LIST, params);
		return client;
		
	}
	
	
	/**
	 * Every value sent is a fixed literal, and the method returns nothing.
	 */
	public static void getMore(String ver, String appVersion,
			RESTCallback callback) {

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("os", "0");
		params.put("os_version", "2.2");
		params.put("app", "0");
		params.put("app_version", "20110909");
		RESTWebServiceClient client = new RESTWebServiceClient(callback);
		client.execute(RequestMethod.GET, RECOMMENDATIONS, params);

	}

	

	/**
	 * Sends only the client id from its argument.
	 */
	public static RESTWebServiceClient getFunGames(String clietId,
			RESTCallback callback) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("cid", clietId);
		RESTWebServiceClient client = new RESTWebServiceClient(callback);
		client.execute(RequestMethod.GET, GAMES, params);
		return client;
	}

	/**
	 * Same shape as getFunGames, sent to the MAGIC endpoint.
	 */
	public static RESTWebServiceClient getFunMagic(String clietId,
			RESTCallback callback) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("cid", clietId);
		RESTWebServiceClient client = new RESTWebServiceClient(callback);
		client.execute(RequestMethod.GET, MAGIC, params);
		return client;
	}

	/**
	 * Unlike invokeLink and invokeWeb, the id goes under "id" rather than "pid". The method
	 * returns nothing.
	 */
	public static void invokeGame(int id, RESTCallback callback) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", String.valueOf(id));
		params.put("cos", "0");
		params.put("cid", MainActivity.mClientId);
		RESTWebServiceClient client = new RESTWebServiceClient(callback);
		client.execute(RequestMethod.GET, INVOKEGAME, params);
		return;
	}

	/**
	 * Starts the task with the url as its only argument and returns it, so the caller keeps a
	 * handle.
	 */
	public static ImageDownloadAsyncTask downloadImage(String url,
			ImageCallback callback) {
		ImageDownloadAsyncTask download = new ImageDownloadAsyncTask(callback);
		download.execute(url);
		return download;
	}

}
