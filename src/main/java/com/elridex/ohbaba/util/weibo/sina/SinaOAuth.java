package com.elridex.ohbaba.util.weibo.sina;

import oauth.signpost.OAuth;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthException;

/**
 * 新浪微博 OAuth 1.0 认证：取得 request token 和 access token（同步调用）
 */
public class SinaOAuth {

	// 授权后新浪转到的地址，AuthActivity 凭其中的 oauth_verifier 认出
	public static String oauth_callback = "ohbaba://sina";

	private CommonsHttpOAuthConsumer consumer;
	private CommonsHttpOAuthProvider provider;

	public SinaOAuth(String consumerKey, String consumerSecret) {
		consumer = new CommonsHttpOAuthConsumer(consumerKey, consumerSecret);
		provider = new CommonsHttpOAuthProvider("http://api.t.sina.com.cn/oauth/request_token",
				"http://api.t.sina.com.cn/oauth/access_token", "http://api.t.sina.com.cn/oauth/authorize");
	}

	/**
	 * 取得未授权的 request token
	 * 
	 * @return oauth_token=…&oauth_token_secret=…，失败时为 "error"
	 */
	public String getRequestToken() {
		try {
			provider.retrieveRequestToken(consumer, oauth_callback);
			return reply();
		} catch (OAuthException e) {
			e.printStackTrace();
			return "error";
		}
	}

	/**
	 * 用授权后的 request token 和 verifier 换取 access token
	 * 
	 * @return oauth_token=…&oauth_token_secret=…
	 */
	public String getAcsessToken(String oauthToken, String oauthTokenSecret, String verifier) throws OAuthException {
		consumer.setTokenWithSecret(oauthToken, oauthTokenSecret);
		// 新浪是 OAuth 1.0a：换取时带上 verifier
		provider.setOAuth10a(true);
		provider.retrieveAccessToken(consumer, verifier);
		return reply();
	}

	private String reply() {
		return "oauth_token=" + OAuth.percentEncode(consumer.getToken()) + "&oauth_token_secret="
				+ OAuth.percentEncode(consumer.getTokenSecret());
	}
}
