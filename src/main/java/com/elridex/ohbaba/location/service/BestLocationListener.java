/*
 * Background service that owns the shared BMapManager on Ohbabad.ohbabaApp. onCreate builds and
 * initialises it if absent, registers for location updates and starts it. onDestroy tears it down.
 * Every non-null fix is stored in myLocation, but only the first one while locationFlag is false
 * sends CURRENT_LOCATION_UPDATE.
 */
package com.elridex.ohbaba.location.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.LocationListener;
import com.elridex.ohbaba.Ohbabad;
import com.elridex.ohbaba.activity.MainActivity;
import com.elridex.ohbaba.location.MyGeneralListener;

public class BestLocationListener extends Service implements LocationListener {

    @Override
    public void onCreate() {
        super.onCreate();

        if (Ohbabad.ohbabaApp.mBMapMan == null) {
            Ohbabad.ohbabaApp.mBMapMan = new BMapManager(this);
            Ohbabad.ohbabaApp.mBMapMan.init(Ohbabad.mStrKey, new MyGeneralListener());
        }

        // 向系统定位控制中心申请更新定位
        Ohbabad.ohbabaApp.mBMapMan.getLocationManager().requestLocationUpdates(this);

        Ohbabad.ohbabaApp.mBMapMan.start();
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
    	super.onStart(intent, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Ohbabad.ohbabaApp.mBMapMan != null) {
            Ohbabad.ohbabaApp.mBMapMan.stop();
            Ohbabad.ohbabaApp.mBMapMan.getLocationManager().removeUpdates(this);
            Ohbabad.ohbabaApp.mBMapMan.destroy();
            // Clearing the field lets the null check in onCreate create a fresh manager next time.
            Ohbabad.ohbabaApp.mBMapMan = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding.
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            Ohbabad.ohbabaApp.myLocation = location;
            
            if(Ohbabad.ohbabaApp.locationFlag == false) {
                Ohbabad.ohbabaApp.locationFlag = true;
                Intent intent = new Intent(MainActivity.CURRENT_LOCATION_UPDATE);
                sendBroadcast(intent);
            }
        }
    }

}
