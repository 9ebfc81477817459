/*
 * Lists the comments on one item, named by the "pro_id" and "fun_id" extras, and fetches them page
 * by page through ClientAdapter.getfunCommentList. Results are appended to commentList, which the
 * inner adapter reads directly. clickNum is the page being requested. onResume resets it to 1 and
 * clears the list. The footer's click raises it by one to add the next page. Each reply sets
 * total_pageNum, which decides whether the footer stays visible. The pen button opens
 * FunCommentActivity with the same ids, and coming back triggers onResume, so the list reloads
 * from page 1.
 */
package com.elridex.ohbaba.activity.fun;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elridex.ohbaba.R;
import com.elridex.ohbaba.activity.SetPersonalActivity;
import com.elridex.ohbaba.model.Comment;
import com.elridex.ohbaba.network.ClientAdapter;
import com.elridex.ohbaba.network.RESTCallback;
import com.elridex.ohbaba.network.RESTWebServiceClient;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LookCommentActivity extends Activity implements View.OnClickListener {
	
	private ListView listView;		// listView
	private Button backBtn;			// 返回按钮
	private Button commentBtn;		// 评论按钮
	
	private View footerView;		// 加载更多
	private TextView footerText;	// 加载更多文本
	private ProgressDialog dialog;	// progressBar
	
	/**
	 * Page count from the latest reply; the footer is shown only while it is greater than
	 * clickNum.
	 */
	private int total_pageNum;		// 总共页数
	
	/**
	 * These defaults are sent to the server when the matching extra is missing.
	 */
	private int pro_id = 0;			// 搞笑类别id
	private String fun_id = "";		// 单个搞笑id
	private List<Comment> commentList = new ArrayList<Comment>();	// 评论列表
	/**
	 * One-based number of the last page requested; it is lowered again when a "load more" request
	 * fails.
	 */
	private int clickNum = 1;		// 加载更多点击次数
	
	private MyListAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.fun_look_comment);
		
		initWidgetAndListener();
		
		// 点击更多评论
		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				footerText.setText(getResources().getString(R.string.loading_data));
				// Raised before the request so the next page is fetched; on page 1 of 3 this asks
				// for page 2, and the reply is appended.
				clickNum++;
				getCommentList();
			}
		});
		
		Bundle bundle = getIntent().getExtras();
		if (bundle.containsKey("pro_id"))
			pro_id = bundle.getInt("pro_id");
		if (bundle.containsKey("fun_id"))
			fun_id = bundle.getString("fun_id");
		
		// The adapter keeps no copy of the data, so every change to commentList must be followed
		// by notifyDataSetChanged.
		adapter = new MyListAdapter(this);
		listView.setAdapter(adapter);
	}
	
	private void initWidgetAndListener() {

		listView = (ListView) findViewById(R.id.funCommentList);
		
		footerView = LayoutInflater.from(this).inflate(R.layout.more_comments_footer, null);
		// Hidden until a reply reports more pages than have been loaded.
		footerView.setVisibility(View.GONE);
		footerText = (TextView) footerView.findViewById(R.id.footer_text);
		
		// The footer is added before onCreate calls setAdapter, the order ListView required on
		// older platforms.
		listView.addFooterView(footerView);
		
		backBtn = (Button) findViewById(R.id.fun_back_btn);
		commentBtn = (Button) findViewById(R.id.fun_pen_btn);
		
		// 事件监听
		backBtn.setOnClickListener(this);
		commentBtn.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {

		super.onResume();
		
		// Every resume clears the list and starts again from page 1.
		clickNum = 1;
		if (commentList.size() > 0)		// 清空list
			commentList.clear();
		
		getCommentList();
		MobclickAgent.onResume(this);
	}
	
	/**
	 * The request in flight; the callback sets it back to null, and the dialog's cancel button
	 * uses it to abort.
	 */
	private RESTWebServiceClient restClient = null;
	// 评论列表
	private void getCommentList() {

		showProgressDialog();
		
		// 评论列表
		restClient = ClientAdapter.getfunCommentList(clickNum, pro_id, fun_id, new RESTCallback() {
			@Override
			public void onFinished(String result) {

				// Cleared first so a later press of the cancel button does not act on a finished
				// request.
				restClient = null;
				
				if (result != null) {
					try {
						JSONObject object = new JSONObject(result);
						
						total_pageNum = object.getInt("page_total");
						
						// With page_total 3, pages 1 and 2 keep the footer visible; once clickNum
						// reaches 3 it is hidden.
						if (total_pageNum > clickNum) {
							footerText.setText(getResources().getString(R.string.more));
							footerView.setVisibility(View.VISIBLE);
						} else
							footerView.setVisibility(View.GONE);
						
						JSONArray array = object.getJSONArray("result");
						
						for (int i = 0; i < array.length(); i++) {
							Comment comment = new Comment(array.optJSONObject(i));
							commentList.add(comment);
						}
						
						adapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
						// Setting result to null sends a reply that does not parse down the same
						// path as a network failure.
						result = null;// 数据错误同网络失败
					}
				}
				if (result == null) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.network_exception), Toast.LENGTH_SHORT).show();
					// A failed "load more" (or a reply that does not parse) restores the counter and
					// footer so the same page can be retried. A failed first page stays at 1.
					if (clickNum != 1) {
						clickNum--;
						footerText.setText(getResources().getString(R.string.more));
						footerView.setVisibility(View.VISIBLE);
					}
				}
				// Reached on success and on failure alike, so the dialog opened for this request
				// always closes.
				if (dialog != null)
					dialog.dismiss();
				// This check runs after every reply, including failures, so an empty first page
				// can show two toasts.
				if (commentList.size() == 0)
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_comment_content), Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * 返回及写评论按钮点击
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.fun_back_btn:
				finish();
				break;
			case R.id.fun_pen_btn:
				Intent intent = new Intent();
				intent.putExtra("pro_id", pro_id);
				intent.putExtra("fun_id", fun_id);
				intent.setClass(this, FunCommentActivity.class);
				startActivity(intent);
				break;
			default:
				break;
		}
	}
	
	/**
	 * 显示加载进度框，可取消请求
	 */
	private void showProgressDialog() {

		// A new dialog is built for each request and replaces the field, so the callback dismisses
		// the latest one.
		dialog = new ProgressDialog(this);
		
		dialog.setMessage(getResources().getString(R.string.loading_data));
		dialog.setIndeterminateDrawable(getResources().getDrawable(
				R.anim.progress));
		// The back key cannot close the dialog; only its cancel button can, and only while a
		// request is in flight.
		dialog.setCancelable(false);
		dialog.setButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialoginterface, int i) {

						if (restClient != null) {
							dialoginterface.dismiss();
							// cancel(true) asks the request to stop and may interrupt it.
							restClient.cancel(true);
						}
					}
				});
		
		dialog.show();
	}
	
	private class MyListAdapter extends BaseAdapter {

		Context context;
		
		public MyListAdapter(Context context) {

			this.context = context;
		}

		@Override
		public int getCount() {

			return commentList.size();
		}

		@Override
		public Comment getItem(int position) {

			return commentList.get(position);
		}

		@Override
		public long getItemId(int position) {

			// The row position doubles as its id; the rows have no stable ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Comment comment = getItem(position);
			ViewHolder viewHolder;
			
			// Recycled rows keep their ViewHolder in the tag, so the four view lookups happen only
			// when a row is first inflated.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.fun_comment_list_item, null);
				viewHolder.nickName = (TextView) convertView.findViewById(R.id.nick_name);
				viewHolder.content = (TextView) convertView.findViewById(R.id.comment_content);
				viewHolder.head = (ImageView) convertView.findViewById(R.id.avatar_head);
				viewHolder.body = (ImageView) convertView.findViewById(R.id.avatar_body);
				
				convertView.setTag(viewHolder);
			} else
				viewHolder = (ViewHolder) convertView.getTag();
			
			viewHolder.nickName.setText(comment.getmNickName());
			viewHolder.content.setText(comment.getmContent());
			
			// 设置头像
			String avatars = comment.getAvatar();
			// The literal text "null" is treated the same as a missing value and gets the first
			// head and body.
			if (avatars != null && !avatars.equals("null")) {
				String[] avatarArray = avatars.substring(0, comment.getAvatar().indexOf(".")).split("_");
				if (avatarArray != null && avatarArray.length >= 2) {
					int head = Integer.parseInt(avatarArray[0]);
					int body = Integer.parseInt(avatarArray[1]);
					
					head = head - 1;
					body = body - 1;
					
					if (head < 0)
						head = 0;
					if (body < 0)
						body = 0;
					
					viewHolder.head.setImageResource(SetPersonalActivity.tou[head]);
					viewHolder.body.setImageResource(SetPersonalActivity.shen[body]);
				}
			} else {
				viewHolder.head.setImageResource(SetPersonalActivity.tou[0]);
				viewHolder.body.setImageResource(SetPersonalActivity.shen[0]);
			}
			
			return convertView;
		}
		
		private class ViewHolder {

			TextView nickName;
			TextView content;
			ImageView head;
			ImageView body;
		}
	}
	
	@Override
	protected void onPause() {

		super.onPause();
		MobclickAgent.onPause(this);
	}
}
