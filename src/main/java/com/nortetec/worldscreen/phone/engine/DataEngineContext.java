/*
 * Keeps one shared engine that sits between the UI and the network, database and download layers.
 * Each request method hands off to RequestManager and returns its id; replies come back through
 * onMessage, which stores some of them in the database, swaps msg.obj for the ready-to-use
 * payload, then sends the same Message to every registered receiver. A DownloadBookListener added
 * in init keeps each magazine's stored download state in step with DownloadManager events and
 * passes the updated magazine to the mix-resource listeners. Database reads and writes are thin
 * wrappers over DatabaseManager.
 */
package com.nortetec.worldscreen.phone.engine;

import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.nordavex.mixobserver.MixPlayerApplication;
import com.nordavex.mixobserver.download.DownloadBookListener;
import com.nordavex.mixobserver.download.DownloadManager;
import com.nordavex.mixobserver.entity.PublicationEntity;
import com.nordavex.mixobserver.util.ExternalLogListener;
import com.nordavex.mixobserver.util.Util;
import com.nortetec.worldscreen.phone.R;
import com.nortetec.worldscreen.phone.common.Configs;
import com.nortetec.worldscreen.phone.engine.data.DynamicConfigsBody;
import com.nortetec.worldscreen.phone.engine.data.OpenMagazineInfo;
import com.nortetec.worldscreen.phone.engine.database.AdInfoDbWarpper;
import com.nortetec.worldscreen.phone.engine.database.ArticleDbWarpper;
import com.nortetec.worldscreen.phone.engine.database.CommentDbWarpper;
import com.nortetec.worldscreen.phone.engine.database.DatabaseManager;
import com.nortetec.worldscreen.phone.engine.database.FavoriteDbWarpper;
import com.nortetec.worldscreen.phone.engine.database.MagazineDbWarpper;
import com.nortetec.worldscreen.phone.engine.database.SplashPicDbWarpper;
import com.nortetec.worldscreen.phone.engine.database.UserInfoDbWarpper;
import com.nortetec.worldscreen.phone.engine.downloadservice.DownLoadMixResourceListener;
import com.nortetec.worldscreen.phone.engine.downloadservice.DownloadService;
import com.nortetec.worldscreen.phone.engine.res.CommonRes;
import com.nortetec.worldscreen.phone.engine.res.GetAdsRes;
import com.nortetec.worldscreen.phone.engine.res.GetAppVersionRes;
import com.nortetec.worldscreen.phone.engine.res.GetAppVersionResBody;
import com.nortetec.worldscreen.phone.engine.res.GetArticleCommentRes;
import com.nortetec.worldscreen.phone.engine.res.GetArticleRes;
import com.nortetec.worldscreen.phone.engine.res.GetArticlesRes;
import com.nortetec.worldscreen.phone.engine.res.GetArticlesResBody;
import com.nortetec.worldscreen.phone.engine.res.GetConfigsRes;
import com.nortetec.worldscreen.phone.engine.res.GetMagazineItemsRes;
import com.nortetec.worldscreen.phone.engine.res.GetSplashPicRes;
import com.nortetec.worldscreen.phone.engine.res.PostCommentRes;
import com.nortetec.worldscreen.phone.engine.res.PostUserInfoRes;
import com.nortetec.worldscreen.phone.provider.MagazineContent;
import com.nortetec.worldscreen.phone.util.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registered with RequestManager as its message listener, so every request reply arrives in
 * onMessage below.
 */
public class DataEngineContext implements RequestManager.OnRequestMessageListener {
    /**
     * Implemented by the receivers that registerReceiver stores; they get messages after onMessage
     * has already rewritten msg.obj and msg.arg2.
     */
    public interface OnMessageListener {
        public void onMessage(Message message);
    }

    private static final String TAG = "DataEngineContext";
    
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static DataEngineContext sInstance = null;
    
    // 后台下载混排资源包的接口
    private List<DownLoadMixResourceListener> mDownLoadMixResourceListeners = new ArrayList<DownLoadMixResourceListener>();

    /**
     * A null listener is ignored. Because the backing list is an ArrayList, adding the same
     * listener twice makes it get each download event twice.
     */
    public void addDownLoadMixResourceListener(
            DownLoadMixResourceListener listener) {
        if (listener != null) {
            mDownLoadMixResourceListeners.add(listener);
        }
    }

    /**
     * Removes only the first matching entry, so a listener that was added twice stays registered
     * once.
     */
    public void delDownLoadMixResourceListener(
            DownLoadMixResourceListener listener) {
        if (listener != null) {
            mDownLoadMixResourceListeners.remove(listener);
        }
    }

    public void resetDownLoadMixResourceListener() {
        mDownLoadMixResourceListeners.clear();
    }

    private Context mContext;

    private DatabaseManager mDatabaseManager;

    private CacheManager mDataCache;

    private RequestManager mRequestManager;

    /**
     * Keyed by whatever object the caller registers with, usually the caller itself, so it can
     * unregister with the same key. A ConcurrentHashMap throws NullPointerException for a null key
     * or a null value.
     */
    private Map<Object, OnMessageListener> mMessageReceiver = new ConcurrentHashMap<Object, OnMessageListener>();

    private DataEngineContext(Context context) {
        init(context);
    }

    /**
     * Synchronized so that two threads racing on first use cannot build two engines. The context
     * argument is used only on the first call; later calls return the existing instance and ignore
     * it.
     */
    public synchronized static DataEngineContext getInstance(Context context) {
        if ( sInstance == null ) {
            sInstance = new DataEngineContext(context);
        }

        return sInstance;
    }

    /**
     * 初始化整个框架
     *
     * @param context 上下文
     * @throws IllegalArgumentException
     */
    public void init(Context context) throws IllegalArgumentException {
        // The database manager is created before the download listener is registered, because the
        // download callbacks look magazines up through it.
        mContext = context;

        mDatabaseManager = new DatabaseManager(mContext);
        mDataCache = new CacheManager();

        initDataCache();
        initDownloadListener();

        // Setting this object as the listener is what sends every request reply into onMessage.
        mRequestManager = RequestManager.getInstance( context );
        mRequestManager.setOnRequestMessageListener(this);
        // Passes external log events from the Util helper into EventLog so they are counted along
        // with the app's own events.
        Util.setExternalLogListener(new ExternalLogListener() {

            @Override
            public void externalLog(String event, String eventParams) {
                //统计外部事件
                EventLog.getInstance().saveEvent(event, eventParams);
            }
        });
    }

    /**
     * Shuts down only the request manager; the database manager, the message receivers and the
     * download listener are left in place.
     */
    public void uninit() {
        mRequestManager.uninit();
    }

    /**
     * Initialize the data cache manager
     */
    private void initDataCache() {
    }

    /**
     * initialize the download by listener.
     */
    private void initDownloadListener(){
        // 下载杂志的回调
        DownloadManager.getInstance().addBookListenerQueue(new DownloadBookListener() {
            // The id reported by DownloadManager is the magazine's folder, so it is resolved
            // through getMagazineByFolder; progress for a folder with no stored magazine is
            // dropped.
            @Override
            public void onDownloadBookProgress(String id, int curCount,int totalCount) {
                MagazineDbWarpper mgz = getMagazineByFolder(id);
                if (mgz != null) {
                    // For example, curCount 3 and totalCount 10 store currentPage 3 and PageCount
                    // 10, with the percentage taken from CommonUtils.getProgress.
                    mgz.downloadPageProgress = CommonUtils.getProgress(
                            curCount, totalCount);
                    mgz.currentPage = curCount;
                    mgz.PageCount = totalCount;
                    mgz.state = MagazineContent.Magazine.STATE_DOWNLOAD_ING_ONREAD;
                    // The row is written before the listeners are told, so a listener that reads
                    // the database sees the new progress.
                    updateMagazineInfo(mgz);

                    for (DownLoadMixResourceListener listener : mDownLoadMixResourceListeners) {
                        listener.onDownLoadMixResource(mgz);
                    }
                }
            }

            // Progress within a single page is not tracked; only whole-page progress above updates
            // the database.
            @Override
            public void onDownloadBookPageProgress(String id, int downByteCount,int totalCount, int curCount, int totalPage) {
            }

            // Marks the magazine playable, saves it, notifies the mix-resource listeners and then
            // logs a download event that carries the magazine's ItemId.
            @Override
            public void onDownloadBookComplete(String id) {
                MagazineDbWarpper mgz = getMagazineByFolder(id);
                if(mgz != null){
                    mgz.state = MagazineContent.Magazine.STATE_DOWNLOAD_PLAY;
                    updateMagazineInfo(mgz);

                    for (DownLoadMixResourceListener listener : mDownLoadMixResourceListeners) {
                        listener.onDownLoadMixResource(mgz);
                    }
                    EventLog.getInstance().saveEvent(EventLog.EVENT_NAME_DOWNLOAD, "36 " + mgz.ItemId);
                }
            }

            @Override
            public void onDownloadBookStart(String bookId) {
            }

            // The magazine is saved as paused rather than failed, which lets the user resume it
            // later.
            @Override
            public void onDownloadBookFailure(String id, int errorCode) {
                // Like the other callbacks, listeners hear only of a magazine found by its folder.
                MagazineDbWarpper mgz = getMagazineByFolder(id);
                if(mgz != null){
                    mgz.state = MagazineContent.Magazine.STATE_DOWNLOAD_PAUSE_ONREAD;
                    updateMagazineInfo(mgz);
                }
                // 2: 存储空间不足
                if (errorCode == DownloadManager.ERROR_STORAGE_FULL){
                    // The storage-full toast is shown even when no magazine matches the folder id.
                    Toast.makeText(MixPlayerApplication.getInstance(), MixPlayerApplication.getInstance().getString(R.string.space_not_enough_common),Toast.LENGTH_SHORT).show();
                }
                for (DownLoadMixResourceListener listener : mDownLoadMixResourceListeners) {
                    if (mgz != null) listener.onDownLoadMixResource(mgz);
                }
            }

            // Only a manual cancel changes the stored state to paused and notifies listeners; an
            // automatic cancel leaves the database row as it was.
            @Override
            public void onDownloadBookCancel(String id, boolean isManual) {
            	MagazineDbWarpper mgz = getMagazineByFolder(id);
                if (mgz != null && isManual) {
					mgz.state = MagazineContent.Magazine.STATE_DOWNLOAD_PAUSE_ONREAD;
					updateMagazineInfo(mgz);
					for (DownLoadMixResourceListener listener : mDownLoadMixResourceListeners) {
						listener.onDownLoadMixResource(mgz);
					}
				}
            }
        });
    }

    /**
     * Takes the id returned by one of the request methods below.
     */
    public void cancelRequest(int requestID) {
        mRequestManager.cancelRequest( requestID );
    }

    /**
     * 注册监听消息者
     *
     * @param key receiver key
     * @param l   OnMessageListener
     */
    public void registerReceiver(Object key, OnMessageListener l) {
        // The first listener registered under a key wins; registering the same key again is a
        // no-op until unregisterReceiver removes it.
        if ( !mMessageReceiver.containsKey(key) ) {
            mMessageReceiver.put(key, l);
        }
    }

    public void unregisterReceiver(Object key) {
        mMessageReceiver.remove( key );
    }

    /**
     * Delivers the same Message object to every receiver, in map order. Returns false only when no
     * receiver is registered. Iteration over a ConcurrentHashMap is weakly consistent, so a
     * receiver can unregister while a dispatch is running.
     */
    public boolean sendMessge(Message msg) {
        Collection<OnMessageListener> listeners = mMessageReceiver.values();
        if ( listeners != null && !listeners.isEmpty() ) {
            for ( OnMessageListener l : listeners ) {
                if ( l != null ) {
                    l.onMessage(msg);
                }
            }

            return true;
        }
        return false;
    }
    
    /**
     * 通过http下载完整的混排资源包到指定目录
     * @param context 调用的上下文context
     * @param mixUrl 远程混排资源包地址 
     * @param bookShelfMagazine 书架中杂志对象
     * @return 本地出版物是否存在
     */
	public boolean downLoadMagazineResourcePackage(Context context,String mixUrl,MagazineDbWarpper bookShelfMagazine) {
		// Returns true only when the publication already exists locally and its resource download
		// has been started.
		boolean isExist = false;
		// Looks up the local publication, passing the magazine's folder as both the book id and
		// the folder.
		PublicationEntity book = DownloadManager.getPublicationEntity(bookShelfMagazine.folder, bookShelfMagazine.path, bookShelfMagazine.folder);
		if (book != null) {
			isExist = true;
			// The base URL is everything up to and including the last separator; for example
			// "a/b/pkg.mix" gives "a/b/". With no separator, lastIndexOf returns -1 and the base
			// becomes the empty string.
			DownloadManager.startBookResDownload(context, book, mixUrl.substring(0, mixUrl.lastIndexOf(File.separator) + 1));
		} else {
			// Only the object passed in is changed; the database is not updated here.
			bookShelfMagazine.state = MagazineContent.Magazine.STATE_DOWNLOAD_UNRAR_ERROR;
		}
		return isExist;
	}

    @Override
    public void onMessage(Message msg) {
        final int type = msg.what;
        final Object obj = msg.obj;
        final int result = msg.arg1;
        switch ( type ) {
            //更新程序
            case 0:
                // On success obj becomes the version body with a normalized download URL; on
                // failure the raw obj is left unchanged.
                if ( result == ErrorCode.SUCCESS && obj != null ) {
                    GetAppVersionResBody sResult = ((GetAppVersionRes) obj).getResult();
                    if (sResult!= null) {
                    	sResult.setUrl(CommonUtils.getValidItemUrl(mContext, sResult.getUrl()));
					}
                    msg.obj = sResult;
                }
                break;
            //得到咪刊库列表
            case 1:
                // Magazine items are written to the database, but msg.obj still holds the whole
                // GetMagazineItemsRes when it is sent to receivers.
                if ( result == ErrorCode.SUCCESS && obj != null ) {
                    GetMagazineItemsRes res = (GetMagazineItemsRes) obj;
                    if ( res.isSuc() ) {
                        List<MagazineDbWarpper> items = res.getResult().getMagazineItems();
                        if (items != null && items.size() > 0) {
                        	updateMagazineInfo(items);
						}                        
                    } else {
                        Log.d(TAG, "get message itmes failed:" + res.message);
                    }
                }
                break;
            //得到广告信息
            case 2:
                if ( result == ErrorCode.SUCCESS && obj != null ) {
                    GetAdsRes res = (GetAdsRes) obj;
                    // The old ad cache is cleared only after a successful reply, so a failed
                    // request keeps the previous ads. A successful reply with no items leaves the
                    // cache empty.
                    if ( res.isSuc() ) {
                        //删除老的缓存
                        deleteAllAdinfoList();

                        List<AdInfoDbWarpper> items = res.getResult();
                        if (items != null && items.size() > 0) {
                            for ( AdInfoDbWarpper adInfoDbWarpper : items ) {
                                adInfoDbWarpper.save(mContext);
                            }
                        }
                    }
                    msg.obj = res;
                }
                break;
            //得到配置文件信息软广接口
            case 3:
            	// Dynamic configs are stored through Configs; msg.obj is not changed, so receivers
            	// get the raw GetConfigsRes.
            	if (msg.arg1 == ErrorCode.SUCCESS && msg.obj != null) {
					GetConfigsRes getConfigsRes = (GetConfigsRes) msg.obj;
					if (getConfigsRes != null) {
                        DynamicConfigsBody sResult = getConfigsRes.getResult();
                        if (sResult != null) {
                        	List<DynamicConfigsBody.ConfigInfo> configList = sResult.getConfigList();
                        	if (configList != null) {
                        		Configs.setDynamicConfigs(mContext, configList);
    						}
						}
                    }
				}
				break;

            //请求一组专题
            case 4:
                msg.obj = null;
                if ( result == ErrorCode.SUCCESS && obj != null ) {
                    GetArticlesRes res = (GetArticlesRes) obj;
                    if ( res.isSuc() ) {
                        GetArticlesResBody body = res.getResult();
                        if ( body != null ) {
                            List<ArticleDbWarpper> data = body.getItems();

                            // The list is saved together with the raw JSON before it is handed
                            // out, so readers of the database and receivers see the same data.
                            saveArticles(data, res.json);
                            msg.obj = data;
                        }
                    }
                }
                break;
            //请求内容
            case 5:
            	msg.obj = null;
                if ( result == ErrorCode.SUCCESS && obj != null ) {
                    GetArticleRes res = (GetArticleRes) obj;
                    if ( res.isSuc() ) {
                        ArticleDbWarpper data = res.getResult();
                        if (data != null) {
                        	// The raw JSON is attached to the article so receivers can keep or
                        	// re-parse it; the article is not saved here.
                        	data.jsonString = res.json;
                        	msg.obj = data;
						}
                    }
                }
                break;
            //请求专题评论
            case 6:
            // Both reply types carry the same comment-list response and are unwrapped in the same
            // way.
            case 7:
                msg.obj = null;
                if ( result == ErrorCode.SUCCESS && obj != null ) {
                    GetArticleCommentRes res = (GetArticleCommentRes) obj;
                    if ( res.isSuc() ) {
                        List<CommentDbWarpper> list = res.getResult();
                        msg.obj = list;
                    }
                }
                break;
            //请求专题热评
            case 8:
                // Hot comments use the same response type as the ordinary comment list above.
                msg.obj = null;
                if ( result == ErrorCode.SUCCESS && obj != null ) {
                    GetArticleCommentRes res = (GetArticleCommentRes) obj;
                    if ( res.isSuc() ) {
                        List<CommentDbWarpper> list = res.getResult();
                        msg.obj = list;
                    }
                }
                break;
            //请求广告界面
            case 9:
            	msg.obj = null;
            	if (result == ErrorCode.SUCCESS && obj != null) {
					GetSplashPicRes res = (GetSplashPicRes) obj;
					if (res.isSuc()) {
						SplashPicDbWarpper data = res.getResult();
						if (data != null) {
							data.JsonString = res.json;
							// Deleting before saving replaces the stored splash record instead of
							// adding a second one beside it.
							data.delete(mContext);
							data.save(mContext);
							msg.obj = data;
						}
					}
				}
            	break;
            //离线文章列表
            case 10:
                // Same handling as case 4: the list is stored with its JSON and then delivered.
                msg.obj = null;
                if ( result == ErrorCode.SUCCESS && obj != null ) {
                    GetArticlesRes res = (GetArticlesRes) obj;
                    if ( res.isSuc() ) {
                        GetArticlesResBody body = res.getResult();
                        if ( body != null ) {
                            List<ArticleDbWarpper> data = body.getItems();
                            saveArticles(data, res.json);
                            msg.obj = data;
                        }
                    }
                }
                break;
            //文章列表，不保存到数据库
            case 100:
                // The list is delivered to receivers without being saved to the database.
                msg.obj = null;
                if ( result == ErrorCode.SUCCESS && obj != null ) {
                    GetArticlesRes res = (GetArticlesRes) obj;
                    if ( res.isSuc() ) {
                        GetArticlesResBody body = res.getResult();
                        if ( body != null ) {
                            ArrayList<ArticleDbWarpper> data = body.getItems();
                            msg.obj = data;
                        }
                    }
                }
                break;
            //原样转发
            case 101:
                // The reply is passed on unchanged.
                msg.obj = obj;
                break;
            //请求提交评论
            case 102:
                msg.obj = null;
                if ( result == ErrorCode.SUCCESS && obj != null ) {
                    PostCommentRes res = (PostCommentRes) obj;
                    if ( res.isSuc() ) {
                        CommentDbWarpper data = res.getResult();
                        msg.obj = data;
                    }
                }
                break;
            case 103:
                // On success receivers get Boolean true; in every other case they get null.
                msg.obj = null;
                if ( result == ErrorCode.SUCCESS && obj != null ) {
                    CommonRes res = (CommonRes) obj;
                    if ( res.isSuc() ) {
                    	msg.obj = true;
                    }
                }
                break;
            //注册、登录、第三方登录
            case 105:
            case 106:
            case 107:
                // arg2 reports the server's verdict (1 success, 0 failure) while obj carries the
                // server message; when the transport itself fails, arg2 is not set and obj stays
                // null.
                msg.obj = null;
                if ( result == ErrorCode.SUCCESS && obj != null ) {
                    PostUserInfoRes res = (PostUserInfoRes) obj;
                    if ( res.isSuc() ) {
                        msg.arg2 = 1;//1 success
                        // The returned user record is saved, and its id and token are kept in
                        // Configs so later requests can use them.
                        res.getResult().save(mContext);
                        Configs.saveUserId(mContext, String.valueOf(res.getResult().UserId));
                        Configs.saveToken(mContext, res.getResult().Token);
                    }
                    else{
                    	msg.arg2 = 0;//0 failed
                    }
                	msg.obj = res.getMessage();
                }
                break;
            //更新用户信息
            case 108:
                msg.obj = null;
                if ( result == ErrorCode.SUCCESS && obj != null ) {
                    PostUserInfoRes res = (PostUserInfoRes) obj;
                    if ( res.isSuc() ) {
                        msg.arg2 = 1;
                        // Updates the existing user row instead of inserting one; the user id and
                        // token are refreshed either way.
                        int count = res.getResult().update(mContext);
                        if (count > 0) {
                        }
                        Configs.saveUserId(mContext, String.valueOf(res.getResult().UserId));
                        Configs.saveToken(mContext, res.getResult().Token);
                    }
                    else{
                    	msg.arg2 = 0;
                    }
                    msg.obj = res.getMessage();
                }
                break;
            case 109:
            	// Receivers get this reply type with a null obj.
            	msg.obj = null;
            	break;
            default:
                break;
        }

        // Every reply is broadcast, including types not matched by any case, which reach receivers
        // with their original obj.
        sendMessge(msg);
    }

    /**
     * 从任务队列中删除
     * @param mgz 杂志
     * @param binder 下载服务的binder
     * @param state 杂志对象的状态
     * @param isManual 是否人为停止
     */
	public void removeMagazineInTask(MagazineDbWarpper mgz, DownloadService.SimpleBinder binder, int state, boolean isManual){
		// The new state is saved before the download service is touched, so the stored state
		// changes even when binder is null.
		mgz.state = state;
        updateMagazineState(mgz.id, mgz.state);
        if (binder != null){
        	// The URL is normalized the same way as in addMagazineInTask, so the service finds the
        	// task under the same key it was queued with.
        	String url = CommonUtils.getValidItemUrl(mContext, mgz.OnlineMixPath);
        	binder.updateTaskState(url, state);
            binder.removeTask(url);
        }
        if (isManual) {
        	// Only a manual stop also cancels the resource download currently running in
        	// DownloadManager.
        	DownloadManager.getInstance().cancelCurBookResDownload();
		}
	}
	
	/**
	 * 添加任务到队列里去
	 * @param mgz 杂志
	 * @param binder 下载服务的binder
	 */
	public void addMagazineInTask(MagazineDbWarpper mgz,DownloadService.SimpleBinder binder){
        // The magazine is saved as waiting before it is queued; without a binder it stays waiting
        // in the database and is not queued.
        mgz.state = MagazineContent.Magazine.STATE_DOWNLOAD_WAIT_ONREAD;
        updateMagazineState(mgz.id, mgz.state);
        if (binder != null) {
            String url = CommonUtils.getValidItemUrl(mContext, mgz.OnlineMixPath);
            int rs = binder.putDownloadTask(url, mgz);
            // 1005: 存储空间不足
            if(rs == 1005){
                CommonUtils.showToast(mContext, mContext.getString(R.string.space_not_enough_common));
                // When the service refuses the task, the magazine is moved from waiting to paused
                // so the UI does not show it waiting for a download that will not happen.
                mgz.state = MagazineContent.Magazine.STATE_DOWNLOAD_PAUSE_ONREAD;
                updateMagazineState(mgz.id, mgz.state);
            }else{
            	binder.updateTaskState(url, MagazineContent.Magazine.STATE_DOWNLOAD_WAIT_ONREAD);
            }
        }
	}
	
	/**
	 * 获得配置列表
	 * @return 请求id
	 */
    public int requestConfigs() {
        // Each request method returns the id from RequestManager, which cancelRequest accepts; the
        // reply arrives later through onMessage.
        return mRequestManager.requestConfigs();
    }
    /**
     * 获得版本信息接口
     */
    public int requestAppVersion() {
        return mRequestManager.requestAppVersion();
    }
    /**
     * 请求期刊咪刊，杂志封面wallpaper服务器接口
     */
    public int requestMagazineItem(int magazineId, int pageSize, long maxDate) {
        return mRequestManager.requestMagazineItem(magazineId, pageSize, maxDate);
    }
    /**
     * 请求文章推荐软广接口
     */
    public int requestNewsRecommendations() {
        return mRequestManager.requestNewsRecommendations();
    }


    /**
     * 得到文章内容列表
     */
    public int requestArticlesList(int pageSize, long maxDate) {
        return mRequestManager.requestArticlesList(pageSize, maxDate);
    }

    /**
     * The reply is handled in onMessage like the article list: it is saved with its JSON and then
     * delivered.
     */
    public int requestOfflineArticlesList(int pageSize, long maxDate) {
        return mRequestManager.requestOfflineArticlesList( pageSize, maxDate );
    }

    /**
     * 根据文章id得到文章内容
     */
    public int requestArticle(int articleId) {
        return mRequestManager.requestArticle(articleId);
    }

    /**
     * 根据关键字检索文章内容列表
     */
    public int requestSearchArticles(int pageSize, String keywords,long maxDate) {
    	return mRequestManager.requestSearchArticles(pageSize, keywords, maxDate);
    }
    /**
     * 用户反馈
     */
    public int requestFeedback(int userId, String email, String content){
    	return mRequestManager.requestFeedback(userId, email, content);
    }
    /**
     * 提交评论
     * @param articleId
     * @param parentId
     * @param content
     * @return
     */
    public int requestComment(long articleId, long parentId, String content) {
        return mRequestManager.requestComment(articleId, parentId, content);
    }

    /**
     * 请求文章评论列表
     * @param articleId
     * @param parentId
     * @param maxId
     * @param Count
     * @return
     */
    public int requestArticleCommentList(int articleId, long parentId, long maxId, int Count) {
        return mRequestManager.requestArticleCommentList(articleId, parentId, maxId, Count);
    }

    /**
     * 请求文章热评列表
     * @param articleId
     * @param parentId
     * @param maxId
     * @param Count
     * @return
     */
    public int requestArticleHotCommentList(int articleId, int parentId, long maxId, int Count) {
        return mRequestManager.requestArticleHotCommentList(articleId, parentId, maxId, Count);
    }

    /**
     * 请求我的评论列表
     * @param parentId
     * @param maxId
     * @param Count
     * @return
     */
    public int requestMyCommentList(long parentId, long maxId, int Count) {
        return mRequestManager.requestMyCommentList(parentId, maxId, Count);
    }

    /**
     * 赞&举报 请求更新评论喜欢统计
     * @param commentId
     * @param actUserId
     * @return
     */
    public int requestLikeOrReport(int type, long commentId, long actUserId) {
        return mRequestManager.requestLikeOrReport(type, commentId, actUserId);
    }

    /**
     * 投票
     * @param voteId
     * @param voteDetailId
     * @return
     */
    public int requestVote(int voteId, int voteDetailId) {
        return mRequestManager.requestVote(voteId, voteDetailId);
    }

    /**
     * 用户注册
     * @param userName
     * @param password
     * @param nickName
     * @return
     */
    public int requestRegister(String userName, String password, String nickName) {
        return mRequestManager.requestRegister(userName, password, nickName);
    }

    /**
     * 用户账户登录
     * @param userName
     * @param password
     * @return
     */
    public int requestUserLogin(String userName, String password) {
        return mRequestManager.requestUserLogin(userName, password);
    }
    /**
     *第三方账户登录
     * @return
     */
    public int requestSocialUserLogin(String platform, String OpenId, String Token, String Avatar, String AppId, String nickName) {
        return mRequestManager.requestSocialUserLogin(platform, OpenId, Token, Avatar, AppId, nickName);
    }
    /**
     * 更新用户信息
     * @param nickName
     * @return
     */
    public int requestUserInfoUpdate(String Avatar, String nickName, String userName, String password, String Email, int Sex , String InfoExtent) {
        return mRequestManager.requestUserInfoUpdate(Avatar, nickName, userName, password, Email, Sex, InfoExtent);
    }
    /**
     * 拉取启动页
     */
    public int requestSplashPic() {
    	return mRequestManager.requestSplashPic();
    }

    /**
     * 请求积分增加
     */
    public int postPointsAdd(int type) {
        return mRequestManager.postPointsAdd(type);
    }

    public List<AdInfoDbWarpper> getAllAdinfoList() {
        return mDatabaseManager.getAllAdinfoList();
    }

    public void deleteAllAdinfoList() {
        mDatabaseManager.deleteAllAdinfoList();
    }

    public List<ArticleDbWarpper> getArticlesByLimitedCount(int count) {
        return mDatabaseManager.getArticlesByLimitedCount(count);
    }

    public List<MagazineDbWarpper> getAllMagazine() {
        return mDatabaseManager.getAllMagazine();
    }

    public void updateMagazineInfo(MagazineDbWarpper mgz) {
        mDatabaseManager.updateMagazineInfo(mgz);
    }

    /**
     * Synchronized so concurrent updates of opened-magazine info reach the database one at a time;
     * a null info is ignored.
     */
    public synchronized void updateOpenMagazineInfos(OpenMagazineInfo mgzInfo){
    	if (mgzInfo != null) {
    		mDatabaseManager.updateOpenMagazineInfos(mgzInfo);
			
		}
	}
    
    public void updateMagazineState(int id, int state) {
        mDatabaseManager.updateMagazineState(id, state);
    }

    public void resetMagazineDownloadInfo(List<MagazineDbWarpper> magazines) {
        mDatabaseManager.resetMagazineDownloadInfo(magazines);
    }

    public void saveArticles(List<ArticleDbWarpper> items) {
        mDatabaseManager.saveArticles(items);
    }

    public void saveArticles(List<ArticleDbWarpper> items, String jsonString) {
        mDatabaseManager.saveArticles(items, jsonString);
    }

    public void deleteAllArticles() {
        mDatabaseManager.deleteAllArticles();
    }

    public void saveArticle(ArticleDbWarpper article) {
        mDatabaseManager.saveArticle(article);
    }

    public ArticleDbWarpper getArticleById(int articleId) {
        return mDatabaseManager.getArticleById(articleId);
    }

    /**
     * Download callbacks use this to turn the folder id reported by DownloadManager into the
     * stored magazine; it returns null when none matches.
     */
    private MagazineDbWarpper getMagazineByFolder(String folder){
        return mDatabaseManager.getMagazineByFolder(folder);
    }

    private void updateMagazineInfo( List<MagazineDbWarpper> magazine){
        mDatabaseManager.updateMagazineInfo(magazine);
    }

    public boolean addFavoriteArticle(Context context, String userId, int articleId) {
        return mDatabaseManager.addFavoriteArticle(context, userId, articleId);
    }

    public FavoriteDbWarpper getFavoriteArticle(Context context, String userId, int articleId) {
        return mDatabaseManager.getFavoriteArticle(context, userId, articleId);

    }

    public boolean deleteFavoriteArticle(Context context, String userId, int articleId) {
        return mDatabaseManager.deleteFavoriteArticle(context, userId, articleId);
    }

    public ArrayList<ArticleDbWarpper> getAllFavoriteArticle(Context context, String userId) {
        return mDatabaseManager.getAllFavoriteArticle(context, userId);
    }
    public UserInfoDbWarpper getUserInfo(){
        return mDatabaseManager.getUserInfo();

    }
    public int deleteUserInfo(){
        return mDatabaseManager.deleteUserInfo();
    }
    public SplashPicDbWarpper getSplashPic(){
    	return mDatabaseManager.getSplashPic();
    }
}
