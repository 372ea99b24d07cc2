/*
 * Process-wide SDK entry point. getInstance creates one instance that holds the application
 * context and builds DeviceInfo.instance, which loadConfig later reads, so getInstance must run
 * first. restoreSettings writes config, enabled and interval to the dyds_ad_push preferences.
 * loadConfig fetches fresh config from the DYDS_SERVER meta-data URL on a background thread and
 * stores it through restoreSettings.
 */
package com.weltevex.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import org.json.JSONObject;

/**
 * SDK 入口,宿主应用首先调用 getInstance
 */
public final class DydsAdPush {

	static DydsAdPush instance;
	final Context context;

	private DydsAdPush(Context context) {
		// 单例只保存应用上下文,不持有宿主的 Activity
		this.context = context.getApplicationContext();
		DeviceInfo.instance = new DeviceInfo(context);
	}

	/**
	 * Synchronized so that concurrent first calls build a single instance; once it exists, the
	 * context argument of later calls is ignored.
	 */
	public static synchronized DydsAdPush getInstance(Context context) {
		if (instance == null) {
			instance = new DydsAdPush(context);
		}
		return instance;
	}

	/*
	 * 保存 SDK 设置,config 为空时清除已保存的配置
	 */
	public static void restoreSettings(Context context, JSONObject config, boolean enabled, int interval) {
		SharedPreferences.Editor editor = context.getSharedPreferences("dyds_ad_push", Context.MODE_PRIVATE).edit();
		if (config == null) {
			editor.remove("config");
		} else {
			editor.putString("config", config.toString());
		}
		editor.putBoolean("enabled", enabled);
		editor.putInt("interval", interval);
		// commit writes synchronously, so the values are stored before this method returns.
		editor.commit();
	}

	/*
	 * 在后台线程中从广告服务器重新加载配置
	 */
	public void loadConfig() {
		new Thread() {
			@Override
			public void run() {
				try {
					ApplicationInfo info = context.getPackageManager().getApplicationInfo(
							context.getPackageName(), PackageManager.GET_META_DATA);
					String server = info.metaData.getString("DYDS_SERVER");
					String result = AppUtils.httpGet(server + "?appid=" + DeviceInfo.instance.getAppId());
					JSONObject config = new JSONObject(result);
					// A fetched config always sets enabled to true; interval is taken from the
					// config's own interval field.
					restoreSettings(context, config, true, AppUtils.getJsonInt(config, "interval"));
				} catch (Exception e) {
					// 空的或无法解析的应答不改变设置
				}
			}
		}.start();
	}
}
