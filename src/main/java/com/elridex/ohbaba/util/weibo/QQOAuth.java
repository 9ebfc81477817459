package com.elridex.ohbaba.util.weibo;

import oauth.signpost.OAuth;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthException;

/**
 * 腾讯微博 OAuth 1.0a 认证：取得 request token 和 access token（同步调用）
 */
public class QQOAuth {

	// 授权后腾讯转到的地址；AuthActivity 以“地址中没有 http”认出它
	private static final String CALLBACK = "ohbaba://qq";

	private CommonsHttpOAuthConsumer consumer;
	private CommonsHttpOAuthProvider provider;
	private String verifier;

	public QQOAuth(String consumerKey, String consumerSecret) {
		consumer = new CommonsHttpOAuthConsumer(consumerKey, consumerSecret);
		provider = new CommonsHttpOAuthProvider("https://open.t.qq.com/cgi-bin/request_token",
				"https://open.t.qq.com/cgi-bin/access_token", "https://open.t.qq.com/cgi-bin/authorize");
	}

	/**
	 * 取得未授权的 request token
	 * 
	 * @return oauth_token=…&oauth_token_secret=…，失败时为 null
	 */
	public String getOauthToken() {
		try {
			provider.retrieveRequestToken(consumer, CALLBACK);
			return reply();
		} catch (OAuthException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 设置授权后的 token、request token 的 secret 和 verifier */
	public void setOauthTokenAndOauthTokenSercet(String token, String tokenSecret, String verifier) {
		consumer.setTokenWithSecret(token, tokenSecret);
		this.verifier = verifier;
	}

	/**
	 * 换取 access token
	 * 
	 * @return oauth_token=…&oauth_token_secret=…，失败时为 null
	 */
	public String getAccessToken() {
		try {
			provider.setOAuth10a(true);
			provider.retrieveAccessToken(consumer, verifier);
			return reply();
		} catch (OAuthException e) {
			e.printStackTrace();
			return null;
		}
	}

	private String reply() {
		return "oauth_token=" + OAuth.percentEncode(consumer.getToken()) + "&oauth_token_secret="
				+ OAuth.percentEncode(consumer.getTokenSecret());
	}
}
