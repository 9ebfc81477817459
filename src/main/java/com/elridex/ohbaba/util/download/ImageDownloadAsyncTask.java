/*
 * Loads one image URL off the UI thread and hands the decoded Bitmap to an ImageCallback. It reads
 * a cached copy from the app's image directory when there is one and downloads only otherwise. The
 * constructor builds an HTTP client that goes through a WAP gateway when Ohbabad.wapFlag selects
 * one. doInBackground picks a cache name, streams the response into a temp file, decodes it and
 * renames it into the cache; the client is shut down at the end of each run.
 */
package com.elridex.ohbaba.util.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.elridex.ohbaba.Ohbabad;
import com.elridex.ohbaba.R;
import com.elridex.ohbaba.network.ErrorCode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class ImageDownloadAsyncTask extends AsyncTask<String, Integer, Bitmap> {

	private DefaultHttpClient httpClient;
	private ImageCallback callback;
	/**
	 * Set only for URLs that end in a lowercase image extension and lack "small"; the downloaded
	 * bytes then go through ImageSHA1 before decoding.
	 */
	private boolean isNeedSHA1;

	public ImageDownloadAsyncTask(ImageCallback callback) {
		super();
		this.callback	= callback;
		HttpParams myParams = new BasicHttpParams();
		String wapResult = null;
		// 1: CMWAP, 2: CTWAP
		if (Ohbabad.wapFlag == 1) {
			wapResult	= Ohbabad.ohbabaApp.getString(R.string.cmwapgateway);
		} else if (Ohbabad.wapFlag == 2){
			wapResult	= Ohbabad.ohbabaApp.getString(R.string.ctwapgateway);
		}
		// Any other wapFlag leaves wapResult null, so requests go direct; a selected gateway is
		// used as an HTTP proxy on port 80.
		if (wapResult!=null) {
			HttpHost proxy = new HttpHost(wapResult, 80, "http");
			myParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}
		httpClient	= new DefaultHttpClient(myParams);		
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		String imageName;
		Bitmap bmpFile = null;
		File tmpFile = null;
		FileOutputStream fileOS = null;
		String imageUrl = params[0];
		try {
			// URLs containing "small" are cached under the absolute hash of the URL plus .png or
			// .jpg, e.g. hash -42 gives "42.jpg".
			if (imageUrl.contains("small")) {
				String extendName	= ".jpg";
				if (imageUrl.toLowerCase().endsWith(".jpg")||imageUrl.toLowerCase().endsWith(".jpeg")) {
					extendName	= ".jpg";
				} else if (imageUrl.toLowerCase().endsWith(".png")) {
					extendName	= ".png";
				}
				imageName			= String.valueOf(Math.abs(imageUrl.hashCode()))+extendName;
			} else {
				// These checks are case-sensitive, so only lowercase extensions keep the URL's
				// last path segment as the cache name; all others fall back to the hashed name.
				if (imageUrl.endsWith(".png")||imageUrl.endsWith(".jpg")||imageUrl.endsWith(".jpeg")) {
					imageName	= imageUrl.substring(imageUrl.lastIndexOf("/")+1);
					isNeedSHA1	= true;
				} else {
					String extendName	= ".jpg";
					if (imageUrl.toLowerCase().endsWith(".jpg")||imageUrl.toLowerCase().endsWith(".jpeg")) {
						extendName	= ".jpg";
					} else if (imageUrl.toLowerCase().endsWith(".png")) {
						extendName	= ".png";
					}
					imageName			= String.valueOf(Math.abs(imageUrl.hashCode()))+extendName;
				}

			}
			
			String IGname=imageName.substring(0,imageName.indexOf("."));
			String fullPathName			= Ohbabad.ohbabaApp.getImagePath()+"/"+imageName;
			File file					= new File(fullPathName);
			// The temp file is created even when a cached copy exists; the finally block deletes
			// it.
			tmpFile	= File.createTempFile(imageName, null, new File(Ohbabad.ohbabaApp.getImagePath()));			

			tmpFile.deleteOnExit();
			if (file.exists()) {
				bmpFile	= BitmapFactory.decodeFile(fullPathName);
			} else {
				HttpGet get = new HttpGet(imageUrl);
				HttpResponse response = httpClient.execute(get);

				// Any other status writes nothing and returns null.
				if(response.getStatusLine().getStatusCode() == ErrorCode.OK){
					HttpEntity entity = response.getEntity();
					InputStream streamFromServer = entity.getContent();
					fileOS = new FileOutputStream(tmpFile);

					int b;
					while((b=streamFromServer.read())!=-1) {
						fileOS.write(b);
					}
					streamFromServer.close();
					fileOS.close();
					if (isNeedSHA1) {
						ImageSHA1 sha1	= new ImageSHA1();
						sha1.getDigestOfString(getBytesFromFile(tmpFile));
					}
					// Decoding happens before the rename; once renamed, the next request for this
					// URL is served from the cache file.
					bmpFile	= BitmapFactory.decodeFile(tmpFile.getAbsolutePath());
					// move the downloaded temp file into the image cache
					tmpFile.renameTo(file);
				} 
			}
		} catch(Exception e) {
			// Any failure returns whatever was decoded so far, usually null.
			e.printStackTrace();
		} finally {
			// Whatever the answer, the file and the connection are let go, and a temp file that was
			// not moved into the cache is removed.
			if (fileOS != null) {
				try {
					fileOS.close();
				} catch (IOException e) {
				}
			}
			if (tmpFile != null) {
				tmpFile.delete();
			}
			httpClient.getConnectionManager().shutdown();
		}
		return bmpFile;
	}


	/**
	 * Reads the whole file into memory in 4096-byte chunks; returns null for a null file or on
	 * IOException.
	 */
	public static byte[] getBytesFromFile(File f) {
		if (f == null) {
			return null;
		}
		try {
			FileInputStream stream = new FileInputStream(f);
			ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
			byte[] b = new byte[4096];
			int n;
			while ((n = stream.read(b)) != -1)  {
				out.write(b, 0, n);
			}
			stream.close();
			out.close();
			return out.toByteArray();
		} catch(IOException e){
			e.printStackTrace();
		}
		return null;
	}	
	
	@Override
	protected void onPostExecute(Bitmap result) {
		// The callback receives null when nothing was decoded.
		callback.onFinished(result);
		super.onPostExecute(result);
	}

	@Override
	protected void onCancelled() {
		// Closes the client's connections when the task is cancelled.
		httpClient.getConnectionManager().shutdown();
		super.onCancelled();
	}
}
