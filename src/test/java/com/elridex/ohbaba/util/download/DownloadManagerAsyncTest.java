/*
 * Runs DownloadManagerAsync on file: URLs and records each listener call as a word in heard, then
 * checks the order of calls, the error or result, and the saved bytes.
 */
package com.elridex.ohbaba.util.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elridex.ohbaba.TestSupport;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** APK download: what the listener hears, and where the file is saved. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerAsyncTest {

	/**
	 * Fresh for each test, since JUnit builds a new instance per test method.
	 */
	private final List<String> heard = new ArrayList<>();
	private Exception error;
	private Object result;

	private void download(String url, File target) {
		DownloadManagerAsync download = new DownloadManagerAsync();
		download.setDownloadListener(new DownloadManagerAsync.DownloadListener() {
			public void onDownloadConnect(DownloadManagerAsync d) {
				heard.add("connect");
			}

			public void onDownloadUpdate(DownloadManagerAsync d, int progress) {
				heard.add(progress + "%");
			}

			public void onDownloadComplete(DownloadManagerAsync d, Object r) {
				result = r;
				heard.add("complete");
			}

			public void onDownloadError(DownloadManagerAsync d, Exception e) {
				error = e;
				heard.add("error");
			}
		});
		download.download(url, target.getAbsolutePath());
		// Waits until either complete or error has fired, for at most 10 seconds.
		assertTrue(TestSupport.idleUntil(() -> result != null || error != null, 10000));
	}

	@Test
	public void unreadableUrlReportsAnError() throws Exception {
		File dir = Files.createTempDirectory("dl").toFile();
		File target = new File(dir, "game.apk");
		// A file URL to a file that does not exist fails before any connect or progress call.
		download(new File(dir, "missing.apk").toURI().toString(), target);
		assertEquals(List.of("error"), heard);
		assertTrue(error instanceof FileNotFoundException);
	}

	@Test
	public void readableUrlIsSavedAndReportedWithItsPath() throws Exception {
		File dir = Files.createTempDirectory("dl").toFile();
		byte[] apk = new byte[20000];
		for (int i = 0; i < apk.length; i++) {
			// The cast wraps, so bytes run 0..127, then -128..-1, and repeat; e.g. i = 300 gives
			// 44.
			apk[i] = (byte) i;
		}
		File source = new File(dir, "src.apk");
		Files.write(source.toPath(), apk);
		File target = new File(dir, "game.apk");
		download(source.toURI().toString(), target);
		assertEquals("connect", heard.get(0));
		// Progress calls between connect and the end are not checked one by one; only the final
		// 100% before complete is.
		assertEquals("100%", heard.get(heard.size() - 2));
		assertEquals("complete", heard.get(heard.size() - 1));
		// The result's text is the target's absolute path.
		assertEquals(target.getAbsolutePath(), result.toString());
		assertArrayEquals(apk, Files.readAllBytes(target.toPath()));
	}
}
