/*
 * Lists the items of one program, picked by the pro_id and pro_type extras, and fetches them one
 * page at a time while caching each row in the local Fun table. Types 3 and 5 show a text list
 * whose footer loads the next page and appends it. Type 4 shows a picture grid whose next button
 * replaces the page. Every fetch goes through getFunList behind a progress dialog. Success,
 * failure and cancel all end in display, which rebuilds the adapter over funList and, for types
 * other than 3, downloads thumbnails into drawables by position.
 */
package com.elridex.ohbaba.activity.fun;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elridex.ohbaba.R;
import com.elridex.ohbaba.model.Fun;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FunListActivity extends OrmLiteBaseActivity<DatabaseHelper> implements AdapterView.OnItemClickListener {
	/**
	 * 3 and 5 pick the text list and 4 the picture grid; the type also decides whether thumbnails
	 * are downloaded and whether a fetch clears funList.
	 */
	private int pro_type;
	private int pro_id;
	/**
	 * Shared by the fetch callback, the adapter and the item click; whenever a fetch fails or is
	 * cancelled, it is replaced by this program's stored rows.
	 */
	private List<Fun> funList = new ArrayList<Fun>();
	/**
	 * Thumbnails kept index for index with funList and rebuilt by addDefaultDrawable on every
	 * display.
	 */
	private List<Bitmap> drawables = new ArrayList<Bitmap>();
	private ListView funListView;
	private FunListAdapter adapter;
	private View footerView;
	private TextView footerText;
	private String titlebar;
	/**
	 * Set by the first footer tap and never reset, so from then on fetches keep the cached rows
	 * instead of clearing them.
	 */
	private boolean isClickMore = false;
	private Button nextBtn;
	private GridView funGridView;
	/**
	 * Non-null only while a fetch is outstanding; the callback clears it, and the cancel button
	 * does nothing once it is null.
	 */
	private RESTWebServiceClient restClient = null;
	private Dao<Fun, Integer> funDao;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			funDao = getHelper().getFunDao();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// The launching intent must carry extras; a missing pro_type or pro_id reads as 0 from the
		// Bundle.
		Bundle bundle = getIntent().getExtras();
		pro_type = bundle.getInt("pro_type");
		pro_id = bundle.getInt("pro_id");
		if (pro_type == 3 || pro_type == 5) {
			setContentView(R.layout.funlist);
			getFunList(pro_id, pro_type);
			footerView = LayoutInflater.from(this).inflate(
					R.layout.more_comments_footer, null);
			TextView title = (TextView) findViewById(R.id.funlist_title_tv);
			if (bundle.containsKey("title")
					&& bundle.getString("title") != null) {
				titlebar = bundle.getString("title");
				title.setText(titlebar);
			}
			// Hidden until the first display, so "more" cannot be tapped before the first page
			// arrives.
			footerView.setVisibility(View.GONE);
			footerText = (TextView) footerView.findViewById(R.id.footer_text);
			funListView = (ListView) findViewById(R.id.funlist_listview);
			funListView.addFooterView(footerView);
			footerView.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View whichView) {
					isClickMore = true;
					footerText.setText(getResources().getString(R.string.loading_data));
					// From page 1 a tap asks for page 2; if that fetch fails, the callback steps
					// back to 1.
					page=page+1;
					getFunList(pro_id, pro_type);
				}
			});
			funListView.setOnItemClickListener(this);
			
		} else if (pro_type == 4) {
			setContentView(R.layout.fun_piclist);
			TextView title = (TextView) findViewById(R.id.funlist_title_tv);
			if (bundle.containsKey("title")
					&& bundle.getString("title") != null) {
				titlebar = bundle.getString("title");
				title.setText(titlebar);
			}
			getFunList(pro_id, pro_type);
			funGridView = (GridView) findViewById(R.id.funpiclist_grideview);
			nextBtn = (Button) findViewById(R.id.funpic_change_next);
			nextBtn.setOnClickListener(new View.OnClickListener() {

				
				public void onClick(View v) {
					page=page+1;
					getFunList(pro_id, pro_type);
				}
			});
			funGridView.setOnItemClickListener(this);
		}
		Button back = (Button) findViewById(R.id.list_back_btn);
		back.setOnClickListener(new View.OnClickListener() {

			
			public void onClick(View v) {
				finish();
			}

		});

	}
	/**
	 * This is a one-based page index. The footer click or the grid's "next" increments it before
	 * each further fetch.
	 */
	private int  page = 1;
	private void getFunList(final int programId, final int proType) {
		showProgressDialog();
		restClient = ClientAdapter.getJoke(programId,page, new RESTCallback() {
			
			public void onFinished(String result) {
				restClient = null;
				if (result != null) {
					try {
						JSONArray array = new JSONObject(result)
								.getJSONArray("result");
						// A fresh load (not "more") replaces this program's cached rows once the
						// reply reads. Rows of other programs stay.
						if(funDao.countOf()>0 && !isClickMore){
							// In the grid, where isClickMore stays false, each next page first
							// deletes this program's rows, so the table holds only the latest
							// page. In the list, fetches after the first footer tap keep adding
							// rows.
							funDao.delete(funDao.queryForEq("programId", pro_id));
						}
						// The grid shows one page at a time, so page 2 replaces page 1 in funList,
						// while the list types append.
						if (pro_type == 4) {
							funList.clear();
						}
						for (int i = 0; i < array.length(); i++) {
							Fun fun = new Fun(array.optJSONObject(i));
							// Each stored row is tagged with the program id and type used for this
							// request, and the offline queries filter on programId.
							fun.setProgramId(programId);
							fun.setPro_type(proType);
							funDao.create(fun);
							funList.add(fun);
						}
						display();
					} catch (JSONException e) {
						e.printStackTrace();
						// an unreadable reply ends as a failed fetch
						result = null;
					} catch (SQLException e) {
						e.printStackTrace();
						result = null;
					}
				}
				// Reached both when no reply came and when parsing or storing failed above.
				if (result == null) {
					// the page that failed is asked again next time
					if (page > 1) page--;
					try {
					// Offline fallback: this program's stored rows, as the cancel path shows.
					funList = funDao.queryForEq("programId", pro_id);
						display();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					
				}
			}
		});
	}

	/**
	 * Dismisses the dialog of the fetch that just ended and shows the paging controls; footerView
	 * and nextBtn stay null in the layout that lacks them.
	 */
	private void display() {
		if (dialog != null) {
			dialog.dismiss();
		}
		if (footerView != null) {
			footerView.setVisibility(View.VISIBLE);
			footerText.setText(getResources().getString(R.string.more));
		}
		if (nextBtn != null)
			nextBtn.setVisibility(View.VISIBLE);

		// Text-only rows (type 3) show no pictures, so no downloads start.
		if (pro_type != 3) {
			addDefaultDrawable();
			getDrawable();
		}
		if (pro_type == 4) {
			// A new adapter is built over the current funList object each time, because a failed
			// or cancelled fetch may have replaced that object with a query result.
			adapter = new FunListAdapter(funList);
			funGridView.setAdapter(adapter);
		} else {
			adapter = new FunListAdapter(funList);
			funListView.setAdapter(adapter);
		}

	}

	private void addDefaultDrawable() {
		// Resets drawables to one null per row so the slots line up with funList before any
		// download callback writes into them; for example, 20 rows after two list pages give 20
		// null slots.
		if (drawables.size() > 0) {
			drawables.clear();
		}
		for (int i = 0; i < funList.size(); i++) {
			drawables.add(null);
		}

	}

	private void getDrawable() {
		for (int i = 0; i < funList.size(); i++) {
			Fun fun = funList.get(i);
			String imageUrl = null;
			// Skips rows whose small image is empty or the literal text "null", leaving their slot
			// null.
			if (!TextUtils.isEmpty(fun.getSmall())
					&& !"null".equals(fun.getSmall())) {
				imageUrl = fun.getSmall();
				downLoadImage(i, imageUrl);
			}
		}

	}

	private void downLoadImage(final int position, String imageUrl) {
		final Fun fun = funList.get(position);
		ClientAdapter.downloadImage(imageUrl, new ImageCallback() {
			public void onFinished(Bitmap result) {
				// This slot index comes from the funList order at request time, so a picture
				// whose item is no longer at that slot (the list replaced since) is dropped.
				if (result != null && position < funList.size() && funList.get(position) == fun) {
					drawables.set(position, result);
					adapter.notifyDataSetChanged();
				}

			}
		});
	}

	class FunListAdapter extends BaseAdapter {
		private List<Fun> list;

		public FunListAdapter(List<Fun> list) {
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		public Fun getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			Fun fun = getItem(position);
			// The layout is chosen from the row's own stored type, not the activity's pro_type;
			// rows fetched here carry the proType passed to getFunList.
			int proType = fun.getPro_type();

			if (convertView == null) {
				holder = new ViewHolder();

				if (proType == 3 || proType == 5) {
					convertView = getLayoutInflater().inflate(
							R.layout.fun_listitem, null);
					holder.title = (TextView) convertView
							.findViewById(R.id.fun_listitem_name);
					holder.content = (TextView) convertView
							.findViewById(R.id.fun_listitem_des);
					holder.image = (ImageView) convertView
							.findViewById(R.id.fun_listitem_icon);
					holder.imageBk = (ImageView) convertView
							.findViewById(R.id.fun_listitem_bk);
				} else if (proType == 4) {
					convertView = getLayoutInflater().inflate(
							R.layout.fun_piclist_item, null);
					holder.content = (TextView) convertView
							.findViewById(R.id.pic_text);
					holder.image = (ImageView) convertView
							.findViewById(R.id.fun_grid_image_item);
				} 
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Type 3 hides both image views because its rows carry no picture.
			if (proType == 3) {
				holder.title.setText(fun.getTitle());
				holder.content.setText(fun.getContent());
				holder.image.setVisibility(View.GONE);
				holder.imageBk.setVisibility(View.GONE);
			} else if (proType == 4) {
				// The grid caption falls back from title to content to empty text, so a recycled
				// cell never keeps an old caption.
				if(fun.getTitle()!=null){
					holder.content.setText(fun.getTitle());
				}else if(fun.getContent()!=null){
					holder.content.setText(fun.getContent());
				}else{
					holder.content.setText("");
				}
				holder.image.setImageBitmap(drawables.get(position));
			} else if (proType == 5) {
				holder.title.setText(fun.getTitle());
				holder.content.setText(fun.getContent());
				holder.image.setVisibility(View.VISIBLE);
				holder.image.setImageBitmap(drawables.get(position));
			}
			return convertView;
		}

	}

	
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Fun fun = funList.get(position);
		Intent intent = new Intent();
		intent.putExtra("pro_id", pro_id);
		intent.putExtra("title", titlebar);
		intent.putExtra("pro_type", pro_type);
		// list_id is the row's position in funList, sent alongside fun_id.
		intent.putExtra("list_id", position);
		intent.putExtra("fun_id", fun.getFun_id());
		intent.setClass(this, FunContentActivity.class);
		startActivity(intent);
	}

	class ViewHolder {
		TextView title;
		TextView content;
		ImageView image;
		ImageView imageBk;
	}
	
	private ProgressDialog dialog;
	
	private void showProgressDialog() {
		 dialog = new ProgressDialog(this);
		dialog.setMessage(getResources().getString(R.string.loading_data));
		dialog.setIndeterminateDrawable(getResources().getDrawable(R.anim.progress));
		dialog.setCancelable(false);
		dialog.setButton(getResources()
				.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface interfaces, int which) {
						// Acts only while a request is outstanding, and then follows the failure
						// path: step the page back, reload this program's stored rows, and
						// display.
						if (restClient != null) {
							interfaces.dismiss();
							restClient.cancel(true);
							// Without this step, the next tap would skip past the cancelled page.
							if (page > 1) page--;
							try {
								funList = funDao.queryForEq("programId",pro_id);
							} catch (SQLException e) {
								e.printStackTrace();
							}
							display();
							Toast.makeText(FunListActivity.this, getResources().
									getString(R.string.network_cancel), Toast.LENGTH_SHORT).show();
							
						}
					}
				});
		dialog.show();
	}
	/**
	 * Clears FunContentActivity's static zoomDrawable each time this screen comes back from the
	 * stopped state.
	 */
	protected void onRestart() {
		super.onRestart();
		FunContentActivity.zoomDrawable = null;
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the onPause call below, so the agent sees each visible period as a matched
		// resume and pause.
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
