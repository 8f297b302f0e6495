/*
 * Stand-in for ShareSDK's callback interface (cn.sharesdk.framework, a sign-in and share SDK no
 * registry serves). action is Platform.ACTION_AUTHORIZING (1) or Platform.ACTION_SHARE (9).
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {

	public void onComplete(Platform platform, int action, HashMap<String, Object> res);

	public void onError(Platform platform, int action, Throwable t);

	public void onCancel(Platform platform, int action);
}
