/*
 * Turns a subclass's method, path and parameters into an Apache HttpClient request and runs it on
 * one client shared by all tasks. buildRequest must run before sendRequest. It adds the common
 * UserId, PlatForm and SessionId parameters, puts them in the query for GET or in a UTF-8 form
 * body for POST, and keeps the request. sendRequest then executes it and stores the status code,
 * content length, content type and body in the form chosen by getResponseType. Results are read
 * back through getStatusCode and getResponse.
 */
package com.evsarix.net.http;

import com.evsarix.common.JocApplication;
import com.evsarix.common.config.ServerConfig;
import com.evsarix.common.config.Logger;
import com.evsarix.net.listener.BaseCallback;
import com.evsarix.net.listener.OnCallbackListener;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;

/**
 * 所有Http异步任务的抽象基类。
 */
public abstract class HttpTask extends BaseCallback {

	private static final String TAG = HttpTask.class.getSimpleName();
	/**
	 * Created once in the static block and shared by every task, so one connection pool serves all
	 * requests.
	 */
	private static HttpClient httpClient;
	private boolean aborted = false;
	private HttpUriRequest request;
	/**
	 * Stays -1 until a response with an entity arrives, and the entity itself may report -1 when
	 * its length is unknown.
	 */
	private long contentLength = -1;
	private String contentType;
	/**
	 * Stays -1 if no response or no status line was read.
	 */
	private int statusCode = -1;
	private Object responseData;
	private String requestUrl;
	private static ThreadSafeClientConnManager connManager;
	static {
		BasicHttpParams params = new BasicHttpParams();
		// Each route allows 10 connections by default, and the pool allows 100 in total.
		ConnPerRouteBean connPerRoute = new ConnPerRouteBean(10);
		connPerRoute.setMaxForRoute(new HttpRoute(new HttpHost("")), 20);
		ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
		ConnManagerParams.setMaxTotalConnections(params, 100);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// The thread-safe manager lets requests from several pool threads use the shared client at
		// the same time.
		connManager = new ThreadSafeClientConnManager(params, schemeRegistry);
		httpClient = new DefaultHttpClient(connManager, params);
	}

	public HttpTask(OnCallbackListener listener) {
		super(listener);
	}

	/**
	 * 获取HTTP方法。
	 * 
	 * @return GET或POST方法。
	 */
	public abstract String getMethod();

	/**
	 * 获取URL的path部分或完整URL。
	 * 
	 * @return 路径
	 */
	public abstract String getPath();

	/**
	 * 获取请求参数。
	 * 
	 * @return 包含键值对组成的Map
	 */
	public abstract Map<String, String> getParams();

	/**
	 * 构建HTTP请求。
	 */
	protected void buildRequest() {
		try {
			StringBuffer url = buildUrl();
			String method = getMethod();
			// Method names are matched ignoring case, so "get" and "GET" both build a GET.
			if ("GET".equalsIgnoreCase(method)) {
				List<NameValuePair> param = toNameValuePairs(getParams());
				if (param.size() > 0) {
					// Parameters extend any query already in the path: "list?page=2" becomes
					// "list?page=2&UserId=...", while "list" becomes "list?UserId=...".
					if (url.indexOf("?") < 0) {
						url.append("?");
					} else {
						url.append("&");
					}
					url.append(URLEncodedUtils.format(param, "utf-8"));
				}
				request = new HttpGet(url.toString());
			} else if ("POST".equalsIgnoreCase(method)) {
				// POST keeps the URL as it is and sends the same parameters as a UTF-8 URL-encoded
				// form body.
				request = new HttpPost(url.toString());
				List<NameValuePair> param = toNameValuePairs(getParams());
				if (param.size() > 0) {
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(param, "utf-8");
					((HttpPost) request).setEntity(entity);
				}
			} else {
				// fail throws, and the exception is caught below: the stack trace is printed,
				// request keeps its previous value (null on a fresh task), and requestUrl is not
				// set.
				fail("the method is not support: " + method);
			}
			requestUrl = url.toString();
			Logger.log(TAG, "mHttpUri=: " + requestUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /** 1：使用默认服务器地址前缀；2：不加前缀。 */
    protected int getBaseUrlType() {
        return 1;
    }

    /** 1：字节数组；2：文本；3：输入流。 */
    protected int getResponseType() {
        // Read by sendRequest to decide what getResponse will hold.
        return 2;
    }

	public void sendRequest() throws ClientProtocolException, IOException, URISyntaxException, IllegalStateException {
		// When buildRequest left no request, this returns without sending and without changing the
		// stored results.
		if (request != null) {
			HttpResponse response = httpClient.execute(request);
			StatusLine sl = response.getStatusLine();
			if (sl != null) {
				// Every status code is stored, not only 2xx, and the body is still read, so
				// callers must check getStatusCode themselves.
				statusCode = sl.getStatusCode();
			}

			HttpEntity entity = response.getEntity();
			// A response without an entity counts as an I/O failure that names the URL.
			if (entity == null) {
				StringBuffer e = new StringBuffer();
				e.append("respone no data from the Url: ");
				e.append(requestUrl);
				throw new IOException(e.toString());
			}

			contentLength = entity.getContentLength();
			Header ctHead = entity.getContentType();
			if (ctHead != null) {
				contentType = ctHead.getValue();
			}

			int responseType = getResponseType();
            switch (responseType) {
                case 3:
                    // Type 3 keeps the open content stream for the caller to read; types 1 and 2
                    // read the whole body here.
                    responseData = entity.getContent();
                    break;
                case 1:
                    responseData = EntityUtils.toByteArray(entity);
                    break;
                case 2:
                    responseData = EntityUtils.toString(entity);
                    break;
                default:
                    // An unknown type throws IllegalArgumentException from fail and leaves
                    // responseData unset.
                    this.fail("onExcute(),unknown response type: " + responseType);
            }
		}
	}

	private StringBuffer buildUrl() {
		StringBuffer url = new StringBuffer();
		String path = getPath();
		if (path == null || path.startsWith("http://") || path.startsWith("https://")) {
			url.append(path);
		} else {
			int baseUrlType = getBaseUrlType();
			if (baseUrlType == 1) {
				url.append(ServerConfig.webUrl);
			} else if (baseUrlType == 2) {
				url.append("");
			}
			url.append(path);
		}
		return url;
	}

	private List<NameValuePair> toNameValuePairs(Map<String, String> params) {
		Map<String, String> p = withCommonParams(params);
		List<NameValuePair> l = new ArrayList<NameValuePair>();
		if (p != null && p.size() > 0) {
			// The parameters come from a HashMap, so their order in the query or body is not
			// fixed.
			for (String key : p.keySet()) {
				l.add(new BasicNameValuePair(key, p.get(key)));
			}
		}
		return l;
	}

	/** 参数里添加公共参数 */
	private Map<String, String> withCommonParams(Map<String, String> params) {
		Map<String, String> p = new HashMap<String, String>();
		// The caller's map wins on every key because it is added last: a caller passing PlatForm
		// "3" sends 3. UserId from the application is added only when the caller gave none. params
		// must not be null.
		if (!params.containsKey("UserId")) {
			p.put("UserId", JocApplication.getUserId());
		}
		p.put("PlatForm", "2");
		p.put("SessionId", JocApplication.getSessionId());
		p.putAll(params);
		return p;
	}

	private void fail(String desc) {
		throw new IllegalArgumentException(desc);
	}

	protected HttpUriRequest getRequest() {
		return request;
	}
	public int getStatusCode() {
		return statusCode;
	}

	public Object getResponse() {
		return responseData;
	}
}
