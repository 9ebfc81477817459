/*
 * Shows a grid of downloadable apps kept in an ORMLite table and refreshes them from the server on
 * open. onCreate first shows whatever the table already holds. getData then fetches a JSON array,
 * replaces every stored row with the new items and redisplays them. Each display resets the bitmap
 * list to one empty slot per item and starts one icon download per item; each download that
 * arrives fills its slot and redraws the grid. Tapping a cell launches the item's app if its
 * package is installed, and otherwise offers to download the APK, with progress and completion
 * passed to the notification helpers through the DownloadListener callbacks.
 */
package com.elridex.ohbaba.activity.fun;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elridex.ohbaba.Ohbabad;
import com.elridex.ohbaba.R;
import com.elridex.ohbaba.activity.MainActivity;
import com.elridex.ohbaba.model.FunMagic;
import com.elridex.ohbaba.network.ClientAdapter;
import com.elridex.ohbaba.network.RESTCallback;
import com.elridex.ohbaba.network.RESTWebServiceClient;
import com.elridex.ohbaba.util.DatabaseHelper;
import com.elridex.ohbaba.util.download.DownloadFileManager;
import com.elridex.ohbaba.util.download.DownloadManagerAsync;
import com.elridex.ohbaba.util.download.ImageCallback;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FunMagicActivity extends OrmLiteBaseActivity<DatabaseHelper> implements AdapterView.OnItemClickListener, DownloadManagerAsync.DownloadListener{

    private GridView gridView;  
    private MyAdapter adapter;  
 
    
    /**
     * Items as last read from the table; a grid position is an index into this list and into
     * bitmapLists alike.
     */
    private List<FunMagic> lists;
    /**
     * Kept the same length as lists by addDefaultPic; a null slot shows no image until its icon
     * arrives.
     */
    private ArrayList<Bitmap> bitmapLists = new ArrayList<Bitmap>();
     
     /**
      * Loading dialog created by showProgressDialog and dismissed by the fetch callback on success
      * and on failure.
      */
     private ProgressDialog dialog;
     /**
      * The running fetch, held so the dialog's cancel button can cancel it.
      */
     private RESTWebServiceClient client;
     private DatabaseHelper dbHelper;
     
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fun_magic);
        gridView = (GridView) findViewById(R.id.fun_magic_gridview);  
        gridView.setOnItemClickListener(this);
        adapter = new MyAdapter();
        
        // The stored items are shown before the network fetch starts, so the grid is not empty
        // while loading; a SQLException here is only logged and the fetch still runs.
        dbHelper = getHelper();
        try {
            displayData(dbHelper.getFunMagicDao());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        getData();
    }
    
    private void getData(){
        showProgressDialog();
        // A null result means the fetch failed; any other result is taken to be a JSON array of
        // items.
        client = ClientAdapter.getFunMagic(MainActivity.mClientId, new RESTCallback() {
            
            @Override
            public void onFinished(String result) {
                if(result != null ){
                    try{
                        Dao<FunMagic,Integer> dao = dbHelper.getFunMagicDao();
                        // The reply is parsed before anything is deleted, so a reply that is not a
                        // JSON array throws here and the stored rows stay as they were.
                        JSONArray array = new JSONArray(result);
                        // The table is emptied first so it holds only the items of this reply, not
                        // a mix of old and new ones.
                        if(dao.countOf()>0)
                            dao.delete(dao.queryForAll());
                        int count = array.length();
                        for(int i=0;i<count;i++){
                            JSONObject obj = array.optJSONObject(i);
                            FunMagic funMagic = new FunMagic(obj);
                            dao.create(funMagic);
                        }
                        // The dialog is closed before the redisplay, because displayData starts
                        // one icon download for each item.
                        if(dialog!=null)
                            dialog.dismiss();
                        displayData(dao);
                    }catch (Exception e) {
                       e.printStackTrace();
                       // an unreadable reply ends as a failed fetch, the stored items kept
                       result = null;
                    }
                }
                // Reached both by a null reply and by a reply that failed in the block above,
                // since that block sets result to null.
                if(result == null){
                    if(dialog!=null)
                        dialog.dismiss();
                   Ohbabad.ohbabaApp.showToast(getResources().getString(R.string.network_exception));
                }
                
            }
        });
    }
    
    /**
     * Rereads every row and reattaches the adapter so the grid picks up the new count, then
     * restarts the icon loading. A SQLException is only logged and leaves the previous list in
     * place.
     */
    protected void displayData(Dao<FunMagic, Integer> dao) {
        try {
            lists = dao.queryForAll();
            gridView.setAdapter(adapter);
            addDefaultPic();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Rebuilds bitmapLists as one null per item, for example three items give [null, null, null].
     * getView reads bitmapLists.get(position) for every visible cell, so the list must be at least
     * as long as lists before any download finishes.
     */
    private void addDefaultPic(){
        bitmapLists.clear();
        int count = lists.size();
        for(int i=0;i<count;i++){
            bitmapLists.add(null);
        }
        getBitmap();
    }
    
    /**
     * Starts one download per non-null item; a null item keeps its empty slot.
     */
    private void getBitmap(){
        int count = lists.size();
        for(int i=0;i<count;i++){
            if(lists.get(i)!=null){
                String url = lists.get(i).getIcon();
                downLoadPic(i,url);
            }
        }
    }
    
    /**
     * The item is captured when the request starts, and the callback checks it by identity against
     * the same index in the current list before storing the bitmap.
     */
    private void downLoadPic(final int i,String url){
        final FunMagic item = lists.get(i);
        ClientAdapter.downloadImage(url, new ImageCallback() {
            
            @Override
            public void onFinished(Bitmap result) {
                // an icon of a list since replaced is dropped
                if(result != null && i < lists.size() && lists.get(i) == item){
                    bitmapLists.set(i, result);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
    
    /**
     * The dialog cannot be dismissed with the back key, so the cancel button or the fetch callback
     * is the only way it closes.
     */
    private void showProgressDialog() {
        dialog = new ProgressDialog(this);
        dialog.setMessage(getResources().getString(R.string.loading_data));
        dialog.setIndeterminateDrawable(getResources().getDrawable(
                R.anim.progress));
        dialog.setCancelable(false);
        dialog.setButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // If no fetch has been started yet, cancel only closes the dialog and
                        // shows no toast.
                        if (client != null) {
                            client.cancel(true);
                            Toast.makeText(
                                    FunMagicActivity.this,
                                    getResources()
                                            .getString(R.string.network_cancel),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        dialog.show();
    }
    
    @Override  
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {  
        // The grid position indexes lists directly, so taps rely on lists being the list that the
        // adapter last drew.
        FunMagic funMagic = lists.get(position);
        startOrDownloadProgram(funMagic);
    }
    
    /**
     * Scans every installed package for an exact match with the item's package name. If it is
     * found, the app is started through an explicit ComponentName built from the first activity
     * that answers the MAIN action in that package. This query adds no launcher category, so any
     * MAIN activity of the package can be the first match. If the package is not installed and the
     * item has no URL, the tap does nothing.
     */
    private void startOrDownloadProgram(FunMagic fun) {
        PackageManager pm = getPackageManager();
        List<PackageInfo> packs = pm.getInstalledPackages(0);
        boolean isFound = false;
        for(PackageInfo info : packs) {
            String name = info.packageName;
            if(name.equals(fun.getAndroid_package())) {
                isFound = true;
                break;
            }
        }
        if(isFound) {
            Intent resolveIntent = new Intent();
            resolveIntent.setAction("android.intent.action.MAIN");
            resolveIntent.setPackage(fun.getAndroid_package());
            List<ResolveInfo> resolveinfoList =pm.queryIntentActivities(resolveIntent, 0);

            if(resolveinfoList.size()>0){
                ResolveInfo resolveinfo = resolveinfoList.get(0);
                
                Intent intent = new Intent();
                ComponentName com = new ComponentName(fun.getAndroid_package(), resolveinfo.activityInfo.name);
                intent.setComponent(com);
                startActivity(intent);
            } else{
                Toast.makeText(this, "没有找到启动的界面", Toast.LENGTH_SHORT).show();
            }
        } else {
            if(fun.getUrl()!=null) {
                downloadAPK(fun.getUrl(), fun.getDescription());
            }
        }
    }
    
    /**
     * Confirm builds a local file path from the URL, posts a download notification and starts the
     * download with this activity as its listener; cancel only closes the dialog.
     */
    private void downloadAPK(final String url, String desc) {
    	new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.download_apk_alert))
    	.setMessage(desc + "\n" + getResources().getString(R.string.good_alert))
    	.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
    	    @Override
    	    public void onClick(DialogInterface dialog, int which) {
    		dialog.dismiss();
    	    }
    	}  )
    	.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
    	    @Override
    	    public void onClick(DialogInterface dialog, int whichButton) {
    		dialog.dismiss();
    		String filePath = DownloadFileManager.getFullPathName(url);
    		DownloadFileManager.addNotification(filePath);
    		DownloadManagerAsync download = new DownloadManagerAsync();
    		download.setDownloadListener(FunMagicActivity.this);
    		download.download(url, filePath);
    	      }
    	}).show();
        }

        @Override
        public void onDownloadComplete(DownloadManagerAsync download, Object result) {
            // The download result's string form is used as the local file path. It is turned into
            // a file URI with the APK MIME type and handed to finishNotification as the intent to
            // run.
            String tempUrl = "file:///" + result.toString();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(tempUrl), "application/vnd.android.package-archive");  
            DownloadFileManager.finishNotification(intent);
        }

        /**
         * The connect event needs no handling here.
         */
        @Override
        public void onDownloadConnect(DownloadManagerAsync download) {
        }

        @Override
        public void onDownloadError(DownloadManagerAsync download, Exception error) {
            DownloadFileManager.showtickerText(getResources().getString(R.string.download_failed));
        }

        @Override
        public void onDownloadUpdate(DownloadManagerAsync download, final int progress) {
            DownloadFileManager.updateProgress(progress);
        }
  
    /**
     * Reads the outer lists and bitmapLists directly, so both must be filled before the grid asks
     * for views. getItem returns null, so the click handler goes through lists instead.
     */
    private class MyAdapter extends BaseAdapter {  
        
        
        public int getCount() {  
            return lists.size();  
        }  
  
        public Object getItem(int position) {   
            return null;  
        }  
   
        public long getItemId(int position) {  
            return position;  
        }  
   
        public View getView(int position, View convertView, ViewGroup parent) {  
           ViewCache cache ;
            if(convertView == null){
                cache = new ViewCache();
                convertView = getLayoutInflater().inflate(R.layout.gridview_item, null);  
                cache.iv = (ImageView) convertView.findViewById(R.id.grid_image_item);
                cache.tv = (TextView) convertView.findViewById(R.id.grid_text_item);
                convertView.setTag(cache);
            }else{
                cache = (ViewCache) convertView.getTag();
            }
            // The image is set on every bind, even to null, so a recycled cell does not keep
            // another item's icon.
            cache.iv.setImageBitmap(bitmapLists.get(position));
            if(lists.get(position)!=null){
                cache.tv.setText(lists.get(position).getName().toString());
            }
            return convertView;  
        }
        
        
        /**
         * Holds the two child views, looked up once for each inflated cell, so a recycled cell
         * skips findViewById.
         */
        class ViewCache{
            ImageView iv;
            TextView tv;
        }  
      }  
  }
