/*
 * Runs one HTTP call per task on a background thread and hands the response body, or null, to a
 * RESTCallback. The constructor builds an Apache HTTP client with a timeout read from resources
 * and an optional gateway proxy. doInBackground reads the method, command name and parameter map
 * from its three arguments, then calls webInvoke for a JSON POST or webGet for a GET with a query
 * string. A body is returned only when the status equals ErrorCode.OK, and the client's
 * connections are shut down after the call, so one instance serves one execution.
 */
package com.elridex.ohbaba.network;

import android.os.AsyncTask;
import android.util.Log;

import com.elridex.ohbaba.Ohbabad;
import com.elridex.ohbaba.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RESTWebServiceClient extends AsyncTask<Object, Integer, String> {	
	/**
	 * Receives the result on the UI thread; it is set only in the constructor.
	 */
	private RESTCallback callback;
	/**
	 * Per-task client, shut down at the end of doInBackground or on cancel, so it is not reused
	 * afterwards.
	 */
	private DefaultHttpClient httpClient;
	
	
	public RESTWebServiceClient(RESTCallback c) {
        this.callback = c;
        HttpParams myParams = new BasicHttpParams();        
        // The same resource value, parsed as milliseconds, bounds both connecting and waiting for
        // data; a non-numeric value makes parseInt throw, so the task cannot be built.
        HttpConnectionParams.setConnectionTimeout(myParams, Integer.parseInt(Ohbabad.ohbabaApp.getString(R.string.timeOut)));//连接超时 
        HttpConnectionParams.setSoTimeout(myParams, Integer.parseInt(Ohbabad.ohbabaApp.getString(R.string.timeOut)));//请求超时
        String proxyStr=null;
        // A wapFlag of 1 or 2 picks one of two gateway host resources; any other value leaves
        // proxyStr null and the client connects directly.
        if(Ohbabad.wapFlag==1){
        	proxyStr = Ohbabad.ohbabaApp.getString(R.string.cmwapgateway);
        }else if(Ohbabad.wapFlag==2){
        	proxyStr = Ohbabad.ohbabaApp.getString(R.string.ctwapgateway);
        }
        if(null != proxyStr){        	
        	// The gateway host is always addressed on port 80.
        	HttpHost proxy = new HttpHost(proxyStr, 80, "http");
            // This key is the library's default-proxy route parameter, so every request from this
            // client goes through the gateway.
            myParams.setParameter("http.route.default-proxy", proxy);//设置默认代理服务器 
        }
        httpClient = new DefaultHttpClient(myParams);  
    }	

	/**
	 * Expects exactly three arguments in order: a RequestMethod, the command name, and the
	 * parameter map (String to Object for POST, String to String for GET); any other count returns
	 * null at once.
	 */
	@Override
    protected String doInBackground(Object... params) {
		String result = null;
		
		if (params.length != 3) return result;
		
		// decode incoming parameters
		RequestMethod requestMethod = (RequestMethod) params[0];
		String webServiceCommand = (String) params[1];
		
		HttpResponse httpResponse=null;
		switch (requestMethod) {
			case POST:
				@SuppressWarnings("unchecked")
				Map<String, Object> postParam = (Map<String, Object>) params[2];				
				httpResponse = webInvoke(webServiceCommand, postParam);
				break;
			case GET:
				@SuppressWarnings("unchecked")
				Map<String, String> getParam = (Map<String, String>) params[2];				
				httpResponse = webGet(webServiceCommand, getParam);
				break;
		}
		
        // A null response means webInvoke or webGet caught a failure, so the result stays null.
        if (httpResponse != null) {
	       	int statusCode = httpResponse.getStatusLine().getStatusCode();
        	// Any other status discards the body and returns null, so the callback cannot tell a
        	// server error from a network error.
        	if (statusCode == ErrorCode.OK) {
                try {
                    // The body is read fully before the shutdown below, so the returned string is
                    // complete.
                    result = EntityUtils.toString(httpResponse.getEntity());
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        	}	
        }	
        // This task's client makes no further call, so its connection is let go, read or not.
        httpClient.getConnectionManager().shutdown();
        return result;
    }
	
	/**
	 * Runs on the UI thread after doInBackground; the callback receives null for any failure and
	 * must handle it.
	 */
	@Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        callback.onFinished(result);
    }
	
	/**
	 * When the task is cancelled, AsyncTask calls this instead of onPostExecute, so the callback
	 * is not invoked; the shutdown releases the client's connections.
	 */
	@Override
	protected void onCancelled() {
		httpClient.getConnectionManager().shutdown();
		super.onCancelled();
	}

	/**
	 * Serialises the map into one JSON object. A put that throws JSONException is logged and that
	 * entry is left out, while the rest are still sent. For a map of name a and n 2, the body is
	 * {"name":"a","n":2}, posted as application/json.
	 */
	public HttpResponse webInvoke(String methodName, Map<String, Object> params) {
        	JSONObject holder = new JSONObject();

        	for(Map.Entry<String, Object> param : params.entrySet()) {
        		try {
						holder.put(param.getKey(), param.getValue());
					} catch (JSONException e) {
						e.printStackTrace();
					}
        	}
            
            return webInvoke(methodName, holder.toString(), "application/json");
	}
	
	/**
	 * The URL is serverurl and methodName joined with no separator. Returns null on any protocol
	 * or I/O failure; protocol errors are not logged.
	 */
	private HttpResponse webInvoke(String methodName, String data, String contentType) {
        HttpResponse response = null;
        
		String webServiceUrl = Ohbabad.ohbabaApp.getString(R.string.serverurl); 
		HttpPost httpPost = new HttpPost(webServiceUrl + methodName);
		
		StringEntity tmp = null;
		
		httpPost.setHeader("Accept", "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
	
		// A null contentType falls back to form encoding; the JSON overload above always passes
		// its own type.
		if (contentType != null) {
			httpPost.setHeader("Content-Type", contentType);
		} else {
			httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
		}
		
		try {
			tmp = new StringEntity(data,"UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
	
		httpPost.setEntity(tmp);
		
		try {
			// Blocks until a response arrives or a timeout set in the constructor expires.
			response = httpClient.execute(httpPost);
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
	
		return response;
	}
	
	
	/**
	 * Builds the URL from methodName, then appends the remaining map entries as the query. Some
	 * names go to a fixed host instead of serverurl. invokegame moves id into the path, and
	 * get_content, invokelink and invokeweb move pid there. Each is removed from the caller's map
	 * so it is not repeated in the query, which means the map must be mutable for those names.
	 * Example: get_content with pid 7 and page 2 becomes serverurl + "get_content/7?page=2".
	 */
	public HttpResponse webGet(String methodName, Map<String, String> params) {
        HttpResponse response = null;
		
		String webGetUrl = Ohbabad.ohbabaApp.getString(R.string.serverurl)+methodName; 
		if ("games".equals(methodName) || "pitweapons".equals(methodName)){
			webGetUrl = "http://www.service.example/interface5/"+methodName;
		}else if("invokegame".equals(methodName)){
			webGetUrl = "http://www.service.example/interface5/"+methodName+"/"+params.get("id");
			params.remove("id");
		}else if("get_content".equals(methodName)){
			webGetUrl=Ohbabad.ohbabaApp.getString(R.string.serverurl)+methodName+"/"+params.get("pid");
			params.remove("pid");
		}else if("invokelink".equals(methodName)){
			webGetUrl=Ohbabad.ohbabaApp.getString(R.string.serverurl)+methodName+"/"+params.get("pid");
			params.remove("pid");
		}else if("invokeweb".equals(methodName)){
			webGetUrl=Ohbabad.ohbabaApp.getString(R.string.serverurl)+methodName+"/"+params.get("pid");
			params.remove("pid");
		}else if("coupon_list".equals(methodName)){
			webGetUrl = "http://www.service.example/interface5/"+methodName;
		}else if("fly".equals(methodName)){
			webGetUrl = "http://www.service.example/interface5/"+methodName;
		}
		
		// i counts appended entries only to pick "?" for the first and "&" for the rest.
		int i=0;
		
		// append the remaining parameters as a query string; empty values become bare keys
		for(Map.Entry<String, String> param : params.entrySet()) {
			if(i==0){
				webGetUrl+="?";
			}else{
				webGetUrl+="&";
			}
			
			try {
				if(param.getValue()==null||"".equals(param.getValue())){
					webGetUrl += param.getKey();
				}else{
					// Only values are URL-encoded; keys go in as given. With a map iterating a
					// then b, a = "x y" and b = "" yield "?a=x+y&b".
					webGetUrl += param.getKey()+"="+URLEncoder.encode(param.getValue(),"UTF-8");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}	
			i++;
    	}	   
        HttpGet httpGet = new HttpGet(webGetUrl);
		try {
			// Failures are logged and yield null, which doInBackground turns into a null result.
			response = httpClient.execute(httpGet);
		} catch (ClientProtocolException e) {
			Log.e("Netclient:", "ClientProtocolException+"+e.getMessage());
		} catch (IOException e) {
			Log.e("Netclient:", "IOException+"+e.getMessage());
		}
		return response;
	
	}
}
