/*
 * Turns two latitude/longitude points into a compass bearing and rotates an arrow drawable to
 * match, through static methods that share no state. calculateAngle passes the north–south and
 * east–west distances from the two distance methods to atan2. Both distances are non-negative
 * kilometres. It then folds the result by quadrant so that 0 is north and 90 is east, growing
 * clockwise up to 360.
 */
package com.elridex.ohbaba.location;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.elridex.ohbaba.Ohbabad;
import com.elridex.ohbaba.R;

public class DynamicDirection {
    static final float PI = 3.1415927f;
    static final float EARTH_RADIUS = 6371.004f;
    /**
     * Number of latitude slices used when summing east–west distance.
     */
    static final int MAX_LENGTH = 10;
    
    public static Bitmap rotatePicture(float degree) {
        Bitmap mySourceBmp = BitmapFactory.decodeResource(Ohbabad.ohbabaApp.getResources(), R.drawable.arrow);
        Matrix mMatrix = new Matrix();
        //设置旋转的角度
        mMatrix.postRotate(degree);
        //生成新的图片
        Bitmap bitmap = Bitmap.createBitmap(mySourceBmp, 0, 0, mySourceBmp.getWidth(), mySourceBmp.getHeight(),
                mMatrix, true);

        return bitmap;
    }

    public static float calculateLatDistance(float srcLat, float desLat) {
        float latDistance = srcLat - desLat;
        if (latDistance < 0) {
            latDistance = -1 * latDistance;
        }
        return latDistance / 180 * PI * EARTH_RADIUS;
    }

    /**
     * Sums ten equal longitude slices, each scaled by the cosine of a latitude stepped from srcLat
     * toward desLat, sampling at each slice's start.
     */
    public static float calculateLngDistance(float srcLat, float srcLng, float desLat, float desLng) {
        float lngDistance = 0;

        float latIn = srcLat;
        float latStep = 0;
        float lngStep = 0;
        latStep = (desLat - srcLat) / MAX_LENGTH;
        lngStep = srcLng - desLng;
        if (lngStep < 0) {
            lngStep = -1 * lngStep;
        }
        lngStep = lngStep / MAX_LENGTH;
        for (int i = 0; i < MAX_LENGTH; i++) {
            float tempDistance = 0;
            tempDistance = lngStep / 180 * PI * EARTH_RADIUS;

            lngDistance += tempDistance * Math.cos(latIn / 180 * PI);
            latIn += latStep;
        }
        return lngDistance;
    }

    /**
     * Example: from (0,0) to (1,1) both distances are about 111.2 km, atan2 gives π/4 and the
     * result is about 45; to (1,-1) it becomes 2π−π/4, about 315.
     */
    public static float calculateAngle(float srcLat, float srcLng, float desLat, float desLng) {
        float latDistance = calculateLatDistance(srcLat, desLat);
        float lngDistance = calculateLngDistance(srcLat, srcLng, desLat, desLng);
        float angleBetween = (float) Math.atan2(lngDistance, latDistance);

        if (desLng > srcLng) {
            if (desLat >= srcLat) {
            } else {
                angleBetween = PI - angleBetween;
            }
        } else {
            if (desLat >= srcLat) {
                angleBetween = 2 * PI - angleBetween;
            } else {
                angleBetween += PI;
            }
        }
        return angleBetween / PI * 180;
    }
}
