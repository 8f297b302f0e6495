/*
 * Stand-in for ShareSDK's Tencent Weibo platform (cn.sharesdk.tencent.weibo, not served by any registry); see
 * cn.sharesdk.framework.Platform for what the stand-in does.
 */
package cn.sharesdk.tencent.weibo;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class TencentWeibo extends Platform {

	public static final String NAME = "TencentWeibo";

	public TencentWeibo(Context context) {
		super(context, NAME);
	}
}
