/*
 * Stand-in for ShareSDK's WeChat (friends) platform (cn.sharesdk.wechat.friends, not served by any registry); see
 * cn.sharesdk.framework.Platform for what the stand-in does.
 */
package cn.sharesdk.wechat.friends;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {

	public static final String NAME = "Wechat";

	public Wechat(Context context) {
		super(context, NAME);
	}
}
