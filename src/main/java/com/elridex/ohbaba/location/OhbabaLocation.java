/*
 * Keeps one position in three coordinate systems (Baidu, the one named Google, and GPS), so
 * setting any one latitude or longitude rewrites the other two. Each setter stores its value and
 * calls setOffset on the pair of its own system. It then derives Baidu by adding an offset and the
 * others by subtracting one. Latitude and longitude are set separately, so the first of the two
 * calls works with the other component still at its previous value (0 on a new object), and only
 * the second call sees the full pair.
 */
package com.elridex.ohbaba.location;

import com.baidu.mapapi.CoordinateConvert;
import com.baidu.mapapi.GeoPoint;

public class OhbabaLocation {

    // 经纬度信息
    // 百度地图的生成坐标
    private double mBaiduLocationLat;
    private double mBaiduLocationLng;

    // 谷歌地图坐标
    private double mGoogleLocationLat;
    private double mGoogleLocationLng;

    // GPS坐标
    private double mGPSLat;
    private double mGPSLng;
    
    /**
     * Baidu minus WGS-84 in degrees, as [lat, lng], measured at the last point passed to
     * setOffset.
     */
    private double[] offsetGps2Baidu = new double[2];
    /**
     * Same difference for the GCJ-to-Baidu conversion.
     */
    private double[] offsetGoogle2Baidu = new double[2];

    public double getmBaiduLocationLat() {
        return mBaiduLocationLat;
    }

    /**
     * The offsets are measured with the Baidu point itself as input, so the derived Google and GPS
     * values are an approximation that assumes the offset barely changes over that distance.
     */
    public void setmBaiduLocationLat(double aBaiduLocationLat) {
        this.mBaiduLocationLat = aBaiduLocationLat;
        setOffset(new double[] { mBaiduLocationLat, mBaiduLocationLng });

        mGoogleLocationLat = mBaiduLocationLat - offsetGoogle2Baidu[0];
        mGoogleLocationLng = mBaiduLocationLng - offsetGoogle2Baidu[1];

        mGPSLat = mBaiduLocationLat - offsetGps2Baidu[0];
        mGPSLng = mBaiduLocationLng - offsetGps2Baidu[1];
    }

    public double getmBaiduLocationLng() {
        return mBaiduLocationLng;
    }

    public void setmBaiduLocationLng(double aBaiduLocationLng) {
        this.mBaiduLocationLng = aBaiduLocationLng;
        setOffset(new double[] { mBaiduLocationLat, mBaiduLocationLng });

        mGoogleLocationLat = mBaiduLocationLat - offsetGoogle2Baidu[0];
        mGoogleLocationLng = mBaiduLocationLng - offsetGoogle2Baidu[1];

        mGPSLat = mBaiduLocationLat - offsetGps2Baidu[0];
        mGPSLng = mBaiduLocationLng - offsetGps2Baidu[1];
    }

    public double getmGoogleLocationLat() {
        return mGoogleLocationLat;
    }

    /**
     * Baidu is rebuilt by adding the GCJ offset; GPS then subtracts the WGS-84 offset, which was
     * also measured at the Google point.
     */
    public void setmGoogleLocationLat(double aGoogleLocationLat) {
        this.mGoogleLocationLat = aGoogleLocationLat;
        setOffset(new double[] { mGoogleLocationLat, mGoogleLocationLng });

        mBaiduLocationLat = mGoogleLocationLat + offsetGoogle2Baidu[0];
        mBaiduLocationLng = mGoogleLocationLng + offsetGoogle2Baidu[1];

        mGPSLat = mBaiduLocationLat - offsetGps2Baidu[0];
        mGPSLng = mBaiduLocationLng - offsetGps2Baidu[1];
    }

    public double getmGoogleLocationLng() {
        return mGoogleLocationLng;
    }

    public void setmGoogleLocationLng(double aGoogleLocationLng) {
        this.mGoogleLocationLng = aGoogleLocationLng;
        setOffset(new double[] { mGoogleLocationLat, mGoogleLocationLng });

        mBaiduLocationLat = mGoogleLocationLat + offsetGoogle2Baidu[0];
        mBaiduLocationLng = mGoogleLocationLng + offsetGoogle2Baidu[1];

        mGPSLat = mBaiduLocationLat - offsetGps2Baidu[0];
        mGPSLng = mBaiduLocationLng - offsetGps2Baidu[1];
    }

    public double getmGPSLat() {
        return mGPSLat;
    }

    /**
     * Mirrors the Google setters, using the WGS-84 offset to rebuild Baidu.
     */
    public void setmGPSLat(double aGPSLat) {
        this.mGPSLat = aGPSLat;
        setOffset(new double[] { mGPSLat, mGPSLng });

        mBaiduLocationLat = mGPSLat + offsetGps2Baidu[0];
        mBaiduLocationLng = mGPSLng + offsetGps2Baidu[1];

        mGoogleLocationLat = mBaiduLocationLat - offsetGoogle2Baidu[0];
        mGoogleLocationLng = mBaiduLocationLng - offsetGoogle2Baidu[1];
    }

    public double getmGPSLng() {
        return mGPSLng;
    }

    public void setmGPSLng(double aGPSLng) {
        this.mGPSLng = aGPSLng;
        setOffset(new double[] { mGPSLat, mGPSLng });

        mBaiduLocationLat = mGPSLat + offsetGps2Baidu[0];
        mBaiduLocationLng = mGPSLng + offsetGps2Baidu[1];

        mGoogleLocationLat = mBaiduLocationLat - offsetGoogle2Baidu[0];
        mGoogleLocationLng = mBaiduLocationLng - offsetGoogle2Baidu[1];
    }

    // 百度地图对应的offset
    private void setOffset(double[] latlng) {
        // GeoPoint takes integer microdegrees; the cast truncates toward zero, e.g. 39.9151238
        // becomes 39915123.
        GeoPoint latlngP = new GeoPoint((int) (latlng[0] * 1E6), (int) (latlng[1] * 1E6));
        GeoPoint converPoint;
        
        converPoint = CoordinateConvert
        .bundleDecode(CoordinateConvert.fromWgs84ToBaidu(latlngP));
        // Each offset is the converted value minus the input, divided back from microdegrees to
        // degrees.
        offsetGps2Baidu[0] = converPoint.getLatitudeE6() / 1e6 - latlng[0];
        offsetGps2Baidu[1] = converPoint.getLongitudeE6() / 1e6 - latlng[1];

        converPoint= CoordinateConvert
        .bundleDecode(CoordinateConvert.fromGcjToBaidu(latlngP));
        offsetGoogle2Baidu[0] = converPoint.getLatitudeE6() / 1e6 - latlng[0];
        offsetGoogle2Baidu[1] = converPoint.getLongitudeE6() / 1e6 - latlng[1];

    }
    
    /**
     * Returns the offset, not the converted point, for mapType 0 (WGS-84) or 1 (GCJ) without
     * touching any field; any other mapType leaves converPoint null and returns {0, 0}.
     */
    public double[] converLatLng(double[] latlng, int mapType) {
        GeoPoint latlngP = new GeoPoint((int) (latlng[0] * 1E6), (int) (latlng[1] * 1E6));
        GeoPoint converPoint = null;
        double[] resLatlng = new double[2];
        if(mapType == 0) {
            converPoint = CoordinateConvert
            .bundleDecode(CoordinateConvert.fromWgs84ToBaidu(latlngP));
        }else if(mapType == 1) {
            converPoint= CoordinateConvert
            .bundleDecode(CoordinateConvert.fromGcjToBaidu(latlngP));
        }
        
        if(converPoint != null) {
            resLatlng[0] = converPoint.getLatitudeE6() / 1e6 - latlng[0];
            resLatlng[1] = converPoint.getLongitudeE6() / 1e6 - latlng[1];
        }
        return resLatlng;
    }
    
    

}
