/*
 * Static helpers used across the push code. They cover lenient JSON readers that fall back to ""
 * or 0, installed-package checks through PackageManager, and browser, dialer and SMS intents that
 * silently do nothing when no app handles them. There is also a permission check and blocking HTTP
 * helpers. httpGet and httpPost return the response body with line breaks removed, or "" on any
 * non-200 status or exception; httpPost builds its form body through parseParams. openStream hands
 * back the raw stream only for status 200.
 */
package com.weltevex.push;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用工具类
 * 
 */
public final class AppUtils {

	/**
	 * Returns "" when the key is missing or the value cannot be read as a string.
	 */
	public static String getJsonString(JSONObject jsonObject, String key) {
		String value = "";
		try {
			value = jsonObject.getString(key);
		} catch (JSONException e) {
		}
		return value;
	}

	/**
	 * Returns 0 when the key is missing or the value is not a number.
	 */
	public static int getJsonInt(JSONObject jsonObject, String key) {
		int value = 0;
		try {
			value = jsonObject.getInt(key);
		} catch (JSONException e) {
		}
		return value;
	}

	/**
	 * True unless PackageManager throws NameNotFoundException or returns null.
	 */
	public static boolean isPackageInstalled(Context context, String packageName) {
		boolean isInstalled = true;
		try {
			if (context.getPackageManager().getPackageInfo(packageName, 0) == null) {
				isInstalled = false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			isInstalled = false;
		}
		return isInstalled;
	}

	/**
	 * Formats as "versionCode,versionName", so code 12 and name "1.3" give "12,1.3"; "" when the
	 * package is not found.
	 */
	public static String getPackageVersion(Context context, String packageName) {
		String packageVersion = "";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
			if (packageInfo != null) {
				packageVersion = packageInfo.versionCode + "," + packageInfo.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packageVersion;
	}

	/**
	 * 启动应用的浏览器方法
	 * 
	 * @param context
	 *            应用上下文
	 * @param url
	 *            要浏览的资源地址
	 */
	public static void openUrl(final Context context, String url) {
		final Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		// ActivityNotFoundException is swallowed, so the call is a no-op on a device without a
		// browser.
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
	}

	/**
	 * 启动应用的电话方法
	 * 
	 * @param context
	 *            应用上下文
	 * @param phoneNO
	 *            电话号码
	 */
	public static void dial(final Context context, String phoneNO) {
		Uri uri = Uri.parse("tel:" + phoneNO);
		// ACTION_DIAL only opens the dialer with the number filled in; the user still places the
		// call.
		Intent intents = new Intent(Intent.ACTION_DIAL, uri);
		try {
			context.startActivity(intents);
		} catch (ActivityNotFoundException e) {
		}
	}

	/**
	 * 启动应用的短信方法
	 * 
	 * @param context
	 *            应用上下文
	 * @param message
	 *            短信内容
	 * @param mobile
	 *            手机号码
	 */
	public static void sendSms(final Context context, String message, String mobile) {
		// 组建发送短信的intent
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("sms:" + mobile));
		// 附加号码和短信内容
		intent.putExtra("address", mobile);
		// Intent.setType clears the data URI set above, so the number reaches the SMS app through
		// the address extra.
		intent.setType("vnd.android-dir/mms-sms");

		// The body extra is added only when the message has non-whitespace text.
		if (!AppUtils.isBlank(message)) {
			intent.putExtra("sms_body", message);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
	}

	/**
	 * 判断应用是否具有指定的权限
	 * 
	 * @param context
	 *            应用上下文
	 * @param permName
	 *            权限名称
	 * @return true 有此权限，false 没有此权限
	 */
	
	public static boolean hasPermission(Context context, String permName) {
		PackageManager pm = context.getPackageManager();
		// Checks the permission against this app's own package name.
		int permission = pm.checkPermission(permName, context.getPackageName());

		return permission == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Turns "a=1&b=&c=null&d=x=y" into a=1 and d="x=y". Pieces without "=", with empty values or
	 * with the value "null" in any case are skipped. A null input returns null, so httpPost then
	 * sends no body.
	 */
	private static List parseParams(String params) {
		if (params == null)
			return null;
		List list = new ArrayList();
		String[] p = params.split("&");
		for (int i = 0; i < p.length; i++) {
			if (p[i] == null || p[i].length() <= 0 || p[i].indexOf("=") == -1)
				continue;
			// The limit of 2 keeps any further "=" inside the value rather than splitting it off.
			String[] em = p[i].split("=", 2);
			if (em.length != 2 || em[1].length() == 0 || "null".equals(em[1].toLowerCase()))
				continue;
			list.add(new BasicNameValuePair(em[0], em[1]));
		}
		return list;
	}

	/**
	 * Get方法
	 * 
	 * @param url
	 * @return result
	 */
	public static String httpGet(String url) {
		String result = "";
		HttpGet httpget = new HttpGet(url);
		try {
			// 获得HttpClient对象
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpget);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream inputStream = httpResponse.getEntity().getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				StringBuilder builder = new StringBuilder();
				String inputLine = "";
				// readLine drops line terminators, so a multi-line body is returned joined without
				// newlines.
				while ((inputLine = reader.readLine()) != null) {
					builder.append(inputLine);
				}
				result = builder.toString();
			}

		} catch (Exception e) {
		} finally {
			// Aborting in finally releases the connection whether the body was read, skipped for a
			// non-200 status, or interrupted by an exception.
			httpget.abort();
		}
		return result;
	}

	/**
	 * Post方法
	 * 
	 * @param url
	 *            要访问的web链接
	 * @param params
	 *            Post的参数
	 * @return 链接web后返回的Html
	 */
	public static String httpPost(String url, String params) {
		String result = "";
		HttpPost httppost = new HttpPost(url);
		try {
			HttpParams httpParams = new BasicHttpParams();
			// 20 second connect and read timeouts and an 8 KB socket buffer apply to this client
			// only.
			HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
			HttpConnectionParams.setSoTimeout(httpParams, 20000);
			HttpConnectionParams.setSocketBufferSize(httpParams, 8192);

			HttpClientParams.setRedirecting(httpParams, true);
			HttpProtocolParams.setUserAgent(httpParams, null);
			HttpClient httpclient = new DefaultHttpClient(httpParams);
			List list = AppUtils.parseParams(params);

			// With null params the POST is sent without an entity.
			if (list != null)
				httppost.setEntity(new UrlEncodedFormEntity(list, "UTF-8"));
			HttpResponse httpResponse = httpclient.execute(httppost);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream inputStream = httpResponse.getEntity().getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 10240);
				StringBuilder builder = new StringBuilder();
				String inputLine = "";
				while ((inputLine = reader.readLine()) != null) {
					builder.append(inputLine);
				}
				result = builder.toString();
			}

		} catch (Exception e) {
		} finally {
			httppost.abort();
		}
		return result;
	}

	/**
	 * 打开URL输入流
	 * 
	 * @param urlString
	 *            URL链接地址
	 * @return 返回 URL 输入流 InputStream
	 */
	public static InputStream openStream(String urlString) throws IOException {
		// The caller owns and must close the returned stream. Null means a non-200 response, and
		// the connection is disconnected first; IOExceptions propagate to the caller.
		HttpURLConnection conn = (HttpURLConnection) (new URL(urlString)).openConnection();
		conn.setRequestMethod("GET");
		conn.setDoOutput(false);
		conn.setDoInput(true);
		conn.setConnectTimeout(20000);
		conn.setReadTimeout(20000);
		conn.setUseCaches(false);
		conn.setDefaultUseCaches(false);
		conn.connect();
		if (conn.getResponseCode() == 200) {
			return conn.getInputStream();
		} else {
			conn.disconnect();
			return null;
		}

	}

	/*
	 * 显示提示消息
	 */
	public static void showToast(Context context, String msg) {
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		toast.show();
	}

	/*
	 * 是否为空白字符串
	 */
	public static boolean isBlank(String str) {
		// Null, empty and whitespace-only strings all count as blank.
		return (str == null || str.trim().length() == 0);
	}

}
