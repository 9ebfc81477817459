/*
 * Shows which of three sharing services, sina, qq and renren, have a stored access token and lets
 * the user authorize or revoke each. checkIsOAuth queries WeiboAccessToken rows by their "type"
 * column and, for each service, shows the authorized label and the revoke button only when at
 * least one row exists. Authorize buttons start AuthActivity with the service name as the "type"
 * extra, and onRestart rechecks so returning from that screen refreshes the labels. Revoke deletes
 * that service's rows, clears WebView cookies, then rechecks.
 */
package com.elridex.ohbaba.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.TextView;

import com.elridex.ohbaba.R;
import com.elridex.ohbaba.model.WeiboAccessToken;
import com.elridex.ohbaba.util.DatabaseHelper;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class SetShareActivity extends OrmLiteBaseActivity<DatabaseHelper>
		implements View.OnClickListener {

	Button back_btn;
	Button sina_btn;
	Button qq_btn;
	Button renren_btn;

	Button sina_nobtn;
	Button qq_nobtn;
	Button renren_nobtn;

	TextView isSina;
	TextView isQQ;
	TextView isRenren;

	/**
	 * Set in onCreate before checkIsOAuth, which needs it for the token DAO.
	 */
	DatabaseHelper dbHelper = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.share_setting);
		dbHelper = this.getHelper();
		// Views must be bound before checkIsOAuth changes their visibility.
		initWidget();
		checkIsOAuth();
	}

	private void initWidget() {
		isSina = (TextView) findViewById(R.id.isSinaAuto);
		isRenren = (TextView) findViewById(R.id.isRenrenAuto);
		isQQ = (TextView) findViewById(R.id.isTencentAuto);

		renren_nobtn = (Button) findViewById(R.id.renren_noauto_btn);
		sina_nobtn = (Button) findViewById(R.id.sina_noauto_btn);
		qq_nobtn = (Button) findViewById(R.id.tencent_noauto_btn);

		renren_btn = (Button) findViewById(R.id.renren_auto_btn);
		sina_btn = (Button) findViewById(R.id.sina_auto_btn);
		qq_btn = (Button) findViewById(R.id.tencent_auto_btn);
		
		back_btn = (Button) findViewById(R.id.share_back_btn);

		renren_nobtn.setOnClickListener(this);
		sina_nobtn.setOnClickListener(this);
		qq_nobtn.setOnClickListener(this);

		renren_btn.setOnClickListener(this);
		sina_btn.setOnClickListener(this);
		qq_btn.setOnClickListener(this);
		back_btn.setOnClickListener(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Rechecks when the user comes back, for example from AuthActivity, so a new token shows
		// as authorized.
		this.checkIsOAuth();
	}

	private void checkIsOAuth() {
		// 若本地数据库中存在相应的授权模式，则显示已经授权提示
		try {
			Dao<WeiboAccessToken, Integer> dao = dbHelper.getAccessTokenDao();

			// The type strings "qq", "sina" and "renren" must match those used in onClick and
			// cancelOAuth.
			List<WeiboAccessToken> listqq = dao.queryForEq("type", "qq");

			List<WeiboAccessToken> listsina = dao.queryForEq("type", "sina");
			List<WeiboAccessToken> listrenren = dao
					.queryForEq("type", "renren");

			if (listqq.size() > 0) {
				isQQ.setVisibility(View.VISIBLE);
				qq_nobtn.setVisibility(View.VISIBLE);
			} else {
				isQQ.setVisibility(View.GONE);
				qq_nobtn.setVisibility(View.GONE);
			}

			if (listsina.size() > 0) {
				isSina.setVisibility(View.VISIBLE);
				sina_nobtn.setVisibility(View.VISIBLE);
			} else {
				isSina.setVisibility(View.GONE);
				sina_nobtn.setVisibility(View.GONE);
			}

			if (listrenren.size() > 0) {
				isRenren.setVisibility(View.VISIBLE);
				renren_nobtn.setVisibility(View.VISIBLE);
			} else {
				isRenren.setVisibility(View.GONE);
				renren_nobtn.setVisibility(View.GONE);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_back_btn:
			this.finish();
			break;
		case R.id.renren_auto_btn:
			Intent i = new Intent();
			// The extra carries the same service name used for the database type column.
			i.putExtra("type", "renren");
			i.setClass(this, AuthActivity.class);
			startActivity(i);
			break;
		case R.id.tencent_auto_btn:
			Intent j = new Intent();
			j.putExtra("type", "qq");
			j.setClass(this, AuthActivity.class);
			startActivity(j);
			break;
		case R.id.sina_auto_btn:
			Intent k = new Intent();
			k.putExtra("type", "sina");
			k.setClass(this, AuthActivity.class);
			startActivity(k);
			break;
		case R.id.renren_noauto_btn:
			cancelOAuth("renren");
			// Rechecking after the delete hides this service's label and revoke button.
			checkIsOAuth();
			break;
		case R.id.tencent_noauto_btn:
			cancelOAuth("qq");
			checkIsOAuth();
			break;
		case R.id.sina_noauto_btn:
			cancelOAuth("sina");
			checkIsOAuth();
			break;
		default:
			break;
		}

	}

	private void cancelOAuth(String type) {
		// 从数据库取出这条记录，并删除记录
		// 清空 cookie
		try {
			Dao<WeiboAccessToken,Integer> dao = dbHelper.getAccessTokenDao();
			// Deletes every row of that type, so duplicate tokens for one service are all removed.
			dao.delete(dao.queryForEq("type", type));
			// The sync manager instance is created before CookieManager is used; all WebView
			// cookies are then removed, including those of the other services.
			CookieSyncManager.createInstance(this);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

}
