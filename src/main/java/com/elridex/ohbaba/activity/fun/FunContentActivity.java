/*
 * Shows the Fun items of one program as pages in a ViewFlipper, one inflated view per item, moved
 * through with the previous and next buttons or a horizontal fling. For pro_type 0, items come
 * from a paged network request and are saved to the local Fun table under their programId. That
 * table is read back when the request fails or is cancelled, and it is the only source for types
 * 3, 4 and 5. Each page view carries a ViewHolder tag that the comment, ding and share actions
 * read. Pictures are downloaded only for the page being shown. Reaching the last page of a type 0
 * list requests the next server page and appends its views.
 */
package com.elridex.ohbaba.activity.fun;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.elridex.ohbaba.Ohbabad;
import com.elridex.ohbaba.R;
import com.elridex.ohbaba.model.Fun;
import com.elridex.ohbaba.network.ClientAdapter;
import com.elridex.ohbaba.network.RESTCallback;
import com.elridex.ohbaba.network.RESTWebServiceClient;
import com.elridex.ohbaba.util.DatabaseHelper;
import com.elridex.ohbaba.util.download.ImageCallback;
import com.elridex.ohbaba.util.download.ImageDownloadAsyncTask;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;
import com.mobclick.android.MobclickAgent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * fun的展示页面，可以快速展示fun的图片，文字
 */

public class FunContentActivity extends OrmLiteBaseActivity<DatabaseHelper>
        implements GestureDetector.OnGestureListener, View.OnClickListener {
	/**
	 * 列表对应的fun
	 */
	private List<Fun> funList = new ArrayList<Fun>();// list
	/**
	 * Set only when the extras contain pro_id, which is also the only path that loads anything, so
	 * the load paths can rely on it being present.
	 */
	private Dao<Fun, Integer> funDao;// fun 数据库
	/**
	 * Stays -1 when no program is given; every cache query and request is keyed by this value.
	 */
	private int pro_id = -1;// 选取的topic id
	private int pro_type;// 当前展示项目类型
	private GestureDetector detector;// 手势监听
	private ViewFlipper flipper;// 展示容器
	private Button preBtn, nextBtn, commentBtn;// 按钮
	private Button dingBtn, backBtn, lookCommentBtn, shareBtn;// 按钮
	private TextView mainTitle; // 标题
	/**
	 * Flipper index to open on, read from the "list_id" extra.
	 */
	private int position;// 当前显示position
	private boolean hasClearedCache = false;// 是否已清理过本地缓存的fun
	/**
	 * Static, so it holds the last bitmap shown by any instance of this activity.
	 */
	public static Bitmap zoomDrawable;// 放大bitmap
	/**
	 * Read when the picture is clicked, not when the listener is made, so the zoom view gets the
	 * most recently shown picture.
	 */
	private String imageURL = null;// 图片
	/**
	 * Set to true by forward() before each load-more and never set back, so every later load takes
	 * the load-more branches.
	 */
	private boolean isInitMore;// 是否加载更多
	private ProgressDialog dialog = null;// 进度条
	/**
	 * Latest picture download; it is cancelled when the page changes and set to null once it
	 * delivers a bitmap.
	 */
	private ImageDownloadAsyncTask load;// 图片下载
	/**
	 * Non-null only while a type 0 request is pending, which is what lets the dialog's Cancel
	 * button act.
	 */
	private RESTWebServiceClient restClient = null;// 网络处理类
	/**
	 * Server page to request. forward() raises it before loading more, and it is lowered again
	 * when that load fails or is cancelled.
	 */
	private int page = 1;// 页数

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.fun_container);
		initWidgetAndListener();// 初始化界面
		// The launching intent must carry extras; without a pro_id key the screen stays empty.
		Bundle b = this.getIntent().getExtras();
		// 参数设置
		if (b.containsKey("pro_id")) {
			try {
				// Fetched before the load below, which reads and writes through this DAO.
				funDao = getHelper().getFunDao();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			pro_id = b.getInt("pro_id");
			pro_type = b.getInt("pro_type");
			position = b.getInt("list_id");
			String title = b.getString("title");
			if (title != null) {
				mainTitle.setText(title);
			}
			getFunListByProId();
		}
	}

	private void initWidgetAndListener() {
		flipper = (ViewFlipper) this.findViewById(R.id.viewFlipper);
		mainTitle = (TextView) findViewById(R.id.fun_title_tv);
		detector = new GestureDetector(this);
		preBtn = (Button) findViewById(R.id.fun_pre);
		nextBtn = (Button) findViewById(R.id.fun_next);
		shareBtn = (Button) findViewById(R.id.fun_share);
		commentBtn = (Button) findViewById(R.id.fun_comment);
		dingBtn = (Button) findViewById(R.id.fun_ding);
		backBtn = (Button) findViewById(R.id.fun_back_btn);
		lookCommentBtn = (Button) findViewById(R.id.fun_comment_look);

		preBtn.setOnClickListener(this);
		nextBtn.setOnClickListener(this);
		shareBtn.setOnClickListener(this);
		commentBtn.setOnClickListener(this);
		dingBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		lookCommentBtn.setOnClickListener(this);
	}

	/**
	 * according to pro_id get fun
	 */
	public void getFunListByProId() {
		// funList only ever holds the latest load, so after loading more it contains just the new
		// page while the flipper keeps the older views.
		if (funList != null && funList.size() > 0) {
			funList.clear();
		}
		// Any pro_type other than 0, 3, 4 or 5 loads nothing.
		switch (pro_type) {
		case 0:
			showProgressDialog();
			// Kept so the progress dialog's Cancel button can stop this request.
			restClient = ClientAdapter.getJoke(pro_id, page,
					new RESTCallback() {
						@Override
						public void onFinished(String result) {
							restClient = null;// 销毁网络线程
							if (result != null) {
								// 解析数据
								try {
									// The response must be a JSON object with a "result" array;
									// anything else is caught below and shown as no data.
									JSONArray jarray = new JSONObject(result)
											.getJSONArray("result");

									// Cached rows for this programId are deleted only once per
									// activity instance, on the first response that parses. Later
									// pages are added to the cache instead of replacing it.
									if (!hasClearedCache) {
										List<Fun> tempfunList = funDao
												.queryForEq("programId", pro_id);

										if (tempfunList.size() > 0) {
											funDao.delete(funDao.queryForEq(
													"programId", pro_id));
										}
										hasClearedCache = true;
									}

									// An empty array still reaches display(), which then adds no
									// views.
									if (jarray.length() > 0) {} else {
										Ohbabad.ohbabaApp
												.showToast(getResources()
														.getString(
																R.string.no_data));
									}
									// Each item is stored under the current programId before it is
									// shown, so a later failed request can show it from the cache.
									for (int k = 0; k < jarray.length(); k++) {
										Fun f = new Fun(jarray
												.optJSONObject(k));
										f.setProgramId(pro_id);// 数据库存储
										f.setPro_type(pro_type);
										funDao.create(f);
										funList.add(f);
									}
								} catch (Exception e) {

									Ohbabad.ohbabaApp
											.showToast(getResources()
													.getString(
															R.string.no_data));
									e.printStackTrace();
								}
								if (dialog != null)
									dialog.dismiss();
								// Runs after the dialog is dismissed, whether parsing succeeded or
								// not.
								display();
							} else {
								if (dialog != null)
									dialog.dismiss();
								// 网络失败时展示本地缓存. After loading more they are already
								// shown, so nothing is added and the next try asks for the same
								// page.
								try {
									if (isInitMore) {
										page--;
									} else {
										funList = funDao.queryForEq("programId",
												pro_id);
									}
									display();

								} catch (SQLException e) {
									e.printStackTrace();
								}
								Toast.makeText(FunContentActivity.this,
										getResources().getString(
												R.string.network_exception),
										Toast.LENGTH_SHORT).show();

							}
						}
					});
			break;
		case 3:
		case 4:
		case 5:
			try {
				// These types never contact the server and show no progress dialog; they show
				// whatever is cached for the program.
				funList = funDao.queryForEq("programId", pro_id);
				display();

			} catch (SQLException e) {
				e.printStackTrace();

			}
			break;
		}
	}

	/**
	 * 展示所有的fun
	 */
	private void display() {
		// Inflates one page per item in funList and appends it; existing flipper children are
		// never removed, so loads add up.
		for (int i = 0; i < funList.size(); i++) {
			View view = LayoutInflater.from(this).inflate(
					R.layout.fun_display_pic, null);
			TextView funTitle = (TextView) view.findViewById(R.id.fun_title);
			View line = view.findViewById(R.id.fun_line);
			TextView funContent = (TextView) view.findViewById(R.id.fun_content);
			Button riddleButton = (Button) view.findViewById(R.id.fun_button);// 答案按钮
			ProgressBar progress = (ProgressBar) view.findViewById(R.id.fun_pro);
			Fun fun = funList.get(i);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.funId = fun.getFun_id();
			viewHolder.dingNum = fun.getDing();
			viewHolder.answer = fun.getAnswer();
			viewHolder.pic = fun.getPic();
			view.setTag(viewHolder);

			// The divider is hidden when the item has no title; the title text itself is still set
			// below.
			if (fun.getTitle() == null) {
				line.setVisibility(View.GONE);
			}
			// A picture string shorter than 5 characters counts as no picture, so no spinner is
			// shown for it.
			if (fun.getPic() != null && fun.getPic().length() >= 5) {
				progress.setVisibility(View.VISIBLE);
			} else {
				progress.setVisibility(View.GONE);
			}
			// The answer button appears only for items that have an answer.
			if (fun.getAnswer() == null) {
				riddleButton.setVisibility(View.GONE);
			} else {
				riddleButton.setVisibility(View.VISIBLE);
				handleButton(riddleButton, fun.getAnswer());
			}
			funTitle.setText(fun.getTitle());

			funContent.setText(fun.getContent());

			flipper.addView(view);

		}
		// position comes from the "list_id" extra. It is used both as a flipper child index and as
		// a funList index, so it only lines up on the first display, when both start from the same
		// list, and is used there only.
		if (!isInitMore && position != -1 && funList.size() > 0) {
			flipper.setDisplayedChild(position);

			// Type 3 never downloads a picture for the opening page; types 0, 4 and 5 do.
			if ((pro_type == 0)
					|| (pro_type == 4 || (pro_type == 5))) {
				if (funList.get(position).getPic() != null) {
					downloadImage(funList.get(position).getPic(),
							flipper.getDisplayedChild());
				}

			}

		}
		// After loading more, funList holds only the new page, while the flipper still holds every
		// earlier view, since display only appends. The jump lands on the first view added, or stays
		// on the last one, where the reader was, when nothing was added.
		if (isInitMore) {
			// Example: with 10 earlier views and a new page of 5 there are 15 children and index
			// 10 is shown; with an empty page, 10 children leave index 9 shown.
			flipper.setDisplayedChild(flipper.getChildCount() - Math.max(funList.size(), 1));
			if (funList.size() > 0 && funList.get(0).getPic() != null) {
				downloadImage(funList.get(0).getPic(), flipper.getDisplayedChild());
			}
		} else if (funList != null && funList.size() > 0) {
			// The reminder toast appears only on a first load that yields items.
			Ohbabad.ohbabaApp.showToast(getResources().getString(
					R.string.funRemind));
		}
	}

	/**
	 * Builds the answer dialog once, when the page is made; the page's button shows it and the
	 * dialog's OK button closes it.
	 */
	private void handleButton(Button riddleButton, String answer) {
		LayoutInflater factory = LayoutInflater.from(getApplicationContext());
		View answerView = factory.inflate(R.layout.answer, null);
		TextView tv = (TextView) answerView.findViewById(R.id.answer);
		tv.setText(answer);
		AlertDialog.Builder dialog = new AlertDialog.Builder(FunContentActivity.this);
		dialog.setView(answerView);
		final AlertDialog d = dialog.create();
		Button mOk = (Button) answerView.findViewById(R.id.answerOK);
		mOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				d.dismiss();

			}
		});
		riddleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				d.show();
			}
		});
	}

	/**
	 * 下载图片，完成后若仍在当前位置则显示
	 * 
	 * @param imageUrl
	 * @param aPos
	 * @return 下载任务
	 */
	private ImageDownloadAsyncTask downloadImage(final String imageUrl,
			final int aPos) {
		// aPos records which page asked for the picture, so a bitmap that arrives after the user
		// has moved on is dropped.
		load = ClientAdapter.downloadImage(imageUrl, new ImageCallback() {
			@Override
			public void onFinished(Bitmap result) {
				// A null bitmap leaves the spinner running and keeps load set.
				if (result != null) {
					load = null;
					int pos = flipper.getDisplayedChild();
					if (pos == aPos) {
						ImageView image = (ImageView) flipper.getCurrentView()
								.findViewById(R.id.fun_pic);
						ProgressBar progress = (ProgressBar) flipper
								.getCurrentView().findViewById(R.id.fun_pro);
						image.setImageBitmap(result);
						// The share action reads this tag as the picture to share.
						image.setTag(imageUrl);// 分享
						image.setVisibility(View.VISIBLE);
						progress.setVisibility(View.GONE);
						zoomDrawable = result;// 放大
						imageURL = imageUrl;// 放大
						// A click on the picture opens the zoom screen with imageURL.
						image.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.putExtra("imageUrl", imageURL);
								intent.setClass(FunContentActivity.this,
										FunZoomActivity.class);
								startActivity(intent);

							}
						});
					}
				}
			}
		});
		return load;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches the activity's views do not handle are passed to the gesture detector.
		return detector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// The finger has to travel more than 120 along x. Example: a fling from x=400 to x=200
		// gives 200 and moves forward, while one from 200 to 400 gives -200 and moves back.
		if (e1.getX() - e2.getX() > 120) {
			forward();// 前进
		} else if (e1.getX() - e2.getX() < -120) {
			back();// 后退
		}

		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// 让GestureDetector响应触碰屏幕事件：
		this.detector.onTouchEvent(ev);
		// The detector sees every touch before the child views do, so flings over a page's text or
		// picture still change pages.
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onLongPress(MotionEvent arg0) {

	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fun_back_btn:// 返回
			finish();
			break;
		case R.id.fun_comment_look:// 查看评论
			// Each action that reads the current page checks first that the flipper has a view,
			// because getCurrentView() has none when the flipper is empty.
			if (flipper.getChildCount() != 0) {
				Intent intent = new Intent();
				ViewHolder viewHolder = (ViewHolder) flipper.getCurrentView()
						.getTag();
				// The id is sent as a string, together with the program id.
				intent.putExtra("fun_id", String.valueOf(viewHolder.funId));
				intent.putExtra("pro_id", pro_id);
				intent.setClass(this, LookCommentActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.fun_pre:// 后退
			back();
			break;
		case R.id.fun_next:// 前进
			forward();
			break;
		case R.id.fun_comment:// 评论
			if (flipper.getChildCount() != 0) {
				Intent intent = new Intent();
				ViewHolder viewHolder = (ViewHolder) flipper.getCurrentView()
						.getTag();
				intent.putExtra("fun_id", String.valueOf(viewHolder.funId));
				intent.putExtra("pro_id", pro_id);
				intent.setClass(this, FunCommentActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.fun_ding:// 顶
			if (flipper.getChildCount() != 0) {
				ViewHolder viewHolder = (ViewHolder) flipper.getCurrentView()
						.getTag();
				// hasDing lives only on this view's ViewHolder, so it lasts only as long as this
				// activity and its views.
				if (viewHolder.hasDing) {
					showToast(getResources().getString(R.string.already_ding));
				} else {
					ding(String.valueOf(viewHolder.funId));
				}
			}
			break;
		case R.id.fun_share:// 分享
			if (flipper.getChildCount() != 0) {
				TextView tvContent = (TextView) flipper.getCurrentView()
						.findViewById(R.id.fun_content);
				String tempS = null;
				if (tvContent != null) {
					// For program 12, the shared text also carries the page's stored answer.
					if (pro_id == 12) {
						tempS = tvContent.getText().toString() + "---答案:"
								+ ((ViewHolder) flipper.getCurrentView().getTag()).answer;
					} else {
						tempS = tvContent.getText().toString();

					}
				}
				Intent intent = new Intent();
				intent.putExtra("content", tempS);
				// The picture tagged on the page being shown once it has loaded there; none when the
				// page has none.
				intent.putExtra("imageUrl", (String) flipper.getCurrentView()
						.findViewById(R.id.fun_pic).getTag());
				intent.setClass(this, FunAuthActivity.class);
				startActivity(intent);

			}
			break;
		}
	}

	/**
	 * 顶动作
	 * 
	 * @param id
	 */
	private void ding(String id) {
		// A numeric result is read as the new ding count for the page that was showing when the ding
		// was sent. hasDing then blocks repeat dings on that view.
		final ViewHolder viewHolder = (ViewHolder) flipper.getCurrentView().getTag();
		ClientAdapter.ding(pro_id, id, new RESTCallback() {
			@Override
			public void onFinished(String result) {
				// Only an all-digit reply counts as success; null, empty or other text shows the
				// network error toast and leaves hasDing false.
				if (result != null && result.matches("\\d+")) {

					viewHolder.dingNum = Integer
							.parseInt(result);
					viewHolder.hasDing = true;
					Toast.makeText(getApplicationContext(), "已有" + result + "人顶",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(),
							getResources().getString(
									R.string.network_exception),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	/**
	 * forward
	 */
	private void forward() {
		
		if (flipper.getChildCount() != 0) {

			// The view being shown is the last child, so there is nothing further to flip to.
			if (flipper.getChildAt(flipper.getChildCount() - 1).equals(
					flipper.getCurrentView())) {// advance to final position
				
				// These types have no further pages to fetch, so the user only gets a last-page
				// notice.
				if (pro_type == 3
						||pro_type == 4
						||pro_type == 5) {
					Toast.makeText(getApplicationContext(),
							getResources().getString(
									R.string.flipper_last_alert),
							Toast.LENGTH_SHORT).show();
				} else {
					// isInitMore must be set before the reload so display() jumps to the new views
					// and a failure lowers page again.
					isInitMore = true;
					page++;
					getFunListByProId();
				}

			} else {
				flipper.setInAnimation(AnimationUtils.loadAnimation(this,
						R.anim.push_left_in));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
						R.anim.push_left_out));
				flipper.showNext();

				// The previous page's download is cancelled; a late result would be dropped anyway
				// by the position check.
				if (load != null) {
					load.cancel(true);
				}
				ImageView image = (ImageView) flipper.getCurrentView()
						.findViewById(R.id.fun_pic);
				// The picture is the one the page was made with, kept on its tag: after more pages
				// are loaded, funList holds only the latest page.
				if (image != null
						&& image.getBackground() == null) {
					String pic = ((ViewHolder) flipper.getCurrentView().getTag()).pic;
					if (pic != null)
						downloadImage(pic, flipper.getDisplayedChild());
				}
			}
		}
	}

	/**
	 * back
	 */
	private void back() {
		// Going back stops at the first page and does not wrap around.
		if (flipper.getDisplayedChild() == 0) {// back to the first
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.flipper_first_alert),
					Toast.LENGTH_SHORT).show();
		} else {

			flipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_right_in));

			flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_right_out));
			flipper.showPrevious();
			if (load != null) {
				load.cancel(true);
			}

			ImageView imageView = (ImageView) flipper.getCurrentView()
					.findViewById(R.id.fun_pic);

			// A download starts only if the page has a picture view with no background drawable
			// and its ViewHolder has a picture.
			if (imageView != null
					&& imageView.getBackground() == null) {
				String pic = ((ViewHolder) flipper.getCurrentView().getTag()).pic;
				if (pic != null)
					downloadImage(pic, flipper.getDisplayedChild());
			}
		}
	}

	/**
	 * Per-page data copied from the Fun when the page is made, so pages keep it after funList is
	 * cleared by a later load.
	 */
	class ViewHolder {
		long funId;
		int dingNum;
		boolean hasDing;
		String answer;
		String pic;
	}

	/**
	 * Each call makes a new dialog and replaces the field; the load callbacks dismiss whichever
	 * one the field holds.
	 */
	private void showProgressDialog() {
		dialog = new ProgressDialog(this);
		dialog.setMessage(getResources().getString(R.string.loading_data));
		dialog.setIndeterminateDrawable(getResources().getDrawable(
				R.anim.progress));
		// The back key cannot close it; only the Cancel button or the load callbacks can.
		dialog.setCancelable(false);
		dialog.setButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dia, int which) {
						// Cancel does something only while a request is pending. restClient is set
						// back to null in the callback. On cancel, the cached rows are shown in
						// place of the network result, except after loading more, where they are
						// already shown and the next try asks for the same page.
						if (restClient != null) {
							dia.dismiss();
							restClient.cancel(true);

							try {
								if (isInitMore) {
									page--;
								} else {
									funList = funDao.queryForEq("programId", pro_id);
								}
								display();
								Toast.makeText(
										FunContentActivity.this,
										getResources().getString(
												R.string.network_cancel),
										Toast.LENGTH_SHORT).show();
							} catch (SQLException e) {
								e.printStackTrace();
							}

						}
					}
				});
		dialog.show();
	}

	private void showToast(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the onPause report so MobclickAgent sees each period the screen is in front.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Ends the period that onResume started for MobclickAgent.
		MobclickAgent.onPause(this);
	}

}
