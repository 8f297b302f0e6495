package com.nordavex.mixobserver;

/**
 * Settings shared by the player. Constant's static fields read this class while they initialise,
 * so nothing here may read a non-constant field of Constant.
 */
public class GlobalSettingParameter {

	// 存储根目录, appended to Util.getSDCardPath(), so it starts with "/"
	public static String mBaseFilePath = "/.WorldScreenPhone";

	// 杂志服务器地址, ends with "/"
	public static String HOST_NAME = Constant.SERVER_PATH;

	// 新版本安装包的下载目录, set by MixPlayerApplication.onCreate to <BASE_PATH>/download/
	public static String APP_DOWNLOAD_PATH = null;

	// 新版本安装包地址, set from the server's version answer; AppUpgradeService falls back to
	// Common.getHost(context) + "/app/download/worldscreen.apk" while it is empty
	public static String DOWNLOAD_APP_ADDRESS = null;
}
