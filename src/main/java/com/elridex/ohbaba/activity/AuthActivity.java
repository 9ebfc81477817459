/*
 * Runs the in-app login for the renren, sina and qq services inside a WebView. onCreate reads the
 * "type" extra, builds that service's authorization page URL and loads it; for sina and qq it
 * first fetches a request token. The WebViewClient intercepts every navigation. When a URL carries
 * the service's callback data, the client trades it for an access token, stores a WeiboAccessToken
 * row through the OrmLite DAO and finishes the activity; any other URL is loaded in the same
 * WebView. Fields filled in onCreate (authType, the OAuth helpers and the request-token secrets)
 * are read later by that client. A progress dialog shows from the start until a page finishes or
 * fails.
 */
package com.elridex.ohbaba.activity;

import android.app.ProgressDialog;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.elridex.ohbaba.Ohbabad;
import com.elridex.ohbaba.R;
import com.elridex.ohbaba.model.WeiboAccessToken;
import com.elridex.ohbaba.util.DatabaseHelper;
import com.elridex.ohbaba.util.weibo.QQOAuth;
import com.elridex.ohbaba.util.weibo.WeiboUtility;
import com.elridex.ohbaba.util.weibo.sina.SinaOAuth;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;
import com.mobclick.android.MobclickAgent;

import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 
 * 功能：处理腾讯微博、新浪微博和人人网的认证
 * 
 */
public class AuthActivity extends OrmLiteBaseActivity<DatabaseHelper> {

	/**
	 * Authorization page URL built in onCreate. It stays null when the type matches no branch or
	 * the sina request token comes back as "error", and then nothing is loaded.
	 */
	private StringBuffer loadUrl;
	private String authType;// 认证的类型
	private ProgressDialog dialog;// progressdialog
	private QQOAuth oauth;// qq认证的辅助类
	/**
	 * Request-token secret for qq, kept so the callback handler can pair it with the verifier; it
	 * is "" when no request token was returned.
	 */
	private String oauth_token_secret;// qq验证口令

	private CommonsHttpOAuthProvider httpOauthprovider;// 建立了一个提供者
	private CommonsHttpOAuthConsumer httpOauthConsumer;// 建立了一个消费者
	/**
	 * Request token and secret from sina's first step; the secret is needed again to trade the
	 * verifier for the access token.
	 */
	public String sina_oauth_token;
	public String sina_oauth_token_secret;

	private SinaOAuth mSinaOauth;// 获取认证类

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.auth_webview);

		Button backbtn = (Button) findViewById(R.id.comment_back_btn);
		backbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AuthActivity.this.finish();
			}
		});

		// Shown before any network work; onPageFinished or onReceivedError dismisses it.
		showProgressDialog();

		Bundle bundle = this.getIntent().getExtras();

		final WebView webview = (WebView) findViewById(R.id.auth);

		// 让webview不缓存
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		// 允许javascript自动打开窗口
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		// 允许webview运行javascript
		webview.getSettings().setJavaScriptEnabled(true);

		// Without extras authType stays null, no branch below matches, loadUrl stays null and the
		// WebView shows nothing.
		if (bundle != null) {
			authType = bundle.getString("type");// 要加载的内容是qq微博、新浪微博还是人人网
		}

		// Renren uses the authorization-code flow: after consent the page redirects with "code="
		// in the URL, which shouldOverrideUrlLoading trades for a token.
		if ("renren".equals(authType)) {
			String renren_key = getResources().getString(R.string.renren_key);
			loadUrl = new StringBuffer(getResources().getString(R.string.renren_auth_url));
			loadUrl.append("authorize?client_id=").append(renren_key).append(
					"&x_renew=true&response_type=code" + "&redirect_uri=http://graph.renren.com/oauth/login_success.html" + "&display=mobile&" + "scope=publish_feed");

		} else if ("sina".equals(authType)) {
			String key = getResources().getString(R.string.sina_key);
			String secret = getResources().getString(R.string.sina_secret);
			mSinaOauth = new SinaOAuth(key, secret);

			// The result is parsed as a query string holding oauth_token and oauth_token_secret,
			// unless it is the literal "error".
			String requestToken = mSinaOauth.getRequestToken();
			String tokenUrl = "http://api.t.sina.com.cn/oauth/authorize?oauth_token=";
			if (!requestToken.equals("error")) {
				// A dummy host in front lets Uri parse the bare query string, so
				// "oauth_token=a&oauth_token_secret=b" yields "a" and "b".
				Uri uri = Uri.parse("http://example?" + requestToken);
				sina_oauth_token = uri.getQueryParameter("oauth_token").trim();
				sina_oauth_token_secret = uri.getQueryParameter("oauth_token_secret").trim();

				tokenUrl += sina_oauth_token;
				tokenUrl += "&oauth_callback=" + SinaOAuth.oauth_callback;

				loadUrl = new StringBuffer(tokenUrl);
			}

		} else if ("qq".equals(authType)) {
			oauth = new QQOAuth(getResources().getString(R.string.qq_key), getResources().getString(R.string.qq_secret));
			// The token string serves both as the query of the authorize URL and as the source of
			// the secret. Split on "&" and then "=", "oauth_token=t&oauth_token_secret=s" gives
			// "s", so the secret must be the second pair.
			String oauth_token = oauth.getOauthToken();

			if (oauth_token != null) {
				// 获取临时授权的secret
				oauth_token_secret = oauth_token.split("&")[1].split("=")[1];
			} else {
				oauth_token_secret = "";
			}

			String auth_url = "https://open.t.qq.com/cgi-bin/authorize?" + oauth_token;

			loadUrl = new StringBuffer(auth_url);
		}

		WebViewClient wvc = new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// A certificate error cancels the load instead of proceeding.
				handler.cancel();
			}

			// 在这里重写该方法，使得点击页面中的超链接不调用系统浏览器
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				if ("renren".equals(authType)) {

					if (url.contains("code=")) {
						showDialog(0);
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									// The code is everything after the first "=", so "code" must
									// be the only query parameter; "...html?code=abc" gives "abc".
									String code = url.substring(url.indexOf("=") + 1);

									// The redirect_uri must match the one sent with the authorize
									// request, here in encoded form.
									String redirectUri = URLEncoder.encode("http://graph.renren.com/oauth/login_success.html", "UTF-8");

									StringBuffer loadurl = new StringBuffer("https://graph.renren.com/oauth/token?");
									loadurl.append("client_id=").append(Ohbabad.ohbabaApp.getString(R.string.renren_key)).append("&client_secret=").append(
											Ohbabad.ohbabaApp.getString(R.string.renren_secret)).append("&code=").append(code).append("&grant_type=authorization_code")
											.append("&redirect_uri=").append(redirectUri);

									DefaultHttpClient httpClient = new DefaultHttpClient();

									HttpGet httpGet = new HttpGet(loadurl.toString());
									HttpResponse res = httpClient.execute(httpGet);
									HttpEntity entity = res.getEntity();
									// 是获取到的字符串
									String result = EntityUtils.toString(entity);
									entity.consumeContent();

									// 获取返回字符串的对应值
									JSONObject object = new JSONObject(result);
									// getString and getLong throw when a key is missing, for
									// example on an error body; the catch below only prints the
									// trace and the activity stays open.
									String access_token = object.getString("access_token");
									long expires_in = object.getLong("expires_in");
									String refresh_token = object.getString("refresh_token");

									// 下面来更新Session key get a renren token
									String getSessionUrl = "https://graph.renren.com/renren_api/session_key?oauth_token=" + URLEncoder.encode(access_token);

									DefaultHttpClient client = new DefaultHttpClient();

									HttpGet get = new HttpGet(getSessionUrl);

									HttpResponse response = client.execute(get);

									String resultSession = EntityUtils.toString(response.getEntity());

									JSONObject sessionObj = new JSONObject(resultSession);
									JSONObject renren_token = sessionObj.getJSONObject("renren_token");
									String session_secret = renren_token.getString("session_secret");
									String session_key = renren_token.getString("session_key");
									WeiboAccessToken weiboAccessToken = new WeiboAccessToken();
									weiboAccessToken.setType(authType);
									weiboAccessToken.setSession_key(session_key);
									weiboAccessToken.setSession_secret(session_secret);
									weiboAccessToken.setAccessToken(access_token);
									// For renren the app secret itself is stored as the access
									// secret.
									weiboAccessToken.setAccessSecret(getResources().getString(R.string.renren_secret));
									weiboAccessToken.setExpires_in(expires_in);
									weiboAccessToken.setRefresh_token(refresh_token);
									weiboAccessToken.setSaveTime(System.currentTimeMillis());

									Dao<WeiboAccessToken, Integer> dao = getHelper().getAccessTokenDao();
									dao.create(weiboAccessToken);
									AuthActivity.this.finish();

									dismissDialog(0);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).start();
					} else {
						webview.loadUrl(url);
					}
				} else if ("qq".equals(authType)) {
					// A URL without "http" is taken as the qq callback; any other URL is an
					// ordinary page and is loaded.
					if (!url.contains("http")) {
						// 获取qq授权
						Uri uri = Uri.parse(url);

						String authorize_token = uri.getQueryParameter("oauth_token");
						String authorize_verifier = uri.getQueryParameter("oauth_verifier");

						// 先授权，设置新的token为授权后的token
						oauth.setOauthTokenAndOauthTokenSercet(authorize_token, oauth_token_secret, authorize_verifier);
						String accessData = oauth.getAccessToken();
						// The response is read by position: the first pair's value is the token
						// and the second's is the secret, so
						// "oauth_token=t&oauth_token_secret=s&x=y" gives t and s.
						String[] accessQQ = accessData.split("&");
						String accessToken = accessQQ[0].split("=")[1];
						String accessSecret = accessQQ[1].split("=")[1];

						WeiboAccessToken weiboAccessToken = new WeiboAccessToken();
						weiboAccessToken.setType(authType);
						weiboAccessToken.setAccessToken(accessToken);
						weiboAccessToken.setAccessSecret(accessSecret);
						weiboAccessToken.setSaveTime(System.currentTimeMillis());
						// If the insert throws SQLException, the activity stays open.
						try {
							Dao<WeiboAccessToken, Integer> dao = getHelper().getAccessTokenDao();
							dao.create(weiboAccessToken);
							AuthActivity.this.finish();
						} catch (SQLException e) {
							e.printStackTrace();
						}

					} else {
						webview.loadUrl(url);
					}
				} else if ("sina".equals(authType)) {
					// The sina callback is any URL containing oauth_verifier; it also carries the
					// authorized oauth_token.
					if (url.contains("oauth_verifier")) {
						try {
							// 获取新浪授权
							Uri uri = Uri.parse(url);

							String oauth_verifier = uri.getQueryParameter("oauth_verifier");
							String oauth_token = uri.getQueryParameter("oauth_token");
							String oauthTokenSecret = "";

							oauthTokenSecret = sina_oauth_token_secret;

							// The same dummy-host trick parses the access-token response.
							uri = Uri.parse("http://example?" + mSinaOauth.getAcsessToken(oauth_token, oauthTokenSecret, oauth_verifier));

							oauth_token = uri.getQueryParameter("oauth_token");
							String oauth_token_secret = uri.getQueryParameter("oauth_token_secret");

							WeiboAccessToken weiboAccessToken = new WeiboAccessToken();
							weiboAccessToken.setType(authType);
							weiboAccessToken.setAccessToken(oauth_token);
							weiboAccessToken.setAccessSecret(oauth_token_secret);
							weiboAccessToken.setSaveTime(System.currentTimeMillis());
							Dao<WeiboAccessToken, Integer> dao = getHelper().getAccessTokenDao();
							dao.create(weiboAccessToken);

							// 关注官方微博
							attentOhbaba(oauth_token, oauth_token_secret);
							AuthActivity.this.finish();
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else {
						webview.loadUrl(url);
					}
				}

				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				dialog.dismiss();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Any load error shows the network-exception toast and closes the activity, so
				// authorization has to start over.
				dialog.dismiss();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.network_exception), Toast.LENGTH_LONG).show();
				finish();
			}
		};

		webview.setWebViewClient(wvc);
		if (loadUrl != null) {
			webview.loadUrl(loadUrl.toString());
		}
	}

	// 创建进度值
	private void showProgressDialog() {
		dialog = new ProgressDialog(this);
		dialog.setMessage(this.getResources().getString(R.string.loading_oauth_page));
		dialog.setIndeterminate(true);
		dialog.setIndeterminateDrawable(this.getResources().getDrawable(R.anim.progress));
		// Cancelable, so Back can close it, for example when no page is ever loaded.
		dialog.setCancelable(true);
		dialog.show();
	}

	// 关注官方微博
	private void attentOhbaba(String token, String tokenSecret) {
		// Builds the parameters for sina's friendships/create call (app key as source, a fixed
		// user id and screen name) and passes them to WeiboUtility.attentSina with the user's
		// token and secret.
		String url = "http://api.t.sina.com.cn/friendships/create.json";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("source", Ohbabad.ohbabaApp.getString(R.string.sina_key)));
		params.add(new BasicNameValuePair("user_id", "1234567890"));
		params.add(new BasicNameValuePair("screen_name", "示例账号"));
		WeiboUtility.attentSina(params, url, token, tokenSecret);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// MobclickAgent's onResume and onPause calls are paired around the time the activity is
		// visible.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
