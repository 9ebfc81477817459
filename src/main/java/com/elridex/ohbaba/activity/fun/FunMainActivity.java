/*
 * Top "fun" screen: a grid of programs kept in an ORMLite table and refreshed from the server's
 * index. On open it shows a loading dialog. If MainActivity has no client id yet, it first
 * registers the device id, channel and version code and stores the id that comes back. It then
 * fetches the index, replaces the stored programs and shows them. A failed or cancelled fetch
 * shows the stored programs instead. Each display adds a placeholder drawable for each program and
 * downloads the icons, swapping each one in as it arrives. Taps are routed by program type to a
 * list screen, a web screen or a content screen, or to launching the app or downloading its APK,
 * with downloads reported through the DownloadListener callbacks.
 */
package com.elridex.ohbaba.activity.fun;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elridex.ohbaba.R;
import com.elridex.ohbaba.activity.MainActivity;
import com.elridex.ohbaba.model.ClientId;
import com.elridex.ohbaba.model.Program;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Covers the older framework calls used below, such as Resources.getDrawable(int), the
 * BitmapDrawable(Bitmap) constructor and ProgressDialog.setButton.
 */
@SuppressWarnings("deprecation")
public class FunMainActivity extends OrmLiteBaseActivity<DatabaseHelper> implements DownloadManagerAsync.DownloadListener{
    
    private GridView gridView;
    private ProgressDialog dialog;
    /**
     * Starts empty and is replaced by each display; the grid position indexes this list and
     * drawables.
     */
    private List<Program> list = new ArrayList<Program>();
    private MyAdapter adapter = null;
    /**
     * One drawable per program, a placeholder until its icon arrives. getView reads it by grid
     * position.
     */
    List<Drawable> drawables = new ArrayList<Drawable>();
    
    /**
     * The index fetch in progress, held so the dialog's cancel button can cancel it and fall back
     * to the stored programs.
     */
    private RESTWebServiceClient client;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fun);
        showProgressDialog();
        // An empty client id means none has been assigned yet. requestClientId calls getIndexInfo
        // itself when it finishes, so the index is fetched in both branches, but in the first one
        // only after the id request.
        if (MainActivity.mClientId.equals("")) {
    	requestClientId();
        } else {
    	getIndexInfo();
        }
        gridView = (GridView) findViewById(R.id.fun_gridview);
        gridView.setOnItemClickListener(listener);
    }
    
    
    /**
     * Replaces the stored programs with the fetched index and shows them, or shows the stored ones
     * when the fetch fails. The loading dialog is dismissed on every path, at the end of the
     * callback.
     */
    private void getIndexInfo(){
        client = ClientAdapter.getFunIndex(new RESTCallback() {
            
            @Override
            public void onFinished(String result) {
                if(result != null ){
                    try {
                        Dao<Program, Integer> programDao = getHelper().getProgramDao();
                        // Parsing comes before the delete, so a reply that is not a JSON array
                        // leaves the stored programs untouched.
                        JSONArray array = new JSONArray(result);
                        // The table is emptied first so it ends up holding only the programs of
                        // this reply.
                        if(programDao.countOf()>0){
                            programDao.delete(programDao.queryForAll());
                        }
                        for(int i=0;i<array.length();i++){
                            JSONObject obj = array.optJSONObject(i);
                            Program program = new Program(obj);
                            programDao.create(program);
                        }
                        display(programDao);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // an unreadable reply shows the stored programs, as a failed fetch does
                        result = null;
                    } catch (SQLException e) {
                        e.printStackTrace();
                        result = null;
                    }
                }
                // Reached by a null reply, or by a JSONException or SQLException above, since both
                // set result to null; the table's current rows are shown instead.
                if(result == null){
                    try {
                        display(getHelper().getProgramDao());
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                if(dialog!=null)
                    dialog.dismiss();
            }

        });
        
    }
    
    /**
     * The order matters: placeholders are added before the adapter is attached, so getView finds a
     * drawable at every position, and downloads start last, so each index they write to already
     * exists in drawables.
     */
    private void display(Dao<Program, Integer> programDao) throws SQLException{
        list = programDao.queryForAll();
        addDefaultDrawable();
        adapter = new MyAdapter(this,list);
        gridView.setAdapter(adapter);
        getDrawable();
    }
    
    /**
     * Appends one placeholder drawable for each program in list.
     */
    private void addDefaultDrawable(){
        for(int i=0;i<list.size();i++){
            drawables.add(getResources().getDrawable(R.drawable.dzlloading));
        }
    }
    
    /**
     * Icons that are empty or the literal text "null" are not downloaded, so those programs keep
     * the placeholder.
     */
    private void getDrawable(){
        for(int i = 0;i<list.size();i++){
            Program funIndex = list.get(i);
            if(!TextUtils.isEmpty(funIndex.getIcon())&&!"null".equals(funIndex.getIcon())){
                downLoadImage(i,funIndex.getIcon());
            }
        }
        
    }
    
    /**
     * The position is captured when the request starts. A bitmap that arrives replaces the
     * placeholder at that index and redraws the grid, and a null result leaves the placeholder.
     */
    private void downLoadImage(final int position,String imageUrl){
        ClientAdapter.downloadImage(imageUrl, new ImageCallback() {
            
            @Override
            public void onFinished(Bitmap result) {
                if(result != null){
                    BitmapDrawable bd = new BitmapDrawable(result);
                    drawables.set(position, bd);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
    
    // Opens a screen depending on the program's pro_type
    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

        // Types 3, 4 and 5 share the list screen; a type with no case here does nothing on tap.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Program fun = list.get(position);
            int type = fun.getPro_type();
            String title = fun.getName();
            switch (type) {
            case 3:
            case 4:
            case 5:
                Intent listIntent = new Intent();
                listIntent.putExtra("pro_type", type);
                listIntent.putExtra("title", title);
                listIntent.putExtra("pro_id", fun.getProgramId());
                listIntent.setClass(FunMainActivity.this, FunListActivity.class);
                startActivity(listIntent);
                break;
            case 2:
                startOrDownloadProgram(fun);
                break;
                
            case 1:
                // Type 1 reports the open to the server and ignores the reply, then opens the web
                // screen at the program's data_source.
                ClientAdapter.invokeWeb(fun.getProgramId(),new RESTCallback() {
                    
                    @Override
                    public void onFinished(String result) {
                        
                    }
                });
                String url = fun.getData_source();
                Intent intent = new Intent();
                intent.putExtra("url", url);
                intent.putExtra("title", title);
                intent.setClass(FunMainActivity.this, FunWebViewActivity.class);
                startActivity(intent);
                break;

            // Type 0 opens the content screen with list_id 0 along with the type, program id and
            // title.
            case 0:
               Intent textIntent = new Intent();
               textIntent.putExtra("pro_type", type);
               textIntent.putExtra("pro_id", fun.getProgramId());
               textIntent.putExtra("title", title);
               textIntent.putExtra("list_id", 0);
               textIntent.setClass(FunMainActivity.this, FunContentActivity.class);
               startActivity(textIntent);
                break;
            }
        }

    };
    
    
    /**
     * Scans every installed package for the program's package name. If it is installed, the launch
     * is reported to the server, and the first activity in that package matching both MAIN and
     * LAUNCHER is started through an explicit ComponentName. Otherwise the program's data_source
     * is offered as the APK download URL, with getDesc as the text; a null data_source makes the
     * tap do nothing.
     */
    private void startOrDownloadProgram(Program fun) {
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
            ClientAdapter.invokeLink(fun.getProgramId(), new RESTCallback() {
                
                @Override
                public void onFinished(String result) {
                }
            });
            Intent resolveIntent = new Intent();
            resolveIntent.setAction("android.intent.action.MAIN");
            resolveIntent.addCategory("android.intent.category.LAUNCHER");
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
            if(fun.getData_source()!=null) {
                downloadAPK(fun.getData_source(), fun.getDesc());
            }
        }
    }
    
    /**
     * The dialog cannot be closed with back. Its cancel button stops the fetch and shows the
     * stored programs so the grid is not left empty; if no fetch has started, it only closes the
     * dialog.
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
                        if (client != null) {
                            client.cancel(true);
                            try {
                                display(getHelper().getProgramDao());
                                Toast.makeText(
                                        FunMainActivity.this,
                                        getResources()
                                                .getString(R.string.network_cancel),
                                        Toast.LENGTH_SHORT).show();
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                            
                        }
                    }
                });
        dialog.show();
    }
    
    /**
     * Confirm builds a local file path from the URL, posts a download notification and downloads
     * into it with this activity as listener; cancel only closes the dialog.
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
		download.setDownloadListener(FunMainActivity.this);
		download.download(url, filePath);
	      }
	}).show();
    }

    /**
     * The result's string form is the local file path. It is turned into a file URI with the APK
     * MIME type and handed to finishNotification as the intent to run.
     */
    @Override
    public void onDownloadComplete(DownloadManagerAsync download, Object result) {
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
     * Sends the telephony device id, the channel string and the app's versionCode as text; version
     * stays empty if the package lookup fails. A non-empty reply becomes the shared
     * MainActivity.mClientId and is also saved to the table.
     */
    private void requestClientId() {
        String imei = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        String channel = getResources().getString(R.string.channel);
        String version = "";
        try {
            version = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ClientAdapter.getClientId(version, imei, channel, new RESTCallback() {

            @Override
            public void onFinished(String result) {
                if (!TextUtils.isEmpty(result)) {
                    MainActivity.mClientId = result;
                    ClientId clientId = new ClientId();
                    clientId.setUid(MainActivity.mClientId);
                    try {
                        Dao<ClientId, Long> dao = getHelper().getClientIdDao();
                        // All earlier rows are deleted so the table holds only the newest id.
                        if (dao.countOf() > 0)
                            dao.delete(dao.queryForAll());
                        dao.create(clientId);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                // without an id the index is still asked for, and the stored programs shown if it fails
                getIndexInfo();
            }
        });
    }
    
    /**
     * Keeps its own reference to the list given at construction, and display builds a new adapter
     * each time. Drawables are read from the outer field by position. A null list gives a count of
     * 0.
     */
    private class MyAdapter extends BaseAdapter {  
        
        private LayoutInflater inflater;
        private List<Program> arrayList;
        
        public MyAdapter(Context context,List<Program> list) {  
            inflater = LayoutInflater.from(context);
            this.arrayList = list;
        }
        
        public int getCount() {  
            return arrayList != null ? arrayList.size() : 0;  
        }  
  
        public Object getItem(int position) {   
            return arrayList.get(position);
        }  
   
        public long getItemId(int position) {  
            return position;  
        }  
   
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.gridview_item, null);
                viewHolder = new ViewHolder();
                viewHolder.name = (TextView)convertView.findViewById(R.id.grid_text_item);
                viewHolder.image = (ImageView)convertView.findViewById(R.id.grid_image_item);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }
            // The name and the drawable are set on every bind, so a recycled cell never keeps
            // another program's values.
            viewHolder.name.setText(arrayList.get(position).getName());
            viewHolder.image.setImageDrawable(drawables.get(position));
            return convertView;  
        }  
        
    }
    
    /**
     * Holds the two child views, looked up once for each inflated cell, so a recycled cell skips
     * findViewById.
     */
    class ViewHolder{
        public TextView name;
        public ImageView image;
    }
    
    
}
