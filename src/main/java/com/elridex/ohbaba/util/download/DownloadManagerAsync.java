package com.elridex.ohbaba.util.download;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads one URL to a file off the UI thread; the listener hears of the connection, the
 * percentage done, the saved path or the error on the UI thread.
 */
public class DownloadManagerAsync {

	public interface DownloadListener {
		void onDownloadConnect(DownloadManagerAsync download);

		// progress: 0..100
		void onDownloadUpdate(DownloadManagerAsync download, int progress);

		// result: 保存的文件路径
		void onDownloadComplete(DownloadManagerAsync download, Object result);

		void onDownloadError(DownloadManagerAsync download, Exception error);
	}

	// 连接成功时publishProgress的值
	private static final int CONNECTED = -1;

	private DownloadListener listener;

	public DownloadManagerAsync() {
	}

	public void setDownloadListener(DownloadListener listener) {
		this.listener = listener;
	}

	/**
	 * Starts the download.
	 */
	public void download(String url, String savePath) {
		// 用线程池执行，长时间的下载不挡住其它AsyncTask（如图片加载）
		new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, savePath);
	}

	private class DownloadTask extends AsyncTask<String, Integer, String> {

		private Exception error;

		@Override
		protected String doInBackground(String... params) {
			File file = new File(params[1]);
			try {
				URLConnection conn = new URL(params[0]).openConnection();
				// an HTTP error status throws here
				InputStream in = conn.getInputStream();
				publishProgress(CONNECTED);
				int length = conn.getContentLength();
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					long done = 0;
					int percent = 0;
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
						done += n;
						// 百分比变了才通知（每次通知都会重发通知栏）
						if (length > 0 && done * 100 / length > percent) {
							percent = (int) (done * 100 / length);
							publishProgress(percent);
						}
					}
				} finally {
					out.close();
					in.close();
				}
				return file.getAbsolutePath();
			} catch (Exception e) {
				error = e;
				return null;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (values[0] == CONNECTED) {
				listener.onDownloadConnect(DownloadManagerAsync.this);
			} else {
				listener.onDownloadUpdate(DownloadManagerAsync.this, values[0]);
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (error != null) {
				listener.onDownloadError(DownloadManagerAsync.this, error);
			} else {
				listener.onDownloadComplete(DownloadManagerAsync.this, result);
			}
		}
	}
}
