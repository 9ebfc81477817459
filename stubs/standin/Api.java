// Stand-in for the app's REST server and picture host (see the class comment below).
package standin;

import com.baidu.mapapi.CoordinateConvert;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app's REST server (the commands under /interface5/) and its picture host. State
 * lives in memory; programs, fun items, games, magic apps, coupons and the first toilets come from
 * the seed file. Toilets are kept in WGS-84 and given out as GCJ-02 (ml=1).
 */
class Api {

	static final String BASE = "http://www.service.example";

	static final String API_PATH = "/interface5/";

	static final String PIC_PATH = "/ohbaba/interface/pic/";

	/** toilets_3 gives toilets and places within this many metres, the nearest first. */
	static final double RADIUS = 5000;

	static final int NEAREST = 20;

	static final int PAGE = 10;

	static final String[] TYPE_NAMES = { "公共厕所", "商场厕所", "酒店厕所", "写字楼厕所", "肯德基", "麦当劳",
			"厕所", "地铁站厕所", "加油站厕所", "厕所", "医院厕所", "学校厕所", "餐厅厕所" };

	static class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Reply text(int status, String s) {
			try {
				return new Reply(status, "text/plain; charset=utf-8", s.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** A refused request: its status and a short reason. */
	static class Fail extends RuntimeException {
		final int status;

		Fail(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	/** Stand-alone toilets and floors, by id (one id space with the places). */
	private final Map<Long, Map<String, Object>> toilets = new LinkedHashMap<Long, Map<String, Object>>();
	private final Map<Long, Map<String, Object>> places = new LinkedHashMap<Long, Map<String, Object>>();
	private final Map<Long, List<Integer>> votes = new HashMap<Long, List<Integer>>();
	/** Toilet comments and replies, oldest first. */
	private final List<Map<String, Object>> comments = new ArrayList<Map<String, Object>>();
	private final Map<String, Map<String, Object>> clients = new LinkedHashMap<String, Map<String, Object>>();
	private final List<Map<String, Object>> programs;
	private final Map<Long, List<Map<String, Object>>> items = new HashMap<Long, List<Map<String, Object>>>();
	/** Fun item id to its program id. */
	private final Map<Long, Long> itemProgram = new HashMap<Long, Long>();
	private final List<Map<String, Object>> games;
	private final List<Map<String, Object>> magic;
	private final List<Map<String, Object>> coupons;
	/** Fun item comments, oldest first. */
	private final List<Map<String, Object>> funComments = new ArrayList<Map<String, Object>>();
	/** Clicks and plays: "web/1", "link/3", "game/2". */
	private final Map<String, Integer> counts = new HashMap<String, Integer>();
	/** Pictures sent by the app, by file name. */
	private final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
	/** Paths of the files the data names (placeholders). */
	private final Set<String> files = new HashSet<String>();

	private long nextId;
	private long nextComment = 901;
	private long nextCid = 1348281;

	@SuppressWarnings("unchecked")
	Api(String seedPath) throws IOException {
		InputStream in = new FileInputStream(seedPath);
		Map<String, Object> seed = (Map<String, Object>) Json.parse(new String(StandInServer.readAll(in), "UTF-8"));
		in.close();
		collectFiles(seed);
		for (Object o : (List<Object>) seed.get("toilets")) {
			Map<String, Object> t = (Map<String, Object>) o;
			toilets.put(id(t), t);
		}
		for (Object o : (List<Object>) seed.get("places")) {
			Map<String, Object> place = (Map<String, Object>) o;
			List<Long> floorIds = new ArrayList<Long>();
			for (Object f : (List<Object>) place.remove("floors")) {
				Map<String, Object> floor = (Map<String, Object>) f;
				floor.put("place", id(place));
				toilets.put(id(floor), floor);
				floorIds.add(id(floor));
			}
			place.put("floors", floorIds);
			places.put(id(place), place);
		}
		for (Map<String, Object> t : toilets.values()) {
			if (t.get("pic") != null) {
				files.add(PIC_PATH + t.get("pic"));
			}
			nextId = Math.max(nextId, id(t) + 1);
		}
		for (Long id : places.keySet()) {
			nextId = Math.max(nextId, id + 1);
		}
		programs = (List<Map<String, Object>>) seed.get("programs");
		for (Map<String, Object> program : programs) {
			List<Map<String, Object>> list = (List<Map<String, Object>>) program.remove("items");
			items.put(id(program), list);
			for (int k = 0; list != null && k < list.size(); k++) {
				itemProgram.put(id(list.get(k)), id(program));
			}
		}
		games = (List<Map<String, Object>>) seed.get("games");
		magic = (List<Map<String, Object>>) seed.get("magic");
		coupons = (List<Map<String, Object>>) seed.get("coupons");
	}

	@SuppressWarnings("unchecked")
	private void collectFiles(Object o) {
		if (o instanceof Map) {
			for (Object v : ((Map<String, Object>) o).values()) {
				collectFiles(v);
			}
		} else if (o instanceof List) {
			for (Object v : (List<Object>) o) {
				collectFiles(v);
			}
		} else if (o instanceof String && ((String) o).startsWith(BASE + "/")) {
			files.add(((String) o).substring(BASE.length()));
		}
	}

	synchronized Reply handle(String method, String path, String rawQuery, String body) {
		try {
			if (!path.startsWith(API_PATH)) {
				return file(path);
			}
			String[] parts = path.substring(API_PATH.length()).split("/");
			String pathId = parts.length > 1 ? parts[1] : null;
			Map<String, Object> p = "POST".equals(method) ? body(body) : query(rawQuery);
			seen(str(p, "cid"));
			Object out = command(method, parts[0], pathId, p);
			if (out instanceof String) {
				return Reply.text(200, (String) out);
			}
			return new Reply(200, "application/json; charset=utf-8", Json.write(out).getBytes("US-ASCII"));
		} catch (Fail f) {
			return Reply.text(f.status, f.getMessage());
		} catch (IllegalArgumentException e) {
			// also NumberFormatException
			return Reply.text(400, "bad request: " + e.getMessage());
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private Object command(String method, String cmd, String pathId, Map<String, Object> p) {
		boolean post = "POST".equals(method);
		if (!post && !"GET".equals(method)) {
			throw new Fail(405, "method");
		}
		// commands sent with POST
		String[] posts = { "client_info", "submit_toilet_2", "cd", "cp", "che", "cfee", "ctime", "ccr",
				"cnv", "cph", "ci", "comment_3", "get_program_list", "dzl_comment" };
		boolean postCommand = false;
		for (String c : posts) {
			postCommand |= c.equals(cmd);
		}
		if (post && !postCommand) {
			throw new Fail(405, "GET only");
		}
		if (!post && postCommand && !"client_info".equals(cmd)) {
			throw new Fail(405, "POST only");
		}

		if ("client_id".equals(cmd)) {
			return clientId(p);
		} else if ("client_info".equals(cmd)) {
			return post ? saveClientInfo(p) : clientInfo(p);
		} else if ("toilets_3".equals(cmd)) {
			return nearby(p);
		} else if ("submit_toilet_2".equals(cmd)) {
			return submit(p);
		} else if ("rate_3".equals(cmd)) {
			return rate(p);
		} else if ("cd".equals(cmd) || "fly".equals(cmd) || "cp".equals(cmd) || "che".equals(cmd)
				|| "cfee".equals(cmd) || "ctime".equals(cmd) || "ccr".equals(cmd) || "cnv".equals(cmd)
				|| "cph".equals(cmd) || "ci".equals(cmd)) {
			return correct(cmd, p);
		} else if ("comments".equals(cmd)) {
			return comments(p);
		} else if ("comment_3".equals(cmd)) {
			return comment(p);
		} else if ("tdc".equals(cmd)) {
			return squatCount();
		} else if ("td".equals(cmd)) {
			return squatFeed(p);
		} else if ("get_program_list".equals(cmd)) {
			return programs;
		} else if ("get_content".equals(cmd)) {
			return content(pathId, p);
		} else if ("ding".equals(cmd)) {
			Map<String, Object> item = funItem(need(p, "did"));
			if (!String.valueOf(itemProgram.get(id(item))).equals(need(p, "pid"))) {
				throw new Fail(404, "no such item in program");
			}
			Number ding = (Number) item.get("ding");
			item.put("ding", Long.valueOf((ding == null ? 0 : ding.longValue()) + 1));
			return String.valueOf(item.get("ding"));
		} else if ("dzl_comment".equals(cmd)) {
			return funComment(p);
		} else if ("dzl_comment_list".equals(cmd)) {
			return funComments(p);
		} else if ("invokeweb".equals(cmd) || "invokelink".equals(cmd)) {
			program(pathId);
			return count(cmd.substring(6) + "/" + pathId);
		} else if ("games".equals(cmd)) {
			return games;
		} else if ("invokegame".equals(cmd)) {
			find(games, pathId);
			return count("game/" + pathId);
		} else if ("pitweapons".equals(cmd)) {
			return magic;
		} else if ("coupon_list".equals(cmd)) {
			long ct = num(p, "ct", 0, 12);
			List<Object> result = new ArrayList<Object>();
			for (Map<String, Object> c : coupons) {
				if (((Number) c.get("coupon_type")).longValue() == ct) {
					result.add(c);
				}
			}
			return object("result", result);
		}
		throw new Fail(404, "no such command");
	}

	// clients

	private String clientId(Map<String, Object> p) {
		String imei = str(p, "imei");
		if (imei != null && imei.length() > 0) {
			for (Map<String, Object> c : clients.values()) {
				if (imei.equals(c.get("imei"))) {
					return (String) c.get("cid");
				}
			}
		}
		while (clients.containsKey(String.valueOf(nextCid))) {
			nextCid++;
		}
		Map<String, Object> c = client(String.valueOf(nextCid++));
		c.put("imei", imei);
		c.put("ch", str(p, "ch"));
		c.put("c", str(p, "c"));
		return (String) c.get("cid");
	}

	/** The client with this id, made on first sight (an app keeps its id across server restarts). */
	private Map<String, Object> client(String cid) {
		Map<String, Object> c = clients.get(cid);
		if (c == null) {
			c = new HashMap<String, Object>();
			c.put("cid", cid);
			c.put("nick", "");
			c.put("email", "");
			c.put("avatar_code", "1_1");
			clients.put(cid, c);
		}
		return c;
	}

	private void seen(String cid) {
		if (cid != null && cid.length() > 0) {
			client(cid).put("seen", Long.valueOf(System.currentTimeMillis()));
		}
	}

	private String saveClientInfo(Map<String, Object> p) {
		Map<String, Object> c = client(knownCid(p));
		String code = need(p, "avatar_code");
		if (!code.matches("([1-9]|10)_([1-9]|10)")) {
			throw new Fail(400, "avatar_code");
		}
		c.put("nick", str(p, "nick") == null ? "" : str(p, "nick"));
		c.put("email", str(p, "email") == null ? "" : str(p, "email"));
		c.put("avatar_code", code);
		return "success";
	}

	private Map<String, Object> clientInfo(Map<String, Object> p) {
		Map<String, Object> c = client(knownCid(p));
		return object("nick", c.get("nick"), "email", c.get("email"), "avatar_code", c.get("avatar_code"));
	}

	private static String knownCid(Map<String, Object> p) {
		String cid = need(p, "cid");
		if (cid.length() == 0) {
			throw new Fail(400, "no client id");
		}
		return cid;
	}

	private String nick(String cid) {
		String nick = cid == null || cid.length() == 0 ? "" : (String) client(cid).get("nick");
		return nick.length() > 0 ? nick : "匿名蹲友";
	}

	private String avatar(String cid) {
		return (cid == null || cid.length() == 0 ? "1_1" : client(cid).get("avatar_code")) + ".png";
	}

	private String squatCount() {
		long since = System.currentTimeMillis() - 15 * 60 * 1000L;
		int n = 0;
		for (Map<String, Object> c : clients.values()) {
			if (c.get("seen") != null && (Long) c.get("seen") >= since) {
				n++;
			}
		}
		return String.valueOf(Math.max(1, n));
	}

	// toilets

	private Map<String, Object> nearby(Map<String, Object> p) {
		final double lat = Double.parseDouble(need(p, "lat"));
		final double lon = Double.parseDouble(need(p, "lon"));
		String city = str(p, "city");
		String cid = str(p, "cid");
		if (city != null && city.length() > 0 && !"null".equals(city) && cid != null && cid.length() > 0) {
			client(cid).put("city", city);
		}
		List<Object> near = new ArrayList<Object>();
		for (Map<String, Object> t : near(toilets.values(), lat, lon)) {
			if (t.get("place") == null) {
				Map<String, Object> j = toiletJson(t);
				j.put("d", distance(lat, lon, t));
				near.add(j);
			}
		}
		List<Object> inPlaces = new ArrayList<Object>();
		for (Map<String, Object> place : near(places.values(), lat, lon)) {
			double[] gcj = gcj(place);
			List<Object> floors = new ArrayList<Object>();
			for (Object id : (List<?>) place.get("floors")) {
				Map<String, Object> f = toilets.get(id);
				Map<String, Object> j = object("id", f.get("id"), "description", f.get("description"),
						"image_url", f.get("image_url"), "city", f.get("city"));
				j.putAll(toiletState(f));
				floors.add(j);
			}
			inPlaces.add(object("id", place.get("id"), "name", place.get("name"), "lat", gcj[0], "lon", gcj[1],
					"d", distance(lat, lon, place), "toilet_type", place.get("toilet_type"), "toilets", floors));
		}
		return object("toilets", near, "places", inPlaces);
	}

	/** Those within RADIUS of the point, nearest first, at most NEAREST. */
	private List<Map<String, Object>> near(Iterable<Map<String, Object>> all, final double lat, final double lon) {
		List<Map<String, Object>> near = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> t : all) {
			if (t.get("lat") != null && distance(lat, lon, t) <= RADIUS) {
				near.add(t);
			}
		}
		Collections.sort(near, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				return Double.compare(distance(lat, lon, a), distance(lat, lon, b));
			}
		});
		return near.size() > NEAREST ? near.subList(0, NEAREST) : near;
	}

	private Map<String, Object> toiletJson(Map<String, Object> t) {
		double[] gcj = gcj(t);
		Map<String, Object> j = object("id", t.get("id"), "name", t.get("name"), "lat", gcj[0], "lon", gcj[1],
				"toilet_type", t.get("toilet_type"), "description", t.get("description"), "nick",
				t.get("cid") != null ? nick((String) t.get("cid")) : t.get("nick"), "city", t.get("city"),
				"adv_text", t.get("adv_text"), "comments_count", Long.valueOf(topComments(id(t)).size()));
		j.putAll(toiletState(t));
		return j;
	}

	/** The keys a toilet and a floor share. */
	private Map<String, Object> toiletState(Map<String, Object> t) {
		List<Integer> v = votes.get(id(t));
		return object("rating", Long.valueOf(rating(v)), "rating_times", Long.valueOf(v == null ? 0 : v.size()),
				"paper", t.get("paper"), "audited", t.get("audited"), "physically_handicapped",
				t.get("physically_handicapped"), "male_cubicle_number", t.get("male_cubicle_number"),
				"female_cubicle_number", t.get("female_cubicle_number"), "fee", t.get("fee"), "crowded",
				t.get("crowded"), "health", t.get("health"), "fly", t.get("fly"), "time", t.get("time"), "pic",
				t.get("pic"), "ml", Long.valueOf(1));
	}

	private static int rating(List<Integer> v) {
		if (v == null || v.isEmpty()) {
			return 0;
		}
		double sum = 0;
		for (int x : v) {
			sum += x;
		}
		return (int) Math.round(sum / v.size());
	}

	private Map<String, Object> toilet(Map<String, Object> p) {
		Map<String, Object> t = toilets.get(Long.valueOf(need(p, "tid")));
		if (t == null) {
			throw new Fail(404, "no such toilet");
		}
		return t;
	}

	private String submit(Map<String, Object> p) {
		double lat = Double.parseDouble(need(p, "lat"));
		double lon = Double.parseDouble(need(p, "lon"));
		if (lat == 0 && lon == 0) {
			throw new Fail(499, "Invalid_Location");
		}
		int type = (int) num(p, "t", 0, 12);
		String cid = str(p, "cid");
		Map<String, Object> t = new LinkedHashMap<String, Object>();
		long id = nextId++;
		t.put("id", Long.valueOf(id));
		t.put("name", TYPE_NAMES[type]);
		t.put("lat", Double.valueOf(lat));
		t.put("lon", Double.valueOf(lon));
		t.put("toilet_type", Long.valueOf(type));
		t.put("description", need(p, "c"));
		t.put("paper", Boolean.valueOf(opt(p, "p", 1) == 1));
		t.put("audited", Boolean.FALSE);
		t.put("physically_handicapped", Boolean.valueOf(opt(p, "ph", 1) == 1));
		t.put("male_cubicle_number", Long.valueOf(opt(p, "mn", 999)));
		t.put("female_cubicle_number", Long.valueOf(opt(p, "fn", 999)));
		t.put("fee", Long.valueOf(opt(p, "f", 1)));
		t.put("crowded", Long.valueOf(opt(p, "cr", 5)));
		t.put("health", Long.valueOf(opt(p, "he", 5)));
		t.put("fly", Long.valueOf(0));
		t.put("time", str(p, "ti"));
		t.put("cid", cid == null ? "" : cid);
		t.put("city", cid == null || cid.length() == 0 ? null : client(cid).get("city"));
		String pic = str(p, "pic");
		if (pic != null && pic.length() > 0) {
			t.put("pic", savePicture(id, pic));
		}
		toilets.put(Long.valueOf(id), t);
		return "success";
	}

	/** Stores a base64 picture under a name not used before; returns the name. */
	private String savePicture(long tid, String base64) {
		byte[] bytes = Base64.getMimeDecoder().decode(base64);
		if (bytes.length == 0) {
			throw new Fail(400, "empty picture");
		}
		int n = 1;
		while (files.contains(PIC_PATH + tid + "_" + n + ".jpg")) {
			n++;
		}
		String name = tid + "_" + n + ".jpg";
		files.add(PIC_PATH + name);
		pictures.put(name, bytes);
		return name;
	}

	private Map<String, Object> rate(Map<String, Object> p) {
		long tid = id(toilet(p));
		int v = (int) num(p, "v", 1, 5);
		List<Integer> list = votes.get(tid);
		if (list == null) {
			list = new ArrayList<Integer>();
			votes.put(tid, list);
		}
		list.add(v);
		// the count before this vote: the app shows it plus one
		return object("rating_times", String.valueOf(list.size() - 1), "rating", String.valueOf(rating(list)));
	}

	private String correct(String cmd, Map<String, Object> p) {
		Map<String, Object> t = toilet(p);
		if ("cd".equals(cmd)) {
			String d = need(p, "d").trim();
			if (d.length() == 0) {
				throw new Fail(400, "empty description");
			}
			t.put("description", d);
		} else if ("fly".equals(cmd)) {
			t.put("fly", Long.valueOf(num(p, "v", 0, 5)));
		} else if ("cp".equals(cmd)) {
			t.put("paper", Boolean.valueOf(num(p, "p", 0, 1) == 1));
		} else if ("che".equals(cmd)) {
			t.put("health", Long.valueOf(num(p, "h", 0, 5)));
		} else if ("cfee".equals(cmd)) {
			t.put("fee", Long.valueOf(num(p, "f", 0, 1)));
		} else if ("ctime".equals(cmd)) {
			t.put("time", need(p, "t"));
		} else if ("ccr".equals(cmd)) {
			t.put("crowded", Long.valueOf(num(p, "c", 0, 5)));
		} else if ("cnv".equals(cmd)) {
			// a blank count leaves the stored one
			String mn = need(p, "mn"), fn = need(p, "fn");
			Long m = mn.length() == 0 ? null : Long.valueOf(num(p, "mn", 0, 999));
			Long f = fn.length() == 0 ? null : Long.valueOf(num(p, "fn", 0, 999));
			if (m != null) {
				t.put("male_cubicle_number", m);
			}
			if (f != null) {
				t.put("female_cubicle_number", f);
			}
		} else if ("cph".equals(cmd)) {
			t.put("physically_handicapped", Boolean.valueOf(num(p, "ph", 0, 1) == 1));
		} else if ("ci".equals(cmd)) {
			t.put("pic", savePicture(id(t), need(p, "pic")));
		}
		return "success";
	}

	// toilet comments

	/** A toilet's top-level comments, newest first. */
	private List<Map<String, Object>> topComments(long tid) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> c : comments) {
			if (((Long) c.get("tid")) == tid && c.get("parent") == null) {
				list.add(0, c);
			}
		}
		return list;
	}

	private Map<String, Object> comments(Map<String, Object> p) {
		List<Map<String, Object>> all = topComments(id(toilet(p)));
		int page = (int) num(p, "p", 1, Integer.MAX_VALUE);
		int size = (int) num(p, "s", 1, 100);
		List<Object> out = new ArrayList<Object>();
		for (int k = (page - 1) * size; k < all.size() && k < page * size; k++) {
			out.add(commentJson(all.get(k), true));
		}
		return object("page_total", Long.valueOf((all.size() + size - 1) / size), "comments", out);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> commentJson(Map<String, Object> c, boolean withReplies) {
		String cid = (String) c.get("cid");
		Map<String, Object> j = object("id", c.get("id"), "cnick", nick(cid), "avatar", avatar(cid), "content",
				c.get("content"), "created_at", c.get("created_at"));
		if (withReplies) {
			List<Object> replies = new ArrayList<Object>();
			for (Map<String, Object> r : (List<Map<String, Object>>) c.get("replies")) {
				replies.add(commentJson(r, false));
			}
			j.put("recomments_num", Long.valueOf(replies.size()));
			j.put("recomments", replies);
		}
		return j;
	}

	@SuppressWarnings("unchecked")
	private String comment(Map<String, Object> p) {
		long tid = id(toilet(p));
		long level = num(p, "l", 1, 2);
		Map<String, Object> parent = null;
		if (level == 2) {
			long cm = Long.parseLong(need(p, "cm"));
			for (Map<String, Object> c : topComments(tid)) {
				if ((Long) c.get("id") == cm) {
					parent = c;
				}
			}
			if (parent == null) {
				throw new Fail(404, "no such comment");
			}
		}
		Map<String, Object> c = object("id", Long.valueOf(nextComment++), "tid", Long.valueOf(tid), "cid",
				str(p, "cid") == null ? "" : str(p, "cid"), "content", str(p, "c") == null ? "" : str(p, "c"),
				"created_at", now(), "replies", new ArrayList<Object>());
		if (parent != null) {
			c.put("parent", parent.get("id"));
			((List<Object>) parent.get("replies")).add(c);
		}
		comments.add(c);
		return "success";
	}

	/** The newest top-level comments of all toilets made at or before t (device time, "yyyy-MM-dd HH:mm:ss"). */
	private List<Object> squatFeed(Map<String, Object> p) {
		String t = need(p, "t");
		int size = (int) num(p, "s", 1, 100);
		if (!"b".equals(need(p, "d"))) {
			throw new Fail(400, "d");
		}
		List<Object> out = new ArrayList<Object>();
		for (int k = comments.size() - 1; k >= 0 && out.size() < size; k--) {
			Map<String, Object> c = comments.get(k);
			if (c.get("parent") != null || ((String) c.get("created_at")).compareTo(t) > 0) {
				continue;
			}
			Map<String, Object> toilet = toilets.get(c.get("tid"));
			Map<String, Object> at = toilet.get("place") != null ? places.get(toilet.get("place")) : toilet;
			double[] gcj = gcj(at);
			String city = (String) toilet.get("city");
			if (city == null || "null".equals(city)) {
				String cid = (String) c.get("cid");
				city = cid.length() > 0 ? (String) client(cid).get("city") : null;
			}
			Map<String, Object> j = object("id", c.get("id"), "toilet_id", c.get("tid"), "lat", gcj[0], "lon", gcj[1],
					"city", city == null ? "附近" : city);
			j.putAll(commentJson(c, true));
			out.add(j);
		}
		return out;
	}

	// fun

	private Map<String, Object> program(String id) {
		return find(programs, id);
	}

	private Map<String, Object> find(List<Map<String, Object>> list, String id) {
		for (Map<String, Object> m : list) {
			if (String.valueOf(m.get("id")).equals(id)) {
				return m;
			}
		}
		throw new Fail(404, "no such id " + id);
	}

	private Map<String, Object> funItem(String id) {
		for (List<Map<String, Object>> list : items.values()) {
			for (int k = 0; list != null && k < list.size(); k++) {
				if (String.valueOf(list.get(k).get("id")).equals(id)) {
					return list.get(k);
				}
			}
		}
		throw new Fail(404, "no such item " + id);
	}

	private Map<String, Object> content(String pid, Map<String, Object> p) {
		List<Map<String, Object>> list = items.get(id(program(pid)));
		int page = (int) num(p, "p", 1, Integer.MAX_VALUE);
		List<Object> out = new ArrayList<Object>();
		for (int k = (page - 1) * PAGE; list != null && k < list.size() && k < page * PAGE; k++) {
			out.add(list.get(k));
		}
		return object("result", out);
	}

	private String funComment(Map<String, Object> p) {
		Map<String, Object> item = funItem(need(p, "id"));
		String text = need(p, "c");
		if (text.trim().length() == 0) {
			throw new Fail(400, "empty comment");
		}
		funComments.add(object("id", Long.valueOf(nextComment++), "item", item.get("id"), "cid",
				str(p, "cid") == null ? "" : str(p, "cid"), "content", text, "created_at", now()));
		return "success";
	}

	private Map<String, Object> funComments(Map<String, Object> p) {
		Object itemId = funItem(need(p, "id")).get("id");
		int page = (int) num(p, "p", 1, Integer.MAX_VALUE);
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> c : funComments) {
			if (c.get("item").equals(itemId)) {
				all.add(0, c);
			}
		}
		List<Object> out = new ArrayList<Object>();
		for (int k = (page - 1) * PAGE; k < all.size() && k < page * PAGE; k++) {
			out.add(commentJson(all.get(k), false));
		}
		return object("page_total", Long.valueOf((all.size() + PAGE - 1) / PAGE), "result", out);
	}

	private String count(String key) {
		Integer n = counts.get(key);
		counts.put(key, n = Integer.valueOf(n == null ? 1 : n + 1));
		return String.valueOf(n);
	}

	// files

	private Reply file(String path) {
		String name = path.startsWith(PIC_PATH) ? path.substring(PIC_PATH.length()) : null;
		if (name != null && pictures.containsKey(name)) {
			return new Reply(200, "image/jpeg", pictures.get(name));
		}
		if (!files.contains(path)) {
			return Reply.text(404, "not found");
		}
		String lower = path.toLowerCase();
		if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
			// a plain picture of a colour of its own
			return new Reply(200, "image/png", StandInServer.png(120, 90, 0x404040 | (path.hashCode() & 0xbfbfbf)));
		}
		if (lower.endsWith(".apk")) {
			return new Reply(200, "application/vnd.android.package-archive", ("stand-in package " + path).getBytes());
		}
		try {
			return new Reply(200, "text/html; charset=utf-8", ("<html><head><title>stand-in</title></head><body>stand-in page "
					+ path + "</body></html>").getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	// helpers

	private static long id(Map<String, Object> m) {
		return ((Number) m.get("id")).longValue();
	}

	/** Pairs of key and value, in order; null values are left out on writing. */
	private static Map<String, Object> object(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int k = 0; k < kv.length; k += 2) {
			m.put((String) kv[k], kv[k + 1]);
		}
		return m;
	}

	private static String str(Map<String, Object> p, String key) {
		Object v = p.get(key);
		return v == null ? null : v.toString();
	}

	private static String need(Map<String, Object> p, String key) {
		String v = str(p, key);
		if (v == null) {
			throw new Fail(400, "missing " + key);
		}
		return v;
	}

	/** A whole number in min..max (a JSON number or its text). */
	private static long num(Map<String, Object> p, String key, long min, long max) {
		Object v = p.get(key);
		long n = v instanceof Number ? ((Number) v).longValue() : Long.parseLong(need(p, key).trim());
		if (v instanceof Double && (Double) v != n || n < min || n > max) {
			throw new Fail(400, key + " out of range");
		}
		return n;
	}

	/** As num from 0 to max, 0 when absent. */
	private static long opt(Map<String, Object> p, String key, long max) {
		return p.get(key) == null ? 0 : num(p, key, 0, max);
	}

	private static String now() {
		// device time: the stand-in runs beside the device
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> body(String body) {
		Object o = Json.parse(body);
		if (!(o instanceof Map)) {
			throw new Fail(400, "a JSON object expected");
		}
		return (Map<String, Object>) o;
	}

	private static Map<String, Object> query(String raw) {
		Map<String, Object> m = new HashMap<String, Object>();
		if (raw == null || raw.length() == 0) {
			return m;
		}
		try {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				// a bare key is an empty value
				m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return m;
	}

	/** Metres from the point to the WGS-84 place of m, to a tenth. */
	private static Double distance(double lat, double lon, Map<String, Object> m) {
		double lat2 = ((Number) m.get("lat")).doubleValue(), lon2 = ((Number) m.get("lon")).doubleValue();
		double dLat = Math.toRadians(lat2 - lat), dLon = Math.toRadians(lon2 - lon);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return Double.valueOf(Math.round(6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * 10) / 10.0);
	}

	/** WGS-84 to GCJ-02 by the Baidu stand-in's formula, to 6 decimals. */
	private static double[] gcj(Map<String, Object> m) {
		double[] g = CoordinateConvert.wgs84ToGcj(((Number) m.get("lat")).doubleValue(), ((Number) m.get("lon")).doubleValue());
		return new double[] { Math.round(g[0] * 1e6) / 1e6, Math.round(g[1] * 1e6) / 1e6 };
	}
}
