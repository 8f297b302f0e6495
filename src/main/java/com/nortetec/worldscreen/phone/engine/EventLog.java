/*
 * Buffers analytics events in a content-provider table and uploads them to the server in batches
 * of 50. saveEvent stores each row and raises the in-memory count. Once the count reaches 50,
 * postEventLog starts a background thread that, under mPostLock, loads the 50 oldest rows into
 * mEvents and hands them to doPost. doPost sends them as JSON with device headers, then subtracts
 * and deletes only the ids the server echoes back. It chains another batch until three failures
 * have built up. init must run before getInstance, and setClientInfo must run before a post for
 * the clientinfo header to be sent.
 */
package com.nortetec.worldscreen.phone.engine;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.BaseColumns;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.nortetec.worldscreen.phone.common.Common;
import com.nortetec.worldscreen.phone.common.Configs;
import com.nortetec.worldscreen.phone.engine.database.BaseDbWrapper;
import com.nortetec.worldscreen.phone.engine.database.EventLogDbWarpper;
import com.nortetec.worldscreen.phone.provider.EventLogContent;
import com.nortetec.worldscreen.phone.util.CommonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public final class EventLog {
	private static final String TAG = "EventLog";
	private static final int SOCKET_BUFFER_SIZE = 1024 * 8;
	private static final int TIMEOUT_CONNECTION = 1000 * 20;
	private static final int TIMEOUT_SOCKET = 1000 * 30;
	/**
	 * Serves both as the threshold that triggers a post and as the LIMIT on how many rows one post
	 * reads.
	 */
	private static final int NEED_POST_COUNT = 50;
	/**
	 * Once mErrorTimes reaches this value, doPost stops chaining further posts. saveEvent still
	 * triggers new posts. The counter returns to 0 only when the server acknowledges a non-empty
	 * resultArray.
	 */
	private static final int MAX_ERROR_TIMES = 3;
	private static final String SERVER_PATH = "/log/event";
	private static EventLog sInstance;
	private Context mContext;
	private String mClientInfo;
	/**
	 * Holds the batch being sent. It is only filled and read inside the mPostLock block, because
	 * doPost is called from nowhere else.
	 */
	private ArrayList<EventLogDbWarpper> mEvents;
	/**
	 * Number of rows believed to be stored. It is seeded from the table in the constructor,
	 * incremented per successful save, and lowered by the number of acknowledged ids. It is
	 * volatile because the post thread also reads it outside the instance lock.
	 */
	private volatile int mCount;
	private int mErrorTimes;
	public static final String EVENT_NAME_STARTUP = "StartUp";
	public static final String EVENT_NAME_WEBCLICK = "WebClick";
	public static final String EVENT_NAME_PAGEVIEW = "PageView";
	public static final String EVENT_NAME_WEBLOAD = "WebLoad";
	public static final String EVENT_NAME_PREVIEWCLICK = "PreviewClick";
	public static final String EVENT_NAME_FAVORITECLICK = "FavoriteClick";
	public static final String EVENT_NAME_VIDIOCLICK = "VidioClick";
	public static final String EVENT_NAME_SHARECLICK = "ShareClick";
	public static final String EVENT_NAME_ADCLIENT = "AdClient";
	public static final String EVENT_NAME_APPRECOMMENDCLIENT = "AppRecommendClient";
	public static final String EVENT_NAME_ARTICLEVIEW = "ArticleView";
	public static final String EVENT_NAME_ARTICLESHARECLICK = "ArticleShareClick";
	public static final String EVENT_NAME_ARTICLEFAVORITECANCEL = "ArticleFavoriteCancel";
	public static final String EVENT_NAME_ARTICLEFAVORITE = "ArticleFavorite";
	public static final String EVENT_NAME_ITEMFAVORITECANCEL = "ItemFavoriteCancel";
	public static final String EVENT_NAME_ITEMFAVORITE = "ItemFavorite";
	public static final String EVENT_NAME_MAGZINEVIEW = "MagzineView";
	public static final String EVENT_NAME_DOWNLOAD = "Download";
	public static final String EVENT_NAME_NSDOWNLOAD = "NSDownload";
	public static final String EVENT_NAME_LOGIN = "login";
	public static final String EVENT_NAME_ONLINETIME = "OnlineTime";
	public static final String EVENT_NAME_CATALOGCLICK = "CatalogClick";
	public static final String EVENT_NAME_DOWNLOADSTART = "DownloadStart";
	public static final String EVENT_NAME_NSDOWNLOADSTART = "NSDownloadStart";
	private HttpParams mHttpParameters;
	private HttpClient mHttpClient;
	private final Object mHttpClientLock = new Object();
	private final Object mPostLock = new Object();

	private EventLog(Context context) {
		mContext = context;
		mEvents = new ArrayList<EventLogDbWarpper>();
		initCount();
	}

	/**
	 * Only the first call creates the instance; later calls, and their contexts, are ignored.
	 */
	public static void init(Context context) {
		if (null == sInstance) {
			sInstance = new EventLog(context);
		}
	}

	/**
	 * Throws instead of returning null when init has not been called yet.
	 */
	public static EventLog getInstance() {
		if (null == sInstance) {
			throw new NullPointerException("The instance not initialize.");
		}
		return sInstance;
	}

	/**
	 * Produces seven space-separated fields. Each helper turns spaces into underscores and empty
	 * values into "-", so the string always splits back into seven parts, e.g. "- - Pixel_5
	 * Android 2.1 1 11". The context argument is not read; mContext is used instead.
	 */
	public void setClientInfo(Context context) {
		StringBuilder sb = new StringBuilder();
		sb.append(getIMEI()).append(" ");
		sb.append(getSubscriberId()).append(" ");
		sb.append(getDeviceModel()).append(" ");
		sb.append("Android").append(" ");
		sb.append(getAppVersion()).append(" ");
		sb.append("1").append(" ");
		sb.append(getSystemVersion());
		mClientInfo = sb.toString();
	}

	/**
	 * Synchronized on the instance, the same monitor doPost takes when it decrements mCount. The
	 * count only grows when the row was actually saved. Every save at or above 50 starts a thread,
	 * and the count check inside that thread drops the surplus ones.
	 */
	public synchronized void saveEvent(String event, String parameter) {
		EventLogDbWarpper eventLog = new EventLogDbWarpper();
		eventLog.appName = event;
		eventLog.parameter = parameter;
		if (eventLog.save(mContext)) {
			mCount++;
			if (mCount >= NEED_POST_COUNT) {
				postEventLog();
			}
		}
	}

	private void postEventLog() {
		new Thread() {
			@Override
			public void run() {
				// One post at a time; a post asked for while another was on its way finds these sent.
				synchronized (mPostLock) {
					if (mCount < NEED_POST_COUNT) {
						return;
					}
					// The LIMIT is appended to the sort order so the query returns only the 50
					// rows with the lowest _ID, i.e. the oldest.
					String orderBy = BaseColumns._ID + " ASC LIMIT "
							+ NEED_POST_COUNT;
					Cursor cursor = mContext.getContentResolver().query(
							EventLogContent.EventLogInfo.CONTENT_URI,
							EventLogContent.EventLogInfo.CONTENT_PROJECTION, null,
							null, orderBy);
					// mEvents is replaced only when the query returns rows.
					if (cursor != null && cursor.getCount() > 0) {
						mEvents.clear();
						while (cursor.moveToNext()) {
							mEvents.add(new EventLogDbWarpper().restore(cursor));
						}
					}
					if (cursor != null) {
						cursor.close();
					}
					// Still inside mPostLock, so a chained post thread waits until this upload and
					// its deletions are finished.
					doPost();
				}
			}
		}.start();
	}

	/**
	 * With an empty batch or no network it returns without counting an error and without chaining
	 * another post.
	 */
	private void doPost() {
		if (mEvents.isEmpty()) {
			return;
		}
		if (!CommonUtils.hasNetwork(mContext)) {
			return;
		}
		try {
			initHttpClient();
			HttpPost httpPost = new HttpPost(getEventLogServer());

			httpPost.addHeader("Accept", "application/json");
			httpPost.addHeader("Content-Type", "application/json");
			httpPost.addHeader("charset", "UTF-8");

			httpPost.addHeader("MagazineId", String.valueOf(36));
			httpPost.addHeader("packagename", mContext.getPackageName());
			httpPost.addHeader("appkey", "YOUR_APP_KEY");
			httpPost.addHeader("DeviceType", String.valueOf(2));
			httpPost.addHeader("token", Configs.getToken(mContext));

			addParams(httpPost);

			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			// BasicResponseHandler throws HttpResponseException for any status of 300 or above,
			// which lands in the catch blocks below.
			String res = mHttpClient.execute(httpPost, responseHandler);
			if (res != null) {
				JSONObject resObj = new JSONObject(res);
				// The server acknowledges by id. If 48 of 50 ids come back, mCount drops by 48 and
				// those 48 rows are deleted. The other 2 stay oldest and are sent again in the
				// next batch.
				if (!resObj.isNull("resultArray")) {
					JSONArray ids = resObj.getJSONArray("resultArray");
					if (ids != null && ids.length() > 0) {
						mErrorTimes = 0;
						synchronized (this) {
							mCount -= ids.length();
						}
						String[] idsParse = new String[ids.length()];
						for (int i = 0; i < ids.length(); i++) {
							idsParse[i] = ids.getString(i);
						}
						deleteEventLog(idsParse);
					} else {
						// A reply with an empty or missing resultArray counts as a failure, just
						// like a thrown exception.
						++mErrorTimes;
					}
				} else {
					++mErrorTimes;
				}
			}
		} catch (ConnectTimeoutException e) {
			++mErrorTimes;
			Log.e(TAG, "doPost exception:" + e);
		} catch (HttpHostConnectException e) {
			++mErrorTimes;
			Log.e(TAG, "doPost exception:" + e);
		} catch (HttpResponseException e) {
			++mErrorTimes;
			Log.e(TAG, "doPost exception:" + e);
		} catch (IOException e) {
			++mErrorTimes;
			Log.e(TAG, "doPost exception:" + e);
		} catch (IllegalStateException e) {
			++mErrorTimes;
			Log.e(TAG, "doPost exception:" + e);
		} catch (IllegalArgumentException e) {
			++mErrorTimes;
			Log.e(TAG, "doPost exception:" + e);
		} catch (Exception e) {
			++mErrorTimes;
			Log.e(TAG, "doPost exception:" + e);
		} finally {
			// Always shuts the client down, so each post builds a fresh one through
			// initHttpClient.
			connectShutDown();
		}
		// The re-check goes through postEventLog, so the next batch runs on a new thread.
		if (mErrorTimes < MAX_ERROR_TIMES) {
			postEventLogAgainIfNeed();
		}
	}

	/**
	 * Builds one placeholder per id, e.g. three ids give "_id in (?,?,?)". The ids are passed as
	 * selection arguments rather than concatenated. It is only called with a non-empty array.
	 */
	private synchronized void deleteEventLog(String[] ids) {
		StringBuilder sb = new StringBuilder();
		sb.append(BaseColumns._ID).append(" in (");
		for (int i = 0; i < ids.length; i++) {
			sb.append("?");
			if (i != ids.length - 1) {
				sb.append(",");
			}
		}
		sb.append(")");
		mContext.getContentResolver().delete(
				EventLogContent.EventLogInfo.CONTENT_URI, sb.toString(), ids);
	}

	private void postEventLogAgainIfNeed() {
		if (mCount >= NEED_POST_COUNT) {
			postEventLog();
		}
	}

	/**
	 * Any exception is only logged, and doPost still executes the request, possibly without a
	 * body.
	 */
	private void addParams(HttpPost httpPost) {
		try {
			if (!TextUtils.isEmpty(mClientInfo)) {
				httpPost.addHeader("clientinfo", Base64.encodeToString(
						mClientInfo.getBytes(), Base64.NO_WRAP));
			}
			JSONArray array = new JSONArray();
			for (EventLogDbWarpper eventLog : mEvents) {
				JSONObject object = new JSONObject();
				// deleteEventLog matches the returned ids against _ID, so guid carries the stored
				// row's id.
				object.put("guid", eventLog.id);
				object.put("eventName", eventLog.appName);
				object.put("param", eventLog.parameter);

				array.put(object);
			}
			StringEntity se = new StringEntity(new JSONObject().put("logs",
					array).toString(), "UTF-8");
			httpPost.setEntity(se);
		} catch (Exception e) {
			Log.e(TAG, "addParams exception:" + e);
		}
	}

	private String getEventLogServer() {
		return Common.getHost(mContext) + SERVER_PATH;
	}

	/**
	 * Same normalisation as the other client-info helpers: "-" when empty, spaces replaced with
	 * underscores.
	 */
	private String getIMEI() {
		TelephonyManager tm = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		if (TextUtils.isEmpty(deviceId)) {
			deviceId = "-";
		} else {
			deviceId = deviceId.replaceAll(" ", "_");
		}
		return deviceId;
	}

	private String getSubscriberId() {
		TelephonyManager tm = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		String subscriberId = tm.getSubscriberId();
		if (TextUtils.isEmpty(subscriberId)) {
			subscriberId = "-";
		} else {
			subscriberId = subscriberId.replaceAll(" ", "_");
		}
		return subscriberId;
	}

	private String getDeviceModel() {
		String model = Build.MODEL;
		if (TextUtils.isEmpty(model)) {
			model = "-";
		} else {
			model = model.replaceAll(" ", "_");
		}
		return model;
	}

	/**
	 * Returns "-" both when the package lookup fails and when versionName is empty.
	 */
	private String getAppVersion() {
		try {
			String version = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0).versionName;
			if (!TextUtils.isEmpty(version)) {
				version = version.replaceAll(" ", "_");
				return version;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "getAppVersion exception:" + e);
		}
		return "-";
	}

	private String getSystemVersion() {
		String release = android.os.Build.VERSION.RELEASE;
		if (TextUtils.isEmpty(release)) {
			release = "-";
		} else {
			release = release.replaceAll(" ", "_");
		}
		return release;
	}

	/**
	 * Sets a 20 s connect timeout, a 30 s read timeout and an 8 KB socket buffer.
	 */
	private HttpParams getHttpParams() {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				TIMEOUT_CONNECTION);
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);
		HttpConnectionParams.setSocketBufferSize(httpParameters,
				SOCKET_BUFFER_SIZE);
		return httpParameters;
	}

	/**
	 * Only the http scheme on port 80 is registered. The default Connection: close header keeps
	 * connections from being reused between posts.
	 */
	private HttpClient getHttpClient(HttpParams params) {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		ClientConnectionManager connManager = new ThreadSafeClientConnManager(
				params, registry);
		HttpClient httpClient = new DefaultHttpClient(connManager, params); // 使用ThreadSafeClientConnManager
		List<BasicHeader> headers = new ArrayList<BasicHeader>();
		headers.add(new BasicHeader(HTTP.CONN_DIRECTIVE, HTTP.CONN_CLOSE));
		httpClient.getParams().setParameter(ClientPNames.DEFAULT_HEADERS,
				headers);
		return httpClient;
	}

	/**
	 * Clearing both fields under the lock lets initHttpClient rebuild them on the next post.
	 */
	private void connectShutDown() {
		synchronized (mHttpClientLock) {
			if (mHttpClient != null) {
				mHttpClient.getConnectionManager().shutdown();// 关闭连接
				mHttpClient = null;
				mHttpParameters = null;
			}
		}
	}

	/**
	 * Creates a new client on every post; the only matching shutdown is in doPost's finally.
	 */
	private void initHttpClient() {
		mHttpParameters = getHttpParams();
		mHttpClient = getHttpClient(mHttpParameters);
	}

	/**
	 * Starts the count from the rows already stored, so events saved before a restart still count
	 * toward the next batch.
	 */
	private void initCount() {
		mCount = BaseDbWrapper.count(mContext,
				EventLogContent.EventLogInfo.CONTENT_URI);
	}
}
