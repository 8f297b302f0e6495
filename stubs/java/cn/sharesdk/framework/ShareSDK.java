/*
 * Stand-in for ShareSDK's entry point (cn.sharesdk.framework, a sign-in and share SDK no registry
 * serves): hands out one Platform per name. See Platform for what the stand-in does.
 */
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.HashMap;
import java.util.Map;

public class ShareSDK {

	private static final Map<String, Platform> sPlatforms = new HashMap<String, Platform>();

	/**
	 * Does nothing here; the real initSDK reads the app's ShareSDK configuration and keys.
	 */
	public static void initSDK(Context context) {
	}

	public static synchronized Platform getPlatform(Context context, String name) {
		Platform platform = sPlatforms.get(name);
		if (platform == null) {
			Context app = context.getApplicationContext();
			if (SinaWeibo.NAME.equals(name)) {
				platform = new SinaWeibo(app);
			} else if (QZone.NAME.equals(name)) {
				platform = new QZone(app);
			} else if (QQ.NAME.equals(name)) {
				platform = new QQ(app);
			} else if (TencentWeibo.NAME.equals(name)) {
				platform = new TencentWeibo(app);
			} else if (Wechat.NAME.equals(name)) {
				platform = new Wechat(app);
			} else if (WechatMoments.NAME.equals(name)) {
				platform = new WechatMoments(app);
			} else {
				return null;
			}
			sPlatforms.put(name, platform);
		}
		return platform;
	}
}
