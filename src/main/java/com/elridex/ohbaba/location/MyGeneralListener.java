/*
 * Receives the map SDK's global callbacks: a network error shows a long toast saying the network
 * is unavailable and broadcasts CURRENT_LOCATION_UPDATE, while a permission error marks the app's
 * key invalid through m_bKeyRight.
 */
package com.elridex.ohbaba.location;

import android.content.Intent;
import android.widget.Toast;

import com.baidu.mapapi.MKGeneralListener;
import com.elridex.ohbaba.Ohbabad;
import com.elridex.ohbaba.activity.MainActivity;

public class MyGeneralListener implements MKGeneralListener {
    
    @Override
    public void onGetNetworkState(int iError) {
        Toast.makeText(Ohbabad.ohbabaApp.getApplicationContext(), "网络不可用，请检查网络！",
                Toast.LENGTH_LONG).show();
        
        Intent intent = new Intent(MainActivity.CURRENT_LOCATION_UPDATE);
        Ohbabad.ohbabaApp.sendBroadcast(intent);
    }

    @Override
    public void onGetPermissionState(int iError) {
        //授权Key错误：
        Ohbabad.ohbabaApp.m_bKeyRight = false;
    }
}
