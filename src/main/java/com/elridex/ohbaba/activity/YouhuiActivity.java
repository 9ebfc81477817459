/*
 * Shows the coupons for the toilet type passed in the launching intent. A blocking progress dialog
 * appears while the server list is fetched; the stored rows are replaced with the new ones, and
 * the list is then filled from the local database, so a failed, empty or cancelled request still
 * shows what was stored earlier. Each row starts with a placeholder image that is replaced by
 * position as pictures download. Tapping a row opens a full-screen popup with the full picture and
 * a button that saves the coupon into a second table.
 */
package com.elridex.ohbaba.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.elridex.ohbaba.R;
import com.elridex.ohbaba.model.Youhui;
import com.elridex.ohbaba.model.YouhuiSave;
import com.elridex.ohbaba.network.ClientAdapter;
import com.elridex.ohbaba.network.RESTCallback;
import com.elridex.ohbaba.network.RESTWebServiceClient;
import com.elridex.ohbaba.util.DatabaseHelper;
import com.elridex.ohbaba.util.download.ImageCallback;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;
import com.mobclick.android.MobclickAgent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class YouhuiActivity extends OrmLiteBaseActivity<DatabaseHelper> implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	ListView listView;
	Button lookBtn;
	ProgressDialog dialog;
	RESTWebServiceClient client;
	private List<Youhui> arrayList;
	/**
	 * Both lists run parallel to arrayList by index: bitmaps holds the full picture shown in the
	 * popup, and bitmapSrc holds the cropped thumbnail shown in the row. addDefaultPic must fill
	 * them before any download callback calls set(pos), or set throws an
	 * IndexOutOfBoundsException.
	 */
	ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
	ArrayList<Bitmap> bitmapSrc = new ArrayList<Bitmap>();
	MyListAdapter adapter;
	DatabaseHelper dbHelper;
	private PopupWindow window;
	Button backBtn;
	Dao<YouhuiSave, Integer> yhSaveDao;
	/**
	 * Set by showPopup to the saved rows that match the coupon just opened. The save button's
	 * listener reads this shared field to decide whether the coupon is already saved.
	 */
	List<YouhuiSave> list = null;
	int toiletType ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.youhui_list);
		showProgressDialog();
	
		// getExtras() is expected to be non-null and to carry "toiletType". The same value is
		// forwarded as "type" when opening LookYouhuiActivity.
		toiletType = getIntent().getExtras().getInt("toiletType");
		listView = (ListView) findViewById(R.id.youhui_list);
		lookBtn = (Button) findViewById(R.id.youhui_look);
		backBtn = (Button) findViewById(R.id.youhui_back_btn);
		listView.setOnItemClickListener(this);
		lookBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		
		dbHelper = getHelper();
		
		//第一步就是先显示一个dialog，等待数据下载。如果网络上没有数据，就直接从数据库获取数据。
		getListFromServer(toiletType);

	}

	private void getListFromServer(int type) {

		// The client is kept in a field so that the dialog's cancel button can cancel this
		// request.
		client = ClientAdapter.getYouhuiList(type, new RESTCallback() {

			@Override
			public void onFinished(String result) {
				if (result != null) {
					try {
						// 将请求结果封装到JSONOBJ
						JSONObject jo = new JSONObject(result);
						// 转换成JSONARRAY数组
						JSONArray result_array = jo.optJSONArray("result");
						// If "result" is missing, optJSONArray returns null and length() throws.
						// The catch below then shows the stored rows instead.
						int sum = result_array.length();
						Dao<Youhui, Integer> yhDao = dbHelper.getYouhuiDao();
						//将数据库原有内容删除。
						if (yhDao.countOf() > 0)
							yhDao.delete(yhDao.queryForAll());

						// Old rows are deleted before the new ones are created, so an exception
						// partway through leaves only the coupons created so far.
						for (int i = 0; i < sum; i++) {
							Youhui yh = new Youhui(result_array.optJSONObject(i));
							//将新内容存入数据库。
							yhDao.create(yh);
						}
						displayData();
					} catch (Exception ex) {
						ex.printStackTrace();
						// An answer that cannot be read or stored still ends the wait and shows the
						// stored rows.
						displayData();
					}

				} else {
					displayData();
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.network_other),
							Toast.LENGTH_SHORT).show();
				}

			}
		});

	}

	/**
	 * Every load path ends here: the dialog is closed, all rows are read back from the database,
	 * and a new adapter is bound. Then one download is started per row.
	 */
	private void displayData() {
		
		try {
			if (dialog != null)
				dialog.dismiss();
			Dao<Youhui, Integer> yhDao = dbHelper.getYouhuiDao();

			arrayList = yhDao.queryForAll();
			if (arrayList != null) {
				// 显示默认的picbksm，逐位遍历arraylist就可以了。
				addDefaultPic(arrayList.size());
				adapter = new MyListAdapter(arrayList);
				listView.setAdapter(adapter);
				downloadPics(arrayList.size());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void addDefaultPic(int size) {
		// The placeholder is decoded once and the same Bitmap fills every slot of bitmaps.
		// bitmapSrc gets null, so a row shows no image until its download finishes, while the
		// popup shows the placeholder.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.picbksm);
		for (int i = 0; i < size; i++) {
			bitmaps.add(bitmap);
			bitmapSrc.add(null);
		}
	}

	private void downloadPics(int size) {
		for (int i = 0; i < size; i++) {
			// pos is the row index, so each callback writes back into the same slot of both bitmap
			// lists.
			String pic = arrayList.get(i).getPic();
			downloadPic(pic, i);
		}
	}

	private void downloadPic(String picPath, final int pos) {
		ClientAdapter.downloadImage(picPath, new ImageCallback() {

			@Override
			public void onFinished(Bitmap drawable) {
				if (drawable != null) {
					bitmaps.set(pos, drawable);
					// 将右半边图片的上部裁剪下来，作为列表中的缩略图
					Bitmap thumbnail = Bitmap.createBitmap(drawable,
							drawable.getWidth() / 2, 0, drawable.getWidth() / 2,
							drawable.getHeight() * 9 / 20 - 8);
					bitmapSrc.set(pos, thumbnail);
					// Redraws the visible rows so that getView picks up the new thumbnail.
					adapter.notifyDataSetChanged();
				}
			}
		});

	}

	class MyListAdapter extends BaseAdapter {
		List<Youhui> list;

		public MyListAdapter(List<Youhui> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Nothing reads items through the adapter; the click handlers index arrayList directly
			// by position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewCache viewCache;
			if (convertView == null) {
				viewCache = new ViewCache();
				// Rows are recycled: only a new view is inflated, and its children are cached in
				// the tag so later calls skip findViewById.
				convertView = getLayoutInflater().inflate(
						R.layout.youhui_list_item, null);
				viewCache.iv = (ImageView) convertView
						.findViewById(R.id.youhui_item_type);
				viewCache.detail = (TextView) convertView
						.findViewById(R.id.youhui_item_detail);

				viewCache.time = (TextView) convertView
						.findViewById(R.id.youhui_item_time);
				convertView.setTag(viewCache);
			} else
				viewCache = (ViewCache) convertView.getTag();
			// Keeps the text before the first "T", which is the date part of a date-time string.
			// Text without a "T" is shown whole.
			String[] tempTime = list.get(position).getEffect_time().toString()
					.split("T");
			viewCache.detail.setText(list.get(position).getTitle().toString());
			viewCache.time.setText("有效期至:" + tempTime[0]);
			viewCache.iv.setScaleType(ImageView.ScaleType.FIT_XY);
			viewCache.iv.setImageBitmap(bitmapSrc.get(position));
			return convertView;
		}

		class ViewCache {
			ImageView iv;
			TextView detail;
			TextView time;
			TextView price;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		showPopup(position);
	}

	@SuppressWarnings("deprecation")
	private void showPopup(final int position) {
		
		
		try {
			// The DAO is fetched once and reused on later popups.
			if(yhSaveDao==null)
			yhSaveDao = dbHelper.getYouhuiSaveDao();
		} catch (SQLException e) {
			e.printStackTrace();
			
		}
		// 首先判断，传过来的这个优惠券是否已经收藏了。
		Map<String,Object> map = new HashMap<String,Object>();
		// A coupon counts as saved when a stored row matches both mId and coupon_type.
		map.put("mId", arrayList.get(position).getmId());
		map.put("coupon_type", arrayList.get(position).getCoupon_type());
		
		try {
			list = yhSaveDao.queryForFieldValues(map);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		View view = getLayoutInflater().inflate(R.layout.popup, null);
		window = new PopupWindow(view, ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);

		ImageView iv = (ImageView) view.findViewById(R.id.popup_pic);
		final Button saveBtn = (Button) view.findViewById(R.id.popup_save);
		// If the coupon is already saved, the filled favourite icon is shown from the start.
		if (list!=null && list.size()>0) {
			// 设置收藏的图标。
			Drawable favIcon = getResources().getDrawable(R.drawable.ic_fav_on);
			favIcon.setBounds(0, 0, favIcon.getMinimumWidth(),
					favIcon.getMinimumHeight());
			saveBtn.setCompoundDrawables(null, null, favIcon, null);
		}
		// Tapping anywhere on the popup's root view closes it.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				window.dismiss();
			}
		});

		saveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// list reflects the saved state at the moment the popup opened. Each new popup
				// queries it again, so a coupon saved here is reported as saved the next time.
				if (list!=null &&list.size()>0) {
					Toast.makeText(getApplicationContext(), "已经收藏了！", Toast.LENGTH_SHORT).show();
					window.dismiss();
				} else{
					// 设置收藏的图标。
					Drawable favIcon = getResources().getDrawable(R.drawable.ic_fav_on);
					favIcon.setBounds(0, 0, favIcon.getMinimumWidth(),
							favIcon.getMinimumHeight());
					saveBtn.setCompoundDrawables(null, null, favIcon, null);
					window.dismiss();
				// 点击收藏之后，将对应的数据收藏，存入数据库。
				YouhuiSave yhSave = new YouhuiSave(arrayList.get(position));
					try {
						yhSaveDao.create(yhSave);
					} catch (SQLException e) {
						e.printStackTrace();
					}


				}

			}
		});

		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		iv.setImageBitmap(bitmaps.get(position));
		// Centring on yhRelativeLayout with FILL_PARENT size makes the popup cover the screen.
		window.showAtLocation((View) findViewById(R.id.yhRelativeLayout), Gravity.CENTER,
				0, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.youhui_look:
			Intent intent = new Intent();
			intent.putExtra("type", toiletType);
			intent.setClass(this, LookYouhuiActivity.class);
			startActivity(intent);
			break;
		case R.id.youhui_back_btn:
			finish();
			break;
		}

	}

	// 显示等待加载数据的对话框。
	private void showProgressDialog() {

		dialog = new ProgressDialog(YouhuiActivity.this);
		dialog.setMessage(getResources().getString(R.string.loading_data));
		dialog.setIndeterminateDrawable(getResources().getDrawable(R.anim.progress));
		dialog.setCancelable(false);
		// Cancelling stops the request and immediately shows the stored rows. Without a client,
		// this only closes the dialog.
		dialog.setButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface,
							int which) {
						dialog.dismiss();
						// 讲RESTWebServiceClient的参数取消设置为true
						if (client != null) {
							client.cancel(true);
							// 直接显示数据库中已有的内容。
							displayData();
							Toast.makeText(YouhuiActivity.this,
									getResources()
											.getString(R.string.network_cancel),
									Toast.LENGTH_SHORT).show();
						}
					}
				});
		dialog.show();
	}

	// 按返回键时，如果弹出了图片窗口，先关闭它。
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When the popup is showing, Back closes it and consumes the key. window is cleared, so
		// the next Back falls through to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && window != null && window.isShowing()) {
			window.dismiss();
			window = null;
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	protected void onResume() { 
		super.onResume(); 
		// Paired with MobclickAgent.onPause below, so the analytics library records each time this
		// screen is visible.
		MobclickAgent.onResume(this); 
		}

		@Override
		protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		}
	
}
