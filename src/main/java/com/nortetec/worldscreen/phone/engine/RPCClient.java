/*
 * Sends HTTP calls to a configured host one at a time on a single background thread and reports
 * each outcome to a listener. Callers enqueue a GET or a JSON POST through getData, postData or
 * postImageData, which build the URL from per-code tables and return an integer ID at once. The
 * worker thread keeps calling schedule, which waits on the queue, sends the request with headers
 * chosen by the message code, parses the body with Gson when a response type is registered, and
 * maps exceptions to ErrorCode values. Cancelling shuts down the shared connection manager and
 * flags the request; the client is then dropped and rebuilt lazily before the next request. init
 * must run before any enqueue or cancel, since it creates the queue and starts the thread, and
 * uninit cancels, stops and joins that thread.
 */
package com.nortetec.worldscreen.phone.engine;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.nordavex.mixobserver.Mci3MLogUtil;
import com.nortetec.worldscreen.phone.common.Common;
import com.nortetec.worldscreen.phone.common.Configs;
import com.nortetec.worldscreen.phone.engine.res.CommonRes;
import com.nortetec.worldscreen.phone.engine.utils.GsonUtils;
import com.nortetec.worldscreen.phone.util.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.http.Header;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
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
import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Rpc client. Requests are queued and executed one at a time on a work thread.
 */
public class RPCClient {

    /**
     * Called on the worker thread for every request taken from the queue, whether it succeeded,
     * failed or was cancelled. customData always carries the request ID under "id".
     */
    interface OnResponseListener {
        void onResponse(int result, int messageCode, Bundle customData, Object data);
    }

    /**
     * Milliseconds: up to 20 s to open a connection and up to 30 s of silence while reading; the
     * buffer below is in bytes.
     */
    private static final int TIMEOUT_CONNECTION = 20000;
    private static final int TIMEOUT_SOCKET = 30000;
    private static final int SOCKET_BUFFER_SIZE = 8192;

    private Mci3MLogUtil m_log = Mci3MLogUtil.getLogger(RPCClient.class);
    private final Logger s_log = Logger.getLogger(RPCClient.class);

    private Context mContext;
    private HttpClient mHttpClient = null;
    /**
     * FIFO of pending requests and also the monitor that schedule waits on and addRequestQueue
     * notifies. It stays null until init runs.
     */
    private Queue<Request> mRequestQueue;
    private HttpParams mHttpParameters = null;
    private Gson mGson = GsonUtils.createGson();
    /**
     * Set and cleared by schedule under mCurRequestLock, so cancel can find and flag the request
     * that is in flight.
     */
    private Request mCurrentRequest = null;
    private ScheduleThread mWorkThread;
    /**
     * Where both locks are held, mCurRequestLock is taken first and then mHttpClientLock, in
     * cancel (through connectShutDown) and in schedule's finally block.
     */
    private final Object mCurRequestLock = new Object();
    private final Object mHttpClientLock = new Object();
    private int mRequestID = 0;
    private OnResponseListener mOnResponseListener = null;
    private String mDeviceId, mSerial, mModel, mAppVersion;

    /**
     * Filled in completely by an enqueue method before it joins the queue; after that only the
     * worker reads it, apart from cancel setting canceled.
     */
    private static class Request {
        int id;
        int messageCode;
        Type resClass;
        String url;
        boolean isGet = false; // If the request is not a get, then it is a post.
        Object requestBody = null;
        /**
         * When set, the worker reports CANCEL whatever the HTTP call produced.
         */
        boolean canceled = false;
        Bundle customData = null; // The data to be popped when ResponseListener is notified.

        Request(int requestID) {
            id = requestID;
        }
    }

    /**
     * Calls schedule repeatedly until stopRequest; the flag is volatile so a stop set on another
     * thread is seen by this loop.
     */
    private static final class ScheduleThread extends Thread {

        public ScheduleThread(RPCClient rpc) {
            mRPCClient = rpc;
            mStopRequested = false;
        }

        @Override
        public void run() {
            // Each pass handles at most one request; after an interrupt during the wait, schedule
            // returns and the flag is checked again.
            while (!mStopRequested) {
                mRPCClient.schedule();
            }
        }

        public void stopRequest() {
            mStopRequested = true;
        }

        RPCClient mRPCClient;
        private volatile boolean mStopRequested;

    }

    /**
     * Reads device and build identifiers and the app version name, storing "-" for any value that
     * comes back empty.
     */
    RPCClient(Context context) {
        mContext = context;
        TelephonyManager telephonyManager = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        mDeviceId = telephonyManager.getDeviceId();
        if (TextUtils.isEmpty(mDeviceId)) mDeviceId = "-";
        mSerial = Build.SERIAL;
        if (TextUtils.isEmpty(mSerial)) mSerial = "-";
        mModel = Build.MODEL;
        if (TextUtils.isEmpty(mModel)) mModel = "-";
        mAppVersion = CommonUtils.getVersionName(mContext);
        if (TextUtils.isEmpty(mAppVersion)) mAppVersion = "-";
    }

    /**
     * Order matters: the queue must exist before the thread starts, because schedule synchronizes
     * on mRequestQueue straight away.
     */
    void init() {
        initHttpClient();
        // 创建队列
        mRequestQueue = new LinkedList<Request>();
        initWorkThread();
    }

    /**
     * cancel drops pending requests and aborts the one in flight. Priority goes from 2 to 5 so the
     * stopping thread gets CPU time. join waits until the current schedule call, including its
     * listener callback, has finished, and only then are connections shut down.
     */
    void uninit() {
        cancel();
        mWorkThread.setPriority(mWorkThread.getPriority() + 3);
        mWorkThread.stopRequest();
        mWorkThread.interrupt(); // wakes it if it waits on an empty queue
        Thread.yield();
        try {
            mWorkThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } // Wait for the work thread to finish work
        connectShutDown();
        if (mWorkThread != null) mWorkThread = null;
        System.gc();
    }

    private HttpParams getHttpParams() {
        BasicHttpParams basicHttpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(basicHttpParams, TIMEOUT_CONNECTION);
        HttpConnectionParams.setSoTimeout(basicHttpParams, TIMEOUT_SOCKET);
        HttpConnectionParams.setSocketBufferSize(basicHttpParams, SOCKET_BUFFER_SIZE);
        return basicHttpParams;
    }

    private HttpClient getHttpClient(HttpParams httpParams) {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only the http scheme is registered, so request URLs are expected to use http.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // create a thread-safe connection manager.
        ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
        HttpClient client = new DefaultHttpClient(cm, httpParams);
        ArrayList<Header> headers = new ArrayList<Header>();
        // Sent as a default header on every request, so each call closes its connection instead of
        // keeping it alive.
        Header header = new BasicHeader("Connection", "Close");
        headers.add(header);
        client.getParams().setParameter(ClientPNames.DEFAULT_HEADERS, headers);
        return client;
    }

    private void initHttpClient() {
        mHttpParameters = getHttpParams();
        mHttpClient = getHttpClient(mHttpParameters);
    }

    private void initWorkThread() {
        mWorkThread = new ScheduleThread(this);
        mWorkThread.setName("RPC thread");
        mWorkThread.setPriority(2);
        mWorkThread.start();
    }

    /**
     * Shutting down the manager makes a blocked execute on the worker fail. This is how a cancel
     * interrupts the request that is in flight.
     */
    private void connectShutDown() {
        synchronized (mHttpClientLock) {
            if (mHttpClient != null) mHttpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Returns the current value and then advances it, wrapping to 0. When the counter is
     * Integer.MAX_VALUE - 1, that value is returned and the next ID is 0, so IDs repeat after that
     * many calls.
     */
    private int generateRequestID() {
        int id = mRequestID;
        mRequestID++;
        if (mRequestID >= Integer.MAX_VALUE) mRequestID = 0;
        return id;
    }

    private void addRequestQueue(Request re) {
        synchronized (mRequestQueue) {
            mRequestQueue.add(re);
            // Wakes the worker if it is blocked in wait inside schedule.
            mRequestQueue.notifyAll();
        }
    }

    void setOnResponseListener(OnResponseListener l) {
        mOnResponseListener = l;
    }

    /**
     * Requests cleared from the queue never reach the listener; only the request in flight is
     * reported, as CANCEL.
     */
    void cancel() {
        synchronized (mRequestQueue) {
            mRequestQueue.clear();
        }
        synchronized (mCurRequestLock) {
            if (mCurrentRequest != null) {
                connectShutDown();
                mCurrentRequest.canceled = true;
            }
        }
    }

    void cancel(int requestID) {
        // remove the queued request that has requestID; otherwise cancel the current one.
        synchronized (mRequestQueue) {
            Iterator<Request> it = mRequestQueue.iterator();
            while (it.hasNext()) {
                Request re = it.next();
                // A queued match is removed silently, with no callback, and the search stops at
                // the first match. An ID found neither here nor in flight is ignored.
                if (re != null) {
                    if (re.id == requestID) {
                        it.remove();
                        return;
                    }
                }
            }
        }
        synchronized (mCurRequestLock) {
            if ((mCurrentRequest != null) && (mCurrentRequest.id == requestID)) {
                connectShutDown();
                mCurrentRequest.canceled = true;
            }
        }

    }

    /**
     * Writes "id" into the caller's own Bundle when one was supplied. The listener runs on the
     * worker thread, so the next request waits until it returns.
     */
    private void onResponse(int result, Request request, Object response) {
        Bundle customData = request.customData;
        if (customData == null) {
            customData = new Bundle();
        }
        customData.putInt("id", request.id);
        if (mOnResponseListener != null) {
            mOnResponseListener.onResponse(result, request.messageCode, customData, response);
        }
    }

    /**
     * Handles one request: waits for it, builds and sends it, maps the outcome to an ErrorCode,
     * and always reports through onResponse unless no request was taken.
     */
    private void schedule() {

        int result = ErrorCode.UNKNOWN_ERROR;

        Object response = null;

        try {
            synchronized (mRequestQueue) {
                // The queue is checked again after every wake-up, because notifyAll or a spurious
                // wake-up can return while the queue is still empty.
                while (true) {
                    if (!mRequestQueue.isEmpty()) {
                        synchronized (mCurRequestLock) {
                            mCurrentRequest = null;
                            mCurrentRequest = mRequestQueue.poll();
                            if (mCurrentRequest == null) {
                                return;
                            }
                        }
                        break;
                    }
                    // Releases the queue lock while waiting. An interrupt from uninit throws
                    // InterruptedException, and because mCurrentRequest is still null the finally
                    // block returns without a callback.
                    mRequestQueue.wait();
                }
            }
            // Rebuilds the client dropped after a cancel or a failure of the previous request.
            synchronized (mHttpClientLock) {
                if (mHttpClient == null) {
                    initHttpClient();
                }
            }
            result = ErrorCode.UNKNOWN_ERROR;

            // The local copy keeps execute on one instance even if another thread clears
            // mHttpClient meanwhile.
            HttpClient client = mHttpClient;// Store http client
            HttpUriRequest request = null;
            if (mCurrentRequest.isGet) {
                request = new HttpGet(mCurrentRequest.url);
            } else {
                HttpPost httpPost = new HttpPost(mCurrentRequest.url);
                request = httpPost;
                // Only JSONObject bodies are attached; a POST with any other body goes out with no
                // entity.
                if (mCurrentRequest.requestBody instanceof JSONObject) {

                    StringEntity se = new StringEntity(mCurrentRequest.requestBody
                            .toString(), "UTF-8");
                    httpPost.addHeader("Accept", "application/json");
                    httpPost.addHeader("Content-Type", "application/json");
                    httpPost.addHeader("charset", "UTF-8");
                    httpPost.setEntity(se);
                }
            }

            request.addHeader("MagazineId", String.valueOf(36));

            // Codes 0, 105, 106, 107 and 110 send the package name; every other code sends the
            // appkey and DeviceType headers instead.
            if (mCurrentRequest.messageCode == 0
                    || mCurrentRequest.messageCode == 105
                    || mCurrentRequest.messageCode == 107
                    || mCurrentRequest.messageCode == 106
                    || mCurrentRequest.messageCode == 110) {

                request.addHeader("packagename", mContext
                        .getPackageName());

            } else {
                request.addHeader("appkey", "YOUR_APP_KEY");

                request.addHeader("DeviceType", String.valueOf(2));

            }

            // 只要存在Token，则把Token加入http header中。
            String token = Configs.getToken(mContext);
            if (!TextUtils.isEmpty(token)) {
                request.addHeader("token", token);
            }

            // Code 100 also gets the ischeck header, in addition to the headers set above.
            if (mCurrentRequest.messageCode == 100) {

                request.addHeader("ischeck", "true");
            }

            // BasicResponseHandler returns the body as a string for a 2xx status and throws
            // HttpResponseException for status 300 or above, which is reported as
            // SERVER_EXCEPTION.
            ResponseHandler<String> responseHandler = new BasicResponseHandler();

            final String res = client.execute(request, responseHandler);
            // A null body leaves the result at UNKNOWN_ERROR.
            if (res != null) {
                if (mCurrentRequest.resClass != null) {
                    // A registered type must be a CommonRes subtype, because the raw JSON is
                    // stored on the parsed object.
                    response = mGson.fromJson(res, mCurrentRequest.resClass);
                    // 把原始json塞进解析结果
                    ((CommonRes) response).json = res;
                } else {
                    response = res;
                }
                // 1 means success
                result = ErrorCode.SUCCESS;
            }
        } catch (ConnectTimeoutException e) {
            // ConnectTimeoutException, HttpHostConnectException and HttpResponseException are all
            // IOException subclasses, so these catches must stay above the IOException catch or
            // they would never be reached.
            result = ErrorCode.NETWORK_TIMEOUT;
            e.printStackTrace();
        } catch (HttpHostConnectException e) {
            result = ErrorCode.SERVER_EXCEPTION;
            e.printStackTrace();
        } catch (HttpResponseException e) {
            result = ErrorCode.SERVER_EXCEPTION;
            e.printStackTrace();
        } catch (IOException e) {
            // Covers the remaining I/O failures, including a read that exceeds the 30 s socket
            // timeout.
            result = ErrorCode.NETWORK_ERROR;
            e.printStackTrace();
        } catch (IllegalStateException e) {
            result = ErrorCode.SYSTEM_ERROR;
            e.printStackTrace();
        } catch (InterruptedException e) {
            result = ErrorCode.SYSTEM_ERROR;
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            // For example, a malformed URL rejected by the HttpGet or HttpPost constructor.
            result = ErrorCode.INVALID_PARAMETER;
            e.printStackTrace();
        } catch (Exception e) {
            result = ErrorCode.UNKNOWN_ERROR;
            e.printStackTrace();
        } finally {
            if (mCurrentRequest == null) {
                return; // interrupted by uninit while waiting for a request
            }
            synchronized (mHttpClientLock) {
                // A cancel overrides whatever result was computed above.
                if (mCurrentRequest.canceled) {
                    result = ErrorCode.CANCEL;
                    mHttpClient = null;
                }
            }
            if (result != ErrorCode.SUCCESS) {
                m_log.print("request  " + mCurrentRequest.url + "  response  appear error");
                m_log.print(
                        "request code " + mCurrentRequest.messageCode + " : response error " + result);
            }
            // The listener is called before the client teardown below, for every request that was
            // taken from the queue.
            onResponse(result, mCurrentRequest, response);
            synchronized (mCurRequestLock) {
                synchronized (mHttpClientLock) {
                    // After a cancel or a network, timeout, server or system error, the client is
                    // discarded and rebuilt for the next request. SUCCESS, INVALID_PARAMETER and
                    // UNKNOWN_ERROR keep it.
                    if ((mCurrentRequest.canceled) || (result == ErrorCode.NETWORK_ERROR)
                            || (result == ErrorCode.NETWORK_TIMEOUT) || (result
                            == ErrorCode.SERVER_EXCEPTION) || (result == ErrorCode.SYSTEM_ERROR)) {
                        connectShutDown();
                        mHttpClient = null;
                    }
                }
                // Cleared under the lock so a later cancel(int) no longer matches this request.
                mCurrentRequest = null;
            }
        }

    }

    /**
     * Retrieve data from the web server.
     *
     * @param messageCode     Current request type's message code.
     * @param urlArgs Current request's required parameters.
     * @return A request ID
     */
    public int getData(int messageCode, String... urlArgs) {
        // Each argument is appended after File.separator, so arguments "a" and "b" give host +
        // path + "/a/b". The ID returns before the request runs; the listener gets it under "id".
        int id = generateRequestID();
        StringBuilder urlArgStringBuilder = new StringBuilder();
        for (String arg : urlArgs) {
            urlArgStringBuilder = new StringBuilder(urlArgStringBuilder).append(File.separator)
                    .append(arg);
        }
        // if the class type is not registered, do we decide to go ahead doing the request?
        Request request = new Request(id);
        request.messageCode = messageCode;
        // A null type for an unregistered code makes the listener receive the raw response string.
        request.resClass = RequestType.REQUEST_TYPE_MAPS.get(messageCode);
        request.isGet = true;
        request.url = new StringBuilder(Common.getHost(mContext))
                .append(RequestUrl.REQUEST_URL_MAPS.get(messageCode)).append(urlArgStringBuilder)
                .toString();
        addRequestQueue(request);
        return id;
    }

    /**
     * Retrieve data from the web server.
     *
     * @param messageCode     Current request type's message code.
     * @param urlArgs Current request's required parameters.
     * @param bundle  Extra data bundle to be transmitted to the OnResponseListener.
     * @return A request ID
     */
    public int getData(int messageCode, Bundle bundle, String... urlArgs) {
        // Same as the other getData, except that bundle is passed to the listener with "id" added.
        int id = generateRequestID();
        StringBuilder urlArgStringBuilder = new StringBuilder();
        for (String arg : urlArgs) {
            urlArgStringBuilder = new StringBuilder(urlArgStringBuilder).append(File.separator)
                    .append(arg);
        }
        // if the class type is not registered, do we decide to go ahead doing the request?
        Request request = new Request(id);
        request.messageCode = messageCode;
        request.resClass = RequestType.REQUEST_TYPE_MAPS.get(messageCode);
        request.isGet = true;
        request.customData = bundle;
        request.url = new StringBuilder(Common.getHost(mContext))
                .append(RequestUrl.REQUEST_URL_MAPS.get(messageCode)).append(urlArgStringBuilder)
                .toString();
        addRequestQueue(request);
        return id;
    }

    /**
     * Send data to the web server.
     *
     * @param messageCode     Current request type's message code.
     * @param requestParams   Current request's required parameters.
     * @return A request ID
     */
    public int postData(int messageCode, JSONObject requestParams) {
        // No URL arguments are appended; the JSON object is sent as the UTF-8 request body.
        int id = generateRequestID();
        // if the class type is not registered, do we decide to go ahead doing the request?
        Request request = new Request(id);
        request.messageCode = messageCode;
        request.resClass = RequestType.REQUEST_TYPE_MAPS.get(messageCode);
        request.isGet = false;
        request.requestBody = requestParams;
        request.url = new StringBuilder(Common.getHost(mContext))
                .append(RequestUrl.REQUEST_URL_MAPS.get(messageCode))
                .toString();
        addRequestQueue(request);
        return id;
    }

    /**
     * Send data to the image server.
     *
     * @param messageCode     Current request type's message code.
     * @param requestParams   Current request's required parameters.
     * @return A request ID
     */
    public int postImageData(int messageCode, JSONObject requestParams) {
        int id = generateRequestID();
        // if the class type is not registered, do we decide to go ahead doing the request?
        Request request = new Request(id);
        request.messageCode = messageCode;
        request.resClass = RequestType.REQUEST_TYPE_MAPS.get(messageCode);
        request.isGet = false;
        request.requestBody = requestParams;
        // Only the base differs from postData: the image server address replaces the host.
        request.url = new StringBuilder(Common.getImageServer(mContext))
                .append(RequestUrl.REQUEST_URL_MAPS.get(messageCode))
                .toString();
        addRequestQueue(request);
        return id;
    }

}
