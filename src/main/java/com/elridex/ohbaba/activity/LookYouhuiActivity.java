/*
 * Lists the saved coupons of one type, read from the local database through a YouhuiSave DAO, with
 * a picture per row downloaded in the background. Two lists run parallel to arrayList: bitmaps
 * holds the full picture shown in a popup and bitmapSrc the cropped thumbnail shown in the row;
 * both start with a placeholder or null and each download callback swaps in its row's images.
 * Tapping a row shows its full picture in a full-screen popup; a long press offers deletion, which
 * removes the database row and the row's images, then re-queries and rebuilds the adapter.
 */
package com.elridex.ohbaba.activity;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import com.elridex.ohbaba.R;
import com.elridex.ohbaba.model.YouhuiSave;
import com.elridex.ohbaba.network.ClientAdapter;
import com.elridex.ohbaba.util.DatabaseHelper;
import com.elridex.ohbaba.util.download.ImageCallback;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;
import com.mobclick.android.MobclickAgent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * look youhui coupons activity 
 *
 */
public class LookYouhuiActivity extends OrmLiteBaseActivity<DatabaseHelper> implements AdapterView.OnItemLongClickListener,
		View.OnClickListener, AdapterView.OnItemClickListener {

	ListView listView;
	Button backBtn;

	DatabaseHelper dbHelper;
	Dao<YouhuiSave, Integer> dao;
	/**
	 * Rows in display order; bitmaps and bitmapSrc must keep the same size and order, because the
	 * adapter and the popup index all three with one position.
	 */
	List<YouhuiSave> arrayList = new ArrayList<YouhuiSave>();
	MyListAdapter adapter;

	/**
	 * Full picture per row for the popup; each entry starts as the shared placeholder.
	 */
	ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
	/**
	 * Cropped thumbnail per row for the list; null until that row's download succeeds, so the row
	 * image stays empty until then.
	 */
	ArrayList<Bitmap> bitmapSrc = new ArrayList<Bitmap>();
	/**
	 * The popup now shown; set to null once the back key closes it.
	 */
	private PopupWindow window;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.look_youhui_list);

		// The launching Intent must carry the int extra "type"; getExtras() is null when it has no
		// extras at all, and this line would then throw.
		int type = this.getIntent().getExtras().getInt("type");

		listView = (ListView) findViewById(R.id.look_youhui_list);
		backBtn = (Button) findViewById(R.id.look_youhui_back_btn);

		listView.setOnItemLongClickListener(this);
		listView.setOnItemClickListener(this);
		backBtn.setOnClickListener(this);

		dbHelper = getHelper();
		try {
			dao = dbHelper.getYouhuiSaveDao();
			arrayList = dao.queryForEq("coupon_type", type);
			if (arrayList != null) {
				// The placeholders must exist before any download starts, because each callback
				// writes its row with set(), which needs the index to be present.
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
		// Decoded once and the same Bitmap object is added for every row.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.picbksm);
		for (int i = 0; i < size; i++) {
			bitmaps.add(bitmap);
			bitmapSrc.add(null);
		}
	}

	private void downloadPics(int size) {
		for (int i = 0; i < size; i++) {
			String url = arrayList.get(i).getPic();
			downloadPic(url, i);
		}
	}

	private void downloadPic(String url, final int pos) {

		// Callbacks may finish in any order, and a delete may have moved or removed the row since;
		// each finds its coupon's row again by mId and writes only that position.
		final int mId = arrayList.get(pos).getmId();
		ClientAdapter.downloadImage(url, new ImageCallback() {

			@Override
			public void onFinished(Bitmap result) {
				int row = -1;
				for (int i = 0; i < arrayList.size(); i++) {
					if (arrayList.get(i).getmId() == mId) {
						row = i;
					}
				}
				// A null result leaves the placeholder; a coupon deleted before its download
				// finished gives row -1, and its picture is dropped.
				if (result != null && row != -1) {
					bitmaps.set(row, result);
					// Keeps the right half and roughly the top 45% less 8 px; e.g. a 400x200 image
					// gives x = 200, width 200 and height 200*9/20-8 = 82.
					Bitmap thumbnail = Bitmap
							.createBitmap(result, result.getWidth() / 2, 0, result.getWidth() / 2, result.getHeight() * 9 / 20 - 8);
					bitmapSrc.set(row, thumbnail);

					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	private void showAlertDialog(final int position) {
		View view = getLayoutInflater().inflate(R.layout.dialog, null);

		final TextView tv = (TextView) view.findViewById(R.id.alert_tv);

		final AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("是否删除").setView(view);

		final AlertDialog dialog = builder.create();

		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both keys are read before the delete, while position still points at the chosen
				// row.
				String mId = String.valueOf(arrayList.get(position).getmId());
				String type = String.valueOf(arrayList.get(position).getCoupon_type());
				try {
					dao.executeRaw("delete from youhuisave where mId=? and coupon_type=?", mId, type);
					// Removing at the same position keeps both image lists aligned with the row
					// list, which the re-query below shrinks by the deleted row.
					bitmapSrc.remove(position);
					bitmaps.remove(position);
					dialog.dismiss();
					arrayList = dao.queryForEq("coupon_type", type);
					// A fresh adapter over the re-queried list replaces the old one, whose list
					// reference would otherwise still hold the deleted row.
					adapter = new MyListAdapter(arrayList);
					listView.setAdapter(adapter);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		});

		dialog.show();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		showAlertDialog(position);
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.look_youhui_back_btn:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		showPopup(position);
	}

	private void showPopup(final int position) {

		View view = this.getLayoutInflater().inflate(R.layout.popup, null);

		// Both sizes are MATCH_PARENT, so the popup covers the screen and a tap anywhere on it
		// closes it.
		window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		ImageView iv = (ImageView) view.findViewById(R.id.popup_pic);
		Button button = (Button) view.findViewById(R.id.popup_save);
		// The save button in the shared popup layout is hidden here, so the popup only displays
		// the picture.
		button.setVisibility(View.GONE);

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				window.dismiss();
			}
		});

		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		// Uses the full picture, which is still the placeholder if the download for this row has
		// not finished.
		iv.setImageBitmap(bitmaps.get(position));

		window.showAtLocation((View) findViewById(R.id.yhRelativeLayout), Gravity.CENTER, 0, 0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// When the popup is showing, the back key only closes it and is consumed; otherwise it
		// goes to the default handling, which can close the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && window != null && window.isShowing()) {
			window.dismiss();
			window = null;
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Adapter over one coupon list; rows reuse views through a ViewCache stored as the view's tag.
	 */
	class MyListAdapter extends BaseAdapter {

		List<YouhuiSave> list;

		public MyListAdapter(List<YouhuiSave> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null for every item and uses the position as the id; nothing in this file
			// reads either value.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewCache cache;

			if (convertView == null) {
				cache = new ViewCache();
				convertView = getLayoutInflater().inflate(R.layout.youhui_list_item, null);

				cache.iv = (ImageView) convertView.findViewById(R.id.youhui_item_type);
				cache.detail = (TextView) convertView.findViewById(R.id.youhui_item_detail);
				cache.time = (TextView) convertView.findViewById(R.id.youhui_item_time);
				convertView.setTag(cache);
			} else {
				cache = (ViewCache) convertView.getTag();
			}

			// Keeps the text before the first "T", which for an ISO-style timestamp is the date
			// part.
			String[] tempTime = list.get(position).getEffect_time().toString().split("T");
			cache.detail.setText(list.get(position).getTitle().toString());
			cache.time.setText("有效期至:" + tempTime[0]);

			cache.iv.setScaleType(ImageView.ScaleType.FIT_XY);
			// The thumbnail for this position, or null before its download, which leaves the image
			// empty.
			cache.iv.setImageBitmap(bitmapSrc.get(position));

			return convertView;
		}

		class ViewCache {

			ImageView iv;
			TextView detail;
			TextView time;
			TextView price;
		}
	}
}
