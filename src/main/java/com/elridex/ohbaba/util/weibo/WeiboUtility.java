package com.elridex.ohbaba.util.weibo;

import com.elridex.ohbaba.Ohbabad;
import com.elridex.ohbaba.R;

import java.io.UnsupportedEncodingException;
import java.util.List;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;

/**
 * 功能：以用户的 access token 签名（OAuth 1.0）发出微博请求
 */
public class WeiboUtility {

	/**
	 * 关注新浪微博账号：签名后 POST params 到 url（同步调用）
	 */
	public static void attentSina(List<NameValuePair> params, String url, String token, String tokenSecret) {
		try {
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			send(consumer(R.string.sina_key, R.string.sina_secret, token, tokenSecret), post);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/** 应用的 key、secret 加上用户的 token、secret */
	static OAuthConsumer consumer(int keyId, int secretId, String token, String tokenSecret) {
		OAuthConsumer consumer = new CommonsHttpOAuthConsumer(Ohbabad.ohbabaApp.getString(keyId), Ohbabad.ohbabaApp.getString(secretId));
		consumer.setTokenWithSecret(token, tokenSecret);
		return consumer;
	}

	/**
	 * 签名并发出 POST（表单参数一并签名）
	 * 
	 * @return HTTP 状态码，签名或网络出错时为 -1
	 */
	static int send(OAuthConsumer consumer, HttpPost post) {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			consumer.sign(post);
			HttpResponse response = client.execute(post);
			if (response.getEntity() != null) {
				response.getEntity().consumeContent();
			}
			return response.getStatusLine().getStatusCode();
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
