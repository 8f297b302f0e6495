/*
 * Singleton front end that turns app-level calls into numbered RPCClient requests and routes the
 * answers back. Each request method passes an int code to RPCClient and returns its int result to
 * the caller: GET calls go through getData with string arguments, and POST calls go through
 * postData with a JSONObject. The same codes key RequestUrl and RequestType. RPCClient reports
 * completions through onResponse, which packs each one into a Message and posts it to mHandler, so
 * the single registered OnRequestMessageListener is called on the handler's thread. getInstance
 * must run before any request, because construction is what creates and initialises the client.
 */
package com.nortetec.worldscreen.phone.engine;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestManager implements RPCClient.OnResponseListener {

    private final static String TAG = RequestManager.class.getSimpleName();

    /**
     * Created anew by each init call; every request and cancel goes through whichever client the
     * last init made.
     */
    private RPCClient mRPCClient;
    private Context mContext;
    /**
     * Created lazily by the first getInstance; the Context passed on later calls is never used.
     */
    private static RequestManager sInstance;

    /**
     * Points-type values; postPointsAdd sends its type argument unchanged as the "type" field, so
     * passing TYPE_POINTS_AD_CLICK posts {"type":10}.
     */
    public static final int TYPE_POINTS_LOGIN = 2;
    public static final int TYPE_POINTS_AD_CLICK = 10;
    public static final int TYPE_POINTS_SHARE = 4;


    /**
     * Only one listener is held; setting a new one replaces the old, and while it is null
     * sendMessge drops every response.
     */
    private OnRequestMessageListener mListener;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the singleton, so
     * listener callbacks run there whatever thread RPCClient answers on.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            sendMessge(msg);
        }
    };

    /**
     * Receives each response Message: what is the request code, arg1 the error code, obj the
     * result object and data the param Bundle.
     */
    public interface OnRequestMessageListener {
        void onMessage(Message msg);
    }

    private RequestManager(Context context) {
        init(context);
    }


    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public synchronized static RequestManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RequestManager(context);
        }
        return sInstance;
    }

    /**
     * Public, so it can be called again to build a fresh client; registering this object as the
     * response listener is what makes onResponse fire.
     */
    public void init(Context context) throws IllegalArgumentException {
        mContext = context;
        mRPCClient = new RPCClient(context);
        mRPCClient.setOnResponseListener(this);
        mRPCClient.init();
    }

    /**
     * Tears down only the client; the singleton and its client reference stay in place, and a
     * later init is what creates a new client.
     */
    public void uninit() {
        mRPCClient.uninit();
    }

    public void cancelRequest(int requestID) {
        mRPCClient.cancel(requestID);
    }

    @Override
    public void onResponse(int errorCode, int requestCode, Bundle param, Object res) {
        // Message.obtain takes a Message from the system pool; an article-list response, for
        // example, arrives with what = 4 and arg1 = the error code.
        Message msg = Message.obtain();
        msg.obj = res;
        msg.what = requestCode;
        msg.arg1 = errorCode;
        msg.setData(param);
        // Posting instead of calling the listener directly moves delivery onto the handler's
        // thread, on a later turn of its loop.
        mHandler.sendMessage(msg);
    }

    public void setOnRequestMessageListener(OnRequestMessageListener listener) {
        mListener = listener;
    }

    public void sendMessge(Message msg) {
        if (mListener != null) {
            mListener.onMessage(msg);
        }
    }

    /**
     * Code 3 carries no arguments and no Bundle.
     */
    public int requestConfigs() {
        return mRPCClient.getData(3);
    }

    public int requestAppVersion() {
        Bundle params = new Bundle();
        return mRPCClient.getData(0, params);
    }

    public int requestNewsRecommendations() {
        return mRPCClient.getData(2);
    }

    /**
     * The Bundle carries max_date alongside the request; with count 20 and maxDate 0 the
     * positional strings are "0", "1", "20", "0".
     */
    public int requestArticlesList(int count, long maxDate) {
        Bundle bundle = new Bundle();
        bundle.putLong("max_date", maxDate);

        return mRPCClient.getData(4, bundle,
                "0",
                String.valueOf(1),
                String.valueOf(count),
                String.valueOf(maxDate));
    }

    /**
     * Same arguments as requestArticlesList, sent under code 10 instead of 4.
     */
    public int requestOfflineArticlesList(int count, long maxDate) {
        Bundle bundle = new Bundle();
        bundle.putLong("max_date", maxDate);

        return mRPCClient.getData(10, bundle,
                "0",
                String.valueOf(1),
                String.valueOf(count),
                String.valueOf(maxDate));
    }

    public int requestArticle(int articleId) {
        return mRPCClient.getData(5, String.valueOf(articleId));
    }

    /**
     * Strings go in the order magazine id, page size, max date, so (7, 10, 0) sends "7", "10",
     * "0".
     */
    public int requestMagazineItem(int magazineId, int pageSize, long maxDate) {
        return mRPCClient.getData(1, String.valueOf(magazineId),
                String.valueOf(pageSize), String.valueOf(maxDate));
    }

    /**
     * Posts {"query":{"count":..,"keywords":..,"maxDate":..}}; on JSONException the partly filled
     * object is still posted.
     */
    public int requestSearchArticles(int count, String keyword, long maxDate) {
        JSONObject requestParams = new JSONObject();
        JSONObject query = new JSONObject();
        try {
            query.put("count", count);
            query.put("keywords", keyword);
            query.put("maxDate", maxDate);
            requestParams.put("query", query);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mRPCClient.postData(100, requestParams);
    }


    /**
     * Fields are nested under "feedback" with the capitalised keys exactly as written.
     */
    public int requestFeedback(int UserId, String Email, String Content) {
        JSONObject requestParams = new JSONObject();
        JSONObject query = new JSONObject();
        try {
            query.put("UserId", UserId);
            query.put("Email", Email);
            query.put("Content", Content);
            requestParams.put("feedback", query);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mRPCClient.postData(101, requestParams);
    }

    /**
     * Fields sit at the top level of the JSON with no wrapper object, as in requestVote and
     * requestUserLogin.
     */
    public int requestComment(long articleId,long parentId, String content) {
        JSONObject requestParams = new JSONObject();
        try {
            requestParams.put("articleId", articleId);
            requestParams.put("parentId",parentId);
            requestParams.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mRPCClient.postData(102, requestParams);
    }

    /**
     * CommentType is always 2 here, while ActType comes from the caller unchanged.
     */
    public int requestLikeOrReport(int actType,long articleCommentId, long actUserId) {
        JSONObject requestParams = new JSONObject();
        JSONObject query = new JSONObject();
        try {
            query.put("ActType", actType);
            query.put("CommentId", articleCommentId);
            query.put("ActUserId",actUserId);
            query.put("CommentType", 2);
            requestParams.put("action",query);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mRPCClient.postData(103, requestParams);
    }

    public int requestArticleCommentList(int articleId, long parentId, long maxId, int count) {
        return mRPCClient.getData(6, String.valueOf(articleId),String.valueOf(parentId),
        	           String.valueOf(maxId), String.valueOf(count));
    }

    public int requestArticleHotCommentList(int articleId,int parentId, long maxId, int count) {
        return mRPCClient.getData(7, String.valueOf(articleId), String.valueOf(parentId),
        		String.valueOf(maxId), String.valueOf(count));
    }

    /**
     * No article id is sent; only parent id, max id and count go out under code 8.
     */
    public int requestMyCommentList(long parentId,long maxId,int count) {
        return mRPCClient.getData(8,String.valueOf(parentId), String.valueOf(maxId), String.valueOf(count));
    }


    /**
     * Code 104 has a path in RequestUrl but no response class in RequestType.
     */
    public int requestVote(int voteId,int voteDetailId) {
        JSONObject voteParam = new JSONObject();
        try {
            voteParam.put("voteId", voteId);
            voteParam.put("voteDetailId",voteDetailId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mRPCClient.postData(104, voteParam);
    }

    /**
     * All three fields are nested under "regUser", and pwd is put exactly as given.
     */
    public int requestRegister(String userName, String pwd, String nick) {
        JSONObject requestParams = new JSONObject();
        JSONObject query = new JSONObject();
        try {
            query.put("UserName", userName);
            query.put("Password", pwd);
            query.put("NickName", nick);
            requestParams.put("regUser", query);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mRPCClient.postData(105, requestParams);
    }

    public int requestUserLogin(String userName, String pwd) {
        JSONObject requestParams = new JSONObject();
        try {
            requestParams.put("userName", userName);
            requestParams.put("password", pwd);
        } catch (JSONException e) {
            e.printStackTrace();

        }
        return mRPCClient.postData(107, requestParams);
    }

    public int requestSocialUserLogin(String platform, String openId, String Token, String Avatar,
                                      String AppId, String NickName) {
        JSONObject params = new JSONObject();
        JSONObject requestParams = new JSONObject();
        try {
            params.put("Platform", platform);
            params.put("OpenId", openId);
            params.put("Token", Token);
            params.put("Avatar", Avatar);
            params.put("AppId", AppId);
            params.put("NickName", NickName);
            requestParams.put("socialuser", params);
        } catch (JSONException e) {
            e.printStackTrace();

        }
        return mRPCClient.postData(106, requestParams);

    }

    /**
     * A null String argument makes JSONObject.put drop that key, so only non-null fields reach the
     * "userInfo" object.
     */
    public int requestUserInfoUpdate(String avatar, String nickName, String userName, String pwd,
                                     String eMail, int sex, String infoEx) {
        JSONObject params = new JSONObject();
        JSONObject requestParams = new JSONObject();
        try {
            params.put("Avatar", avatar);
            params.put("NickName", nickName);
            params.put("UserName", userName);
            params.put("Password", pwd);
            params.put("Email", eMail);
            params.put("Sex", sex);
            params.put("InfoExtent", infoEx);
            requestParams.put("userInfo", params);
        } catch (JSONException e) {
            e.printStackTrace();

        }

        return mRPCClient.postData(108, requestParams);
    }

    /**
     * Always sends the fixed arguments "36" and "0" under code 9.
     */
    public int requestSplashPic() {
        return mRPCClient.getData(9, String.valueOf(36), String.valueOf
                (0));
    }

    /**
     * params:JSONObject{type	积分类型}
     */
    public int postPointsAdd(int type) {
        // A failed put is logged rather than printed, and the request is posted to code 111 either
        // way.
        JSONObject params = new JSONObject();
        try {
            params.put("type", type);
        } catch (JSONException e) {
            Log.e(TAG, "postPointsAdd exception:" + e);
        }
        return mRPCClient.postData(111, params);

    }
}
