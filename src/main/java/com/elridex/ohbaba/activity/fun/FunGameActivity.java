/*
 * Shows a grid of games fetched from the server for the current client and caches them in a local
 * ORMLite table. onCreate starts the fetch behind a modal progress dialog. The reply replaces the
 * cached rows, which are then read back into lists and bound to the grid. Each icon is downloaded
 * into a parallel bitmap list by position. Tapping a cell reports the game to the server and opens
 * its URL in FunWebViewActivity.
 */
package com.elridex.ohbaba.activity.fun;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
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
import com.elridex.ohbaba.model.FunGames;
import com.elridex.ohbaba.network.ClientAdapter;
import com.elridex.ohbaba.network.RESTCallback;
import com.elridex.ohbaba.network.RESTWebServiceClient;
import com.elridex.ohbaba.util.DatabaseHelper;
import com.elridex.ohbaba.util.download.ImageCallback;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class FunGameActivity extends OrmLiteBaseActivity<DatabaseHelper> implements AdapterView.OnItemClickListener {
	private GridView gridView;
	private MyAdapter adapter;
	/**
	 * Rows read back from the table, null until displayData runs; displayData is also the only
	 * place the adapter is attached, so the grid is bound only after this list is assigned.
	 */
	private List<FunGames> lists;
	private RESTWebServiceClient client;
	private ProgressDialog dialog;
    private DatabaseHelper dbHelper;
	/**
	 * Icons indexed like lists; a null slot shows an empty image until its download arrives.
	 */
	private ArrayList<Bitmap> bitmapLists=new ArrayList<Bitmap>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fun_game);
		gridView = (GridView) findViewById(R.id.fun_game_gridview);
		gridView.setOnItemClickListener(this);
        dbHelper = getHelper();
        adapter = new MyAdapter();
		getData();
	}

	/**
	 * The callback dismisses the dialog at its end whatever the outcome, including after a caught
	 * exception.
	 */
	private void getData() {
		showProgressDialog();
		client = ClientAdapter.getFunGames(MainActivity.mClientId,
				new RESTCallback() {
					
					public void onFinished(String result) {
						try {
							Dao<FunGames,Integer> funGamsDao =dbHelper.getFunGamesDao();
							if (result!=null) {
								JSONArray array = new JSONArray(result);
								// The server result replaces the cached rows once it parses, so a
								// failed fetch or an unreadable reply keeps them.
								if(funGamsDao.countOf()>0){
									funGamsDao.delete(funGamsDao.queryForAll());
								}
								int count = array.length();
								for (int i = 0; i < count; i++) {
									FunGames games=new FunGames(array.optJSONObject(i));
									funGamsDao.create(games);
								}
								displayData(funGamsDao);
							}else{
								Ohbabad.ohbabaApp.showToast(getResources().
										getString(R.string.network_exception));
							}
						} catch (Exception e) {
							e.printStackTrace();
							Ohbabad.ohbabaApp.showToast(getResources().getString(R.string.network_exception));
						} 
						
						if(dialog!=null) dialog.dismiss();
					}
				});
	}

	/**
	 * Reads from the table rather than the parsed reply, so the success path and the cancel path
	 * both show the stored rows.
	 */
	protected void displayData(Dao<FunGames, Integer> dao) {
		try {
            lists =dao.queryForAll();
		gridView.setAdapter(adapter);
		addDefaultPic();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	// 初始化bitmaplist
	private void addDefaultPic() {
		// Appends one null per item, so set(i) in the download callback and get(position) in
		// getView have a slot to hit.
		int count =lists.size();
		for(int i=0; i<count; i++){
			bitmapLists.add(null);
		}
		getBitmap();
	}
	
	private void getBitmap() {
		int count =lists.size();
		for(int i=0; i<count; i++){
			// A null row gets no download and keeps its null slot.
			if(lists.get(i)!=null){
				String url=lists.get(i).getIcon();
				downLoadPic(i,url);
			}
		}
	}

	private void downLoadPic(final int i,String url) {
		ClientAdapter.downloadImage(url, new ImageCallback() {
			public void onFinished(Bitmap result) {
				
				// A failed download (null bitmap) leaves the placeholder in place.
				if(result!=null){
				bitmapLists.set(i,result);
				adapter.notifyDataSetChanged();
				}
			}
		});
		
	}

	private void showProgressDialog() {
		dialog = new ProgressDialog(this);
		dialog.setMessage(getResources().getString(R.string.loading_data));
		dialog.setIndeterminateDrawable(getResources().getDrawable(R.anim.progress));
		// The back key cannot dismiss it, so the Cancel button is the only way out before the
		// reply.
		dialog.setCancelable(false);
		dialog.setButton(getResources()
				.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Cancelling shows whatever is already cached.
						if (client != null) {
							// Cancels the request, then falls back to the cached rows; with an
							// empty table the grid shows nothing.
							client.cancel(true);
							try {
								displayData(dbHelper.getFunGamesDao());
								Toast.makeText(FunGameActivity.this, getResources().
										getString(R.string.network_cancel), Toast.LENGTH_SHORT).show();
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
					}
				});
		dialog.show();
	}

	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(lists.get(position)!=null){
			// The reply to this report is ignored; the web page opens without waiting for it.
			ClientAdapter.invokeGame(lists.get(position).getGame_id(), new RESTCallback() {
				
				public void onFinished(String result) {
					
				}
			});
		String url=lists.get(position).getUrl();
		Intent intent=new Intent();
		intent.putExtra("url", url);
		// Along with the url, is_game marks this web view launch as a game.
		intent.putExtra("is_game", true);
		intent.setClass(this, FunWebViewActivity.class);
		startActivity(intent);
	}
	}
	private class MyAdapter extends BaseAdapter{

		
		public int getCount() {
			return lists.size();
		}

		
		public Object getItem(int position) {
			// Returns null; the adapter reads items from lists directly by position.
			return null;
		}

		
		public long getItemId(int position) {
			return position;
		}

		
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewCache cache;
			// Recycled cells keep their looked-up views in the tag, so findViewById runs once per
			// inflated cell.
			if ( (convertView==null) )
			{
			LayoutInflater inflater=getLayoutInflater();
			convertView = inflater.inflate(R.layout.gridview_item, null);
			cache=new ViewCache();
			cache.iv=(ImageView) convertView.findViewById(R.id.grid_image_item);
			cache.tv=(TextView) convertView.findViewById(R.id.grid_text_item);
			convertView.setTag(cache);
			}
			else
			{
				cache=(ViewCache)convertView.getTag();
			}
			
			// Set even when the slot is null, so a recycled cell does not keep the previous item's
			// icon.
			cache.iv.setImageBitmap(bitmapLists.get(position));
			// For a null row the text is not set.
			if(lists.get(position)!=null){
			cache.tv.setText(lists.get(position).getName().toString());
			}
			return convertView;
		}
		
		class ViewCache{
			ImageView iv;
			TextView tv;
		}
		
	}
}
