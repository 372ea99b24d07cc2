/*
 * Holds the host app id, read once in the constructor from the manifest meta-data DYDS_APPID;
 * DydsAdPush stores the object in the static instance field.
 */
package com.weltevex.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * 设备与宿主应用的信息,由 DydsAdPush.getInstance 创建
 */
public final class DeviceInfo {

	public static DeviceInfo instance;
	private String appId = "";

	DeviceInfo(Context context) {
		try {
			// 应用 ID 来自宿主应用清单的 meta-data DYDS_APPID
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Object value = info.metaData.get("DYDS_APPID");
			if (value != null) {
				appId = value.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getAppId() {
		return appId;
	}
}
