/*
 * Stand-in for ShareSDK's WeChat Moments platform (cn.sharesdk.wechat.moments, not served by any registry); see
 * cn.sharesdk.framework.Platform for what the stand-in does.
 */
package cn.sharesdk.wechat.moments;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class WechatMoments extends Platform {

	public static final String NAME = "WechatMoments";

	public WechatMoments(Context context) {
		super(context, NAME);
	}
}
