/*
 * Loads pictures through ClientAdapter.downloadImage, waiting on its callback, and checks the
 * files left in the app's image folder: a cache file named after the picture that is read back in
 * place of the network, a hash-named one for a small coupon PNG, and no .tmp files after a success
 * or a miss.
 */
package com.elridex.ohbaba.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.Base64;

import com.elridex.ohbaba.Ohbabad;
import com.elridex.ohbaba.TestSupport;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ClientAdapter.downloadImage against the stand-in's pictures, and the image cache. */
@RunWith(RobolectricTestRunner.class)
public class ImageDownloadTest {

	/** A 1 x 1 PNG. */
	private static final String DOT = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

	@Before
	public void setUp() {
		TestSupport.startServer();
	}

	private static Bitmap load(String url) {
		// One-element arrays let the callback write results the lambda cannot assign to locals;
		// done is kept apart because a null bitmap is a valid answer.
		final Bitmap[] result = { null };
		final boolean[] done = { false };
		ClientAdapter.downloadImage(url, bm -> {
			result[0] = bm;
			done[0] = true;
		});
		assertTrue("callback", TestSupport.idleUntil(() -> done[0], 20000));
		return result[0];
	}

	/** Temp files left in the image folder. */
	private static int temps() {
		return new File(Ohbabad.ohbabaApp.getImagePath()).list((dir, name) -> name.endsWith(".tmp")).length;
	}

	@Test
	public void imageIsCachedUnderItsNameAndReadBack() throws Exception {
		String url = "http://www.service.example/ohbaba/interface/icon/magic_2.png";
		Bitmap downloaded = load(url);
		assertNotNull(downloaded);
		assertEquals(120, downloaded.getWidth());
		File cached = new File(Ohbabad.ohbabaApp.getImagePath(), "magic_2.png");
		assertTrue(cached.exists());

		// the second load reads the cache: a picture put there in its place comes back
		FileOutputStream out = new FileOutputStream(cached);
		out.write(Base64.decode(DOT, Base64.DEFAULT));
		out.close();
		// Width 1 rather than 120 shows the second load came from the file, not the network.
		assertEquals(1, load(url).getWidth());
		assertEquals(0, temps());
	}

	@Test
	public void smallPngIsCachedByHashWithPngName() {
		String url = "http://www.service.example/ohbaba/interface/coupon/coupon_33_small.png";
		assertNotNull(load(url));
		// The file is named from the URL's hash, e.g. a hashCode of -123 gives 123.png.
		assertTrue(new File(Ohbabad.ohbabaApp.getImagePath(), Math.abs(url.hashCode()) + ".png").exists());
	}

	@Test
	public void missingImageReachesCallbackAsNull() {
		assertNull(load("http://www.service.example/ohbaba/interface/pic/no_such_picture.jpg"));
		// A failed download must leave no temporary file behind.
		assertEquals(0, temps());
	}
}
