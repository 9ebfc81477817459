/*
 * Lets an image download hand its decoded bitmap, or null, back to the caller.
 */
package com.elridex.ohbaba.util.download;

import android.graphics.Bitmap;

public interface ImageCallback {
	
	public void onFinished(final Bitmap bm);
}
