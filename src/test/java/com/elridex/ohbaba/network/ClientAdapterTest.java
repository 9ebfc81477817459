package com.elridex.ohbaba.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elridex.ohbaba.TestSupport;
import com.elridex.ohbaba.activity.MainActivity;
import com.elridex.ohbaba.model.Toilet;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Requests as ClientAdapter builds them, answered by the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ClientAdapterTest {

	@Before
	public void setUp() {
		TestSupport.startServer();
	}

	/** Runs one request and waits for its callback; returns what the callback got. */
	static String call(Consumer<RESTCallback> request) {
		final String[] result = { null };
		final boolean[] done = { false };
		request.accept(r -> {
			result[0] = r;
			done[0] = true;
		});
		assertTrue("callback", TestSupport.idleUntil(() -> done[0], 20000));
		return result[0];
	}

	@Test
	public void getWithEmptyValueGetsAnId() {
		// a device without an id: "imei" goes as a bare key
		String cid = call(cb -> ClientAdapter.getClientId("1", null, "standin", cb));
		assertTrue(cid, cid.matches("\\d+"));
	}

	@Test
	public void postBodyIsKeptAndReadBack() throws Exception {
		String cid = call(cb -> ClientAdapter.getClientId("1", null, "standin", cb));
		assertNotNull(call(cb -> ClientAdapter.reportUserInfo(cid, "蹲友小明", "ming@example.com", "3_6", cb)));
		JSONObject info = new JSONObject(call(cb -> ClientAdapter.getUserInfo(cid, cb)));
		assertEquals("蹲友小明", info.getString("nick"));
		assertEquals("ming@example.com", info.getString("email"));
		assertEquals("3_6", info.getString("avatar_code"));
	}

	@Test
	public void fixedHostCorrectionChangesTheToilet() throws Exception {
		MainActivity.mClientId = call(cb -> ClientAdapter.getClientId("1", null, "standin", cb));
		// a toilet of this test's own, at a point no seed toilet is near
		double lat = 29.563, lon = 106.551;
		assertNotNull(call(cb -> ClientAdapter.reportNewToilet(0, 1, 2, 3, "解放碑东侧", 1, lat, lon, null, null, 0, 2,
				3, "8:00-20:00", MainActivity.mClientId, cb)));
		Toilet toilet = nearest(lat, lon);
		assertEquals("解放碑东侧", toilet.getDescription());
		assertEquals(0.0, toilet.getDistance(), 0.0);
		assertEquals(0, toilet.getFly());
		assertEquals(2, toilet.getMaleCubicleNumber());

		// fly goes to the fixed host, as a GET
		assertNotNull(call(cb -> ClientAdapter.flyCorrect(toilet.getId(), 4, cb)));
		assertEquals(4, nearest(lat, lon).getFly());
	}

	private static Toilet nearest(double lat, double lon) throws Exception {
		JSONArray toilets = new JSONObject(call(cb -> ClientAdapter.getNearByToilet(lat, lon, "重庆", cb)))
				.getJSONArray("toilets");
		assertEquals(1, toilets.length());
		return new Toilet(toilets.getJSONObject(0), 0, 0);
	}

	@Test
	public void pathIdCommandGivesThatProgramsPage() throws Exception {
		// get_content/1?p=2: the eleventh joke of program 1
		JSONArray page = new JSONObject(call(cb -> ClientAdapter.getJoke(1, 2, cb))).getJSONArray("result");
		assertEquals(1, page.length());
		assertEquals(5511, page.getJSONObject(0).getInt("id"));
	}

	@Test
	public void answerOtherThan200ReachesCallbackAsNull() {
		// an unknown toilet (404), an unknown program in the path (404), a report without a fix (499)
		assertNull(call(cb -> ClientAdapter.rateCorrect(1L, 5, cb)));
		assertNull(call(cb -> ClientAdapter.getJoke(99, 1, cb)));
		assertNull(call(cb -> ClientAdapter.reportNewToilet(0, 0, 0, 0, "无定位", 0, 0, 0, null, null, 0, 1, 1, "", "",
				cb)));
	}
}
