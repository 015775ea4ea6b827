/*
 * Static helpers that read device and app details from Android system services, the network
 * interfaces and the file system. The string getters return a fallback, such as an empty string or
 * "unknown", when the value is missing.
 */
package com.raldedex.nightcat.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 用于获取设备信息的方法
 */
public class DeviceUtil {

	/** 获取设备ID（ANDROID_ID），取不到时为 "unknown" **/
	public static String getDeviceID(Context ctx) {
		String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "unknown" : id;
	}

	/** 获取本机的IPv4地址，没有网络时为空字符串 **/
	public static String getIPAddress() {
		try {
			// Walks the interfaces and addresses in enumeration order and returns the first IPv4
			// address that is not loopback. Any exception while walking them is caught and yields
			// the empty string.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/** 获取所连WiFi的名称（去掉引号），未连WiFi时为空字符串 **/
	public static String getSSID(Context ctx) {
		WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		// UNKNOWN_SSID is treated the same as having no connection.
		if (info == null || info.getSSID() == null || info.getSSID().equals(WifiManager.UNKNOWN_SSID)) {
			return "";
		}
		// SSIDs come back wrapped in double quotes; stripping them leaves just the network name.
		return info.getSSID().replace("\"", "");
	}

	/** 检查设备是否已root **/
	public static boolean isDeviceRooted() {
		// Either a test-keys build tag, or an su binary or Superuser package at one of these
		// paths, counts as rooted.
		if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
			return true;
		}
		String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"};
		for (String path : paths) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}

	/** 获取应用的版本号（versionName） **/
	public static String getAppVersion(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	/** 检查是否有SD卡 **/
	public static boolean hasSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
