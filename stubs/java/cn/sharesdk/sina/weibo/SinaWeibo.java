/*
 * Stand-in for ShareSDK's Sina Weibo platform (cn.sharesdk.sina.weibo, not served by any registry); see
 * cn.sharesdk.framework.Platform for what the stand-in does.
 */
package cn.sharesdk.sina.weibo;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {

	public static final String NAME = "SinaWeibo";

	public SinaWeibo(Context context) {
		super(context, NAME);
	}
}
