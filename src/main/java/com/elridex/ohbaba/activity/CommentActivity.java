/*
 * Lets the user write a comment on a toilet, or a reply to an existing comment when the launching
 * intent carries a comment id, and posts it to the server while also mirroring the text to any
 * selected linked accounts. onCreate reads the ids and wires the views. onResume reloads which
 * accounts ("sina", "qq", "renren") have stored tokens and marks them selected. The post button
 * shows a progress dialog, sends the REST request, and at the same moment starts a worker thread
 * that publishes to each account still selected. The selection flags written on the UI thread are
 * the ones that worker reads.
 */
package com.elridex.ohbaba.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elridex.ohbaba.Ohbabad;
import com.elridex.ohbaba.R;
import com.elridex.ohbaba.model.WeiboAccessToken;
import com.elridex.ohbaba.network.ClientAdapter;
import com.elridex.ohbaba.network.ErrorCode;
import com.elridex.ohbaba.network.RESTCallback;
import com.elridex.ohbaba.network.RESTWebServiceClient;
import com.elridex.ohbaba.util.DatabaseHelper;
import com.elridex.ohbaba.util.weibo.WeiboAdapter;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;
import com.mobclick.android.MobclickAgent;

import java.sql.SQLException;
import java.util.List;

/**
 * 发表评论类
 */
public class CommentActivity extends OrmLiteBaseActivity<DatabaseHelper> implements View.OnClickListener {

    /** 输入框 */
    private EditText commentEt;

    /** 剩余可输入内容数字 */
    private TextView commentCount;

    /** 发表按钮 */
    private Button commentPen;

    /** 返回按钮 */
    private Button commentBack;

    /** 要评论的id */
    private long toiletId;
    
    /** 是否是留言 */
    private long commentId;

    /** 标题 */
    private TextView title;

    /** 进度条 */
    private ProgressDialog dialog;
    
    /** 数据库操作对象 */
    private DatabaseHelper dbHelper = null;
    
    /** 是否授权了新浪 */
    private boolean isSina = false;
    
    /** 是否授权了腾讯 */
    private boolean isQQ = false;
    
    /** 是否授权了人人 */
    private boolean isRenRen = false;
    
    /** 分享到新浪 */
    private ImageView sina;
    
    /** 分享到QQ */
    private ImageView qq;
    
    /** 分享到人人 */
    private ImageView renren;
    
    /** 选中效果 */
    private boolean sinaClick = false;
    /**
     * Selection flags for each account: checkIsOAuth sets one true when that account has a stored
     * token, a tap on its icon flips it, and syncWeibo's worker reads them to decide where to
     * publish.
     */
    private boolean qqClick = false;
    private boolean renrenClick = false;
    
    /**
     * Request returned by the comment call, kept so the dialog's cancel button can reach it; the
     * callback sets it back to null once the request has finished.
     */
    private RESTWebServiceClient restClient = null;
	/**
	 * Created on the UI thread in initWidget, so the share result sent from the renren callback is
	 * shown on the main thread.
	 */
	private Handler handler;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        // Resizes the window when the keyboard opens so the input box and the counter are not
        // covered.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);        
        setContentView(R.layout.comment);        
        Bundle b = getIntent().getExtras();
        // A reply needs both ids: "cid" switches to reply mode and also sets the static isLeaved
        // flag on ToiletCommentListActivity; otherwise only "tid" is read. With no extras both ids
        // stay 0.
        if(b != null){
        	if(b.containsKey("cid")){
        		commentId = b.getLong("cid");
        		toiletId = b.getLong("tid");
        		ToiletCommentListActivity.isLeaved =  true;
        	}
        	else if(b.containsKey("tid"))
        		toiletId = b.getLong("tid");
        }
        // The views must exist before the title can be changed below.
        initWidget();
        if(commentId != 0)
            title.setText(getResources().getString(R.string.leave_message));
        // dbHelper is first assigned here; checkIsOAuth and syncWeibo use it, and onResume only
        // runs after onCreate, so it is set by then.
        dbHelper = getHelper();
    }
    
    /**
     * 找到控件并设置监听器
     */
    private void initWidget(){
    	sina = (ImageView)findViewById(R.id.comment_sina);
    	qq = (ImageView)findViewById(R.id.comment_qq);
    	renren = (ImageView)findViewById(R.id.comment_renren);
        ((ImageButton)findViewById(R.id.comment_message)).setVisibility(View.GONE);  
        commentEt = (EditText)findViewById(R.id.comment_et);    
        commentCount = (TextView)findViewById(R.id.comment_count);        
        commentPen = (Button)findViewById(R.id.comment_pen_btn);        
        commentBack = (Button)findViewById(R.id.comment_back_btn);
        title = (TextView)findViewById(R.id.comment_title_tv);
        
        // 点击事件
        sina.setOnClickListener(this);
        qq.setOnClickListener(this);
        renren.setOnClickListener(this);
        commentPen.setOnClickListener(this);
        commentBack.setOnClickListener(this);
        commentEt.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { 
                // Remaining count against a 140-character limit, recomputed on every edit: 25
                // characters show 115. Nothing here caps the input, so longer text shows a
                // negative number.
                int num = 140 - s.length();
                commentCount.setText(String.valueOf(num));              
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {  
            }
        });        
        // Shows the outcome of the renren share, which its callback sends as message 0 for a
        // non-null result and 1 for null.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if(msg.what == 0){
                    Ohbabad.ohbabaApp.showToast(getResources().getString(R.string.renren_publish_success));
                }else if(msg.what == 1){
                    Ohbabad.ohbabaApp.showToast(getResources().getString(R.string.renren_publish_failed));
                }
                return false;
            }
        });
    }
    /** 
     * 
     * 检查是否授权
     * 
     */
    private void checkIsOAuth(){
    	// Runs on every onResume, so after coming back from AuthActivity a newly stored token
    	// marks that account as authorized and selected. It also re-selects any authorized account
    	// the user had deselected, because it only ever sets flags to true and never clears them.
    	try{
        	Dao<WeiboAccessToken, Integer> dao = dbHelper.getAccessTokenDao();
        	// One query per type key; any non-empty result counts as authorized, however many rows
        	// it holds.
        	List<WeiboAccessToken> listsina = dao.queryForEq("type", "sina");
        	List<WeiboAccessToken> listqq = dao.queryForEq("type", "qq");
        	List<WeiboAccessToken> listrenren = dao.queryForEq("type", "renren");
        	if(listsina.size() > 0){
        		sina.setBackgroundResource(R.drawable.sinaweibose);
        		isSina = true;
        		sinaClick = true;
        	}
        	if(listqq.size() > 0){
        		qq.setBackgroundResource(R.drawable.tencentweibose);
        		isQQ = true;
        		qqClick = true;
        	}
        	
        	if(listrenren.size() > 0){
        		renren.setBackgroundResource(R.drawable.renrenweibose);
        		isRenRen = true;
        		renrenClick = true;
        	}
        }catch (Exception e) {
			e.printStackTrace();
		}
    
    }

    @Override
    public void onClick(View v) {
        // Back finishes the screen and post sends the comment. Each account icon toggles its
        // selection when that account is authorized; otherwise it opens AuthActivity with the
        // matching type key.
        switch (v.getId()) {                
        /** 返回 */    
        case R.id.comment_back_btn:   
            finish();
            break;    
            /** 发表 */ 
        case R.id.comment_pen_btn: 
            String content = commentEt.getText().toString();
            String cm = null;
            // Level 1 is a top-level comment with no parent. A non-zero commentId makes it level 2
            // and sends the parent id as a string: commentId 42 sends cm "42".
            int level = 1;
            if(commentId != 0){
                cm = String.valueOf(commentId);
                level = 2;
            }
            // The dialog is shown before the request so its cancel button can reach restClient; it
            // is not cancelable by back, only by that button.
            showProgressDialog();
            restClient = ClientAdapter.comment(toiletId, content, MainActivity.mClientId, level, cm, new RESTCallback() {
                
                @Override
                public void onFinished(String result) {
                    // Cleared first, so a later cancel tap does not act on a request that has
                    // already finished.
                    restClient = null;
                    // A null result counts as failure: the toast reports a network problem and the
                    // screen stays open so the user can try again. On success the activity closes.
                    if(result != null){
                        String tip = getResources().getString(R.string.comment_success);
                        if(commentId != 0)
                            tip = getResources().getString(R.string.leave_message_success);
                        showToast(tip);
                        CommentActivity.this.finish();                        
                    }else{
                        showToast(getResources().getString(R.string.network_exception));
                    }
                    if(dialog != null)
                        dialog.dismiss();
                    
                }
            });
            // Sharing starts at once, in parallel with the comment request, and runs whether or
            // not the comment upload succeeds.
            syncWeibo(content);
            break;
        case R.id.comment_sina:           
        	// The icon mirrors the selection: the drawable ending in "se" marks selected. Tapping
        	// an unauthorized icon leaves its flag unchanged; the flag only updates in onResume
        	// after authorization.
        	if(isSina){
        		if(sinaClick){
        			sina.setBackgroundResource(R.drawable.sinaweibo);
        			sinaClick = false;
        		}else{
        			sina.setBackgroundResource(R.drawable.sinaweibose);
        			sinaClick = true;
        		}
        	}else{
        		Intent intent = new Intent();
        		intent.putExtra("type", "sina");
        		intent.setClass(this, AuthActivity.class);
        		startActivity(intent);
        	}
        	break;
        case R.id.comment_qq:           
        	if(isQQ){
        		if(qqClick){
        			qq.setBackgroundResource(R.drawable.tencentweibo);
        			qqClick = false;
        		}else{
        			qq.setBackgroundResource(R.drawable.tencentweibose);
        			qqClick = true;
        		}
        	}else{	
        		Intent intent = new Intent();
        		intent.putExtra("type", "qq");
        		intent.setClass(this, AuthActivity.class);
        		startActivity(intent);
        	}
        	break;
        case R.id.comment_renren:           
        	if(isRenRen){
        		if(renrenClick){
        			renren.setBackgroundResource(R.drawable.renrenweibo);
        			renrenClick = false;
        		}else{
        			renren.setBackgroundResource(R.drawable.renrenweibose);
        			renrenClick = true;
        		}
        	}else{	
        		Intent intent = new Intent();
        		intent.putExtra("type", "renren");
        		intent.setClass(this, AuthActivity.class);
        		startActivity(intent);
        	}
        	break;
        default:                
            break;
        }
    }
    /**
     * Publishes the comment text to each selected account on a background thread, in a fixed order
     * ("qq", then "sina", then "renren"). The first two calls block and report through showToast,
     * while the renren share reports through handler.
     */
    private void syncWeibo(final String info){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The worker thread gets its own Looper; its toasts go to the UI thread (showToast),
                // so nothing waits on the loop, which is quit at the end and the thread ends.
                Looper.prepare();
                try
                {
                    // Tokens are read again from the database here, and only the first stored row
                    // of each type is used.
                    Dao<WeiboAccessToken, Integer> dao = dbHelper.getAccessTokenDao();
                    List<WeiboAccessToken> list = null;
                    // 同步到腾讯微博
                    if (qqClick) {
                        list = dao.queryForEq("type", "qq");
                        if (list.size() > 0) {
                            WeiboAccessToken at = list.get(0);
                            String token = at.getAccessToken();
                            String tokenSecret = at.getAccessSecret();
                            // 微博文字内容之后增加@ohbaba
                            int code = WeiboAdapter.sendToQQ(token, tokenSecret, info + "@ohbaba", null, false);
                            if (code != ErrorCode.OK) {
                                showToast(getResources().getString(R.string.tencent_publish_failed));
                            }else{
                                showToast(getResources().getString(R.string.tencent_publish_success));
                            }
                        }
                    }
                    // 同步到新浪微博
                    if (sinaClick) {
                        list = dao.queryForEq("type", "sina");
                        if (list.size() > 0) {
                            WeiboAccessToken at = list.get(0);
                            String token = at.getAccessToken();
                            String tokenSecret = at.getAccessSecret();
                            // A fixed mention suffix is appended here as well, written as escaped
                            // characters.
                            String content = info + "@\u5662\u7c91\u7c91";
                            int code = WeiboAdapter.sendToSina(token, tokenSecret, content, null, false);
                            if (code != ErrorCode.OK) {
                                showToast(getResources().getString(R.string.sina_publish_failed));
                            }else{
                                showToast(getResources().getString(R.string.sina_publish_success));
                            }
                        }
                    }
                    // 同步到人人
                    if(renrenClick) {
        			    // Passes the activity's own helper and no image. The callback reports
        			    // through handler, which is bound to the UI thread, so the toast shows
        			    // there whichever thread calls back.
        			    WeiboAdapter.shareRenRen(CommentActivity.this.getHelper(), info,null, new RESTCallback(){
        					@Override
        					public void onFinished(String result) {
                                if(result != null){
                                    handler.sendEmptyMessage(0);
                                }else{
                                    handler.sendEmptyMessage(1);
                                }
        					}
        			    });
                    }
                }catch(SQLException e)
                {
                    e.printStackTrace();
                }
                Looper.myLooper().quit();
                Looper.loop();
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause in onPause.
        MobclickAgent.onResume(this);
        checkIsOAuth();
    }
    
    /** 
     * 显示进度框
     *   
     */
    private void showProgressDialog(){
        // A new dialog is built on each post; the field always points to the latest one, which is
        // the one the comment callback dismisses.
        dialog = new ProgressDialog(this);
        dialog.setMessage(getResources().getString(R.string.loading_data));
        dialog.setIndeterminateDrawable(getResources().getDrawable(R.anim.progress));
        dialog.setCancelable(false);
        dialog.setButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if(restClient != null){
                    // Only a request that is still pending is cancelled; a finished one has
                    // already set restClient to null.
                    restClient.cancel(true);
                }
            }
        });
        dialog.show();
    }
    
    /** 
     * 
     * 显示吐司，在UI线程
     * 
     * @param text 文字     
     */
    private void showToast(final String text){
        // Toasts must be shown from the UI thread, and syncWeibo calls this from its worker, so
        // the toast is always posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CommentActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
