/*
 * Process-wide Android application object for a magazine reader. In the main process, onCreate
 * sets up storage folders, event logging, a dispatcher wired to a controller, a crash handler and
 * the image loader. The object then holds shared state that other code reads and writes. Touch
 * handlers report slide, pan and erase gestures through the handle methods, which only set public
 * flags. startPageLongEvent queues a runnable that broadcasts a content-menu update unless
 * cancelPageLongEvent removes it within 200 ms. The open-magazine record made in onCreate is
 * filled by setters, then saved and reset by updateReadChapterDataBase, so those setters need
 * onCreate to have run first.
 */
package com.nordavex.mixobserver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.baidu.frontia.FrontiaApplication;
import com.nordavex.mixobserver.dispatcher.Dispatcher;
import com.nordavex.mixobserver.entity.HottestMagazineListEntity;
import com.nordavex.mixobserver.entity.MagazineListEntity;
import com.nordavex.mixobserver.entity.NewestMagazineListEntity;
import com.nordavex.mixobserver.object.CustomErase;
import com.nordavex.mixobserver.object.ImagePanObject;
import com.nordavex.mixobserver.object.SlideObject;
import com.nordavex.mixobserver.util.MyLogger;
import com.nordavex.mixobserver.util.Util;
import com.nortetec.worldscreen.phone.common.Common;
import com.nortetec.worldscreen.phone.common.Configs;
import com.nortetec.worldscreen.phone.engine.DataEngineContext;
import com.nortetec.worldscreen.phone.engine.EventLog;
import com.nortetec.worldscreen.phone.engine.RequestManager;
import com.nortetec.worldscreen.phone.engine.data.OpenMagazineInfo;
import com.nortetec.worldscreen.phone.engine.database.DatabaseManager;
import com.nortetec.worldscreen.phone.util.CommonUtils;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class MixPlayerApplication extends FrontiaApplication {

    private static MyLogger logger = MyLogger.getLogger("MixPlayerApplication");
    private static MixPlayerApplication sInstance = null;

    /**
     * Usually returns the object the framework built, because the constructor stores itself in
     * sInstance; a new instance is created here only if no constructor has run yet.
     */
    public static MixPlayerApplication getInstance() {
        if (sInstance == null)
            sInstance = new MixPlayerApplication();
        return sInstance;
    }

    public MixPlayerApplication() {
        super();
        sInstance = this;
    }

    /**
     * Counter behind getTransId; it starts at 0, so the first id handed out is 1.
     */
    private static int sTransId = 0;

    // 标识是否已检查过网络状态
    public static boolean hasCheckedNetStatus = false;

    public ArrayList<String> bookListPics;
    public static boolean READ_LOCAL = true;

    public static boolean userOnline = false;

    public static String userName = "";

    public boolean bLoadLocalRes = false;

    public int iTimeoutTimes = 0;
    private Dispatcher mDispatcher = null;
    private Controller mController = null;
    public List<Activity> listActivities = new ArrayList<Activity>(); // 所有activity的集合

    private String mInitServiceUrl = null;
    /**
     * Stays -1 until setLastMemberShip stores a level.
     */
    private int mLastMemberShip = -1;

    // 标识是否服务器是否连不上，如果是连不上的话，就不用再尝试请求服务器了
    // 这个值在每次退出程序之后都会恢复为true，即每次退出都会尝试请求服务器
    public boolean serverIsOk = true;
    /**
     * 微博分享默认图片
     */
    public String defaultPic = null;
    //判断是否是首页
    public boolean beforeHomeView = true;
    //判断是否第一次登录
    public boolean bFirstLogin = false;

    public boolean isBackContentFromMinimap = false;

    public boolean isLocalView = false;

    public boolean isDetailView = false;

    public int currentChapterId = 0;
    public int currentChapterFirstPageId = 0;
    public int currentPageId = 0;
    public int currentSubScrollViewNum = 0;

    public boolean slideObjectUsing = false; // slide是否使用中
    public boolean verticalSlideObject = true; // 是否是纵向instance

    public boolean eraseObjectUsing = false; // erase是否使用中

    public boolean hasShowContentMenu = false;
    public boolean canPlayContentMenu = true;

    public boolean canUpdateVersion = false;

    public boolean hasShowColumnActivity = false;

    public boolean hasCustomActionBar = false;

    public String loginStartTime = "";
    public String contentReadUserStartTime = "";
    public String pageReadUserStartTime = "";
    //true表示用户已主动在设置中选择用2G/3G网下载 默认为false
    public boolean userSelectedGPRSNet = false;

    /**
     * A value of 0 means not read yet; the screen getters fill these in lazily, and setting one
     * back to 0 makes the next call read the display metrics again.
     */
    public int width = 0;
    public int height = 0;
    public float density = 0;
    public boolean mbDownloadState = true;

    // ///字体
    Typeface[] tf = new Typeface[2];

    /**
     * Built while the application object is constructed, which the framework does on the main
     * thread, so the long-press runnable runs on the main looper.
     */
    private final Handler pageLongPressHandler = new Handler();

    /**
     * Fires only if the menu may play and neither the content menu nor the column activity is
     * showing. It sets hasShowColumnActivity before broadcasting, so a second firing broadcasts
     * nothing until other code clears that flag.
     */
    private Runnable mLongPressed = new Runnable() {
        public void run() {
            if (MixPlayerApplication.getInstance().canPlayContentMenu && !MixPlayerApplication.this.hasShowContentMenu && !MixPlayerApplication.this.hasShowColumnActivity) {
                hasShowColumnActivity = true;
                Intent intentAction = new Intent();
                intentAction.setAction("com.nordavex.activity.updatecontentmenu");
                sendBroadcast(intentAction);
            }
        }
    };

    public long mAppStartTime;

    /**
     * In any process other than the main one this returns early, leaving the dispatcher, the
     * controller and the open-magazine record null.
     */
    @Override
    public void onCreate() {
        logger.v("onCreate() ---> Enter");
        super.onCreate();
        
        // 只在主进程初始化
        if (!CommonUtils.isMainProcess(this))
            return;

        mAppStartTime = System.currentTimeMillis();

        //创建要创建的共有目录
        CommonUtils.createNeedCommonFolder();

        DatabaseManager.updateMagazineState(this);
        EventLog.init(this);
        EventLog.getInstance().setClientInfo(this);
        EventLog.getInstance().saveEvent("StartUp", String.valueOf(System.currentTimeMillis()));

        // A login points request is posted only when a saved token exists, i.e. the user is
        // already logged in from an earlier run.
        if (!TextUtils.isEmpty(Configs.getToken(MixPlayerApplication.this))) {
            DataEngineContext.getInstance(this).postPointsAdd(RequestManager.TYPE_POINTS_LOGIN);
        }

        if (Common.NEED_PRINT_MCI_LOG) {
            Mci3MLogUtil.configure();
        }

        // 文件存储目录
        Constant.BASE_PATH = Util.getSDCardPath() + "/" + ".WorldScreenPhone";
        // 下载目录
        GlobalSettingParameter.APP_DOWNLOAD_PATH = Constant.BASE_PATH + "/download" + "/";
        // 初始化事件分发器
        mDispatcher = Dispatcher.getInstance(null);
        //初始化控制器
        mController = Controller.getInstance(this);
        // The controller is initialised before it is set as the dispatcher's listener, so events
        // are not routed to it half-built.
        mController.initController();
        mDispatcher.setListener(mController);

        // 启动界面事件响应线程
        HandlerThread handlerThread = new HandlerThread("mixplayer");
        handlerThread.start();

        // 注册系统异常事件处理器
        Thread.setDefaultUncaughtExceptionHandler(new MixCrashHandler());

        // Must follow the base path setup above, because the image disc cache lives under
        // Common.getBasePath().
        initImageLoader(this);

        mOpenMagazineInfo = new OpenMagazineInfo(); //记录当前文章打开信息的类
    }

    public Controller getController() {
        return mController;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Increments and then returns. Once the counter has reached Integer.MAX_VALUE, the next call
     * resets it to 0 and returns 0, so ids restart from 0 rather than going negative.
     */
    public static int getTransId() {
        if (sTransId < Integer.MAX_VALUE)
            sTransId++;
        else
            sTransId = 0;

        return sTransId;
    }

    public Dispatcher getEventDispatcher() {
        return mDispatcher;
    }

    public void setInitServiceUrl(String url) {
        mInitServiceUrl = url;
    }

    public String getInitServiceUrl() {
        return mInitServiceUrl;
    }

    public void setLastMemberShip(int level) {
        mLastMemberShip = level;
    }

    public int getLastMemberShip() {
        return mLastMemberShip;
    }

    /**
     * An existing map is cleared in place instead of replaced, so any code still holding the old
     * reference sees it empty.
     */
    public void initMagazineOfbrand() {
        if (null != magazineOfbrand) {
            magazineOfbrand.clear();
        } else {
            magazineOfbrand = new LinkedHashMap<String, ArrayList<Integer>>();
        }
    }

    public void setDefaultPicForWeiboShare(String s) {
        defaultPic = s;
    }

    public String getDefaultPicForWeiboShare() {
        return defaultPic;
    }

    private void setSlideObjectUsingStatus(boolean flag) {
        slideObjectUsing = flag;
    }

    private void setVerticalSlideObjectStatus(boolean flag) {
        verticalSlideObject = flag;
    }

    // 设置erase是否使用中状态
    private void setEraseObjectUsingStatus(boolean flag) {
        eraseObjectUsing = flag;
    }

    /**
     * A null event marks the slide as in use. Since && binds tighter than || and the else branch
     * checks the same actions, isVertical makes no difference: ACTION_UP or ACTION_CANCEL clears
     * the flag and any other action leaves it as it was.
     */
    public void handleSlideObjectUsingStatus(Object obj, MotionEvent ev, boolean isVertical) {

        if (ev == null) {
            setSlideObjectUsingStatus(true);
            return;
        }

        if (!isVertical && ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP) {
            setSlideObjectUsingStatus(false);
        } else if (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP) {
            setSlideObjectUsingStatus(false);
        }

    }

    /**
     * Sets whether the current slide counts as vertical. CustomErase always sets false,
     * SlideObject copies isVertical, ImagePanObject decides by the event's action, and any other
     * object leaves the flag unchanged. The ImagePanObject branch reads ev, so ev must not be null
     * there.
     */
    public void handleVerticalSlideObjectStatus(Object obj, MotionEvent ev, boolean isVertical) {

        if (obj instanceof CustomErase) {
            setVerticalSlideObjectStatus(false);
        } else if (obj instanceof ImagePanObject) {

            // Masking drops the pointer-index bits, so multi-touch pointer events match their base
            // actions. ACTION_UP falls to default and sets true. With isVertical false, CANCEL,
            // MOVE and POINTER_UP leave the flag unchanged; for example, a horizontal pan's MOVE
            // keeps whatever DOWN set.
            switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    setVerticalSlideObjectStatus(true);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (isVertical) {
                        setVerticalSlideObjectStatus(false);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (isVertical) {
                        setVerticalSlideObjectStatus(true);
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    if (isVertical) {
                        setVerticalSlideObjectStatus(false);
                    }
                    break;
                default:
                    setVerticalSlideObjectStatus(true);
            }
        } else if (obj instanceof SlideObject) {
            setVerticalSlideObjectStatus(isVertical);
        }

    }

    /**
     * A null event marks the erase as in use. Otherwise DOWN, MOVE and POINTER_DOWN set the flag
     * and UP, CANCEL and POINTER_UP clear it, but only when isTouch is true. When isTouch is
     * false, or the action is any other, the flag is left unchanged.
     */
    public void handleEraseObjectUsingStatus(Object obj, MotionEvent ev, boolean isTouch) {

        if (ev == null) {
            setEraseObjectUsingStatus(true);
            return;
        }

        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (isTouch)
                    setEraseObjectUsingStatus(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                if (isTouch)
                    setEraseObjectUsingStatus(false);
                break;
            case MotionEvent.ACTION_UP:
                if (isTouch)
                    setEraseObjectUsingStatus(false);
                break;
            case MotionEvent.ACTION_MOVE:
                if (isTouch)
                    setEraseObjectUsingStatus(true);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (isTouch)
                    setEraseObjectUsingStatus(false);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (isTouch)
                    setEraseObjectUsingStatus(true);
                break;
            default:

                break;
        }

    }

    /**
     * Must run before getTypeface can return fonts; until then both slots are null.
     */
    public void initTypeface() {
        tf[0] = Typeface.createFromAsset(getAssets(), "fonts/FangZhengLanTingXiHei_GBK.TTF");
        tf[1] = Typeface.createFromAsset(getAssets(), "fonts/FangZhengLanTingQianHei_GBK.TTF");
    }

    /**
     * Only indexes 0 and 1 are valid; any other index returns null instead of throwing.
     */
    public Typeface getTypeface(int index) {
        if (index >= 0 && index <= 1) {
            return tf[index];
        } else {
            return null;
        }
    }

    /**
     * Reads the display metrics once and caches the result in the public width field.
     */
    public int getScreenWidth() {
        if (width <= 0) {
            width = getResources().getDisplayMetrics().widthPixels;
        }
        return width;
    }

    public int getScreenHeight() {
        if (height <= 0) {
            height = getResources().getDisplayMetrics().heightPixels;
        }
        return height;
    }

    public float getScreenDensity() {
        if (density <= 0) {
            density = getResources().getDisplayMetrics().density;
        }
        return density;
    }

    /**
     * Ends the process at once; activities are not finished one by one and no later lifecycle
     * callbacks run.
     */
    public void exitApplication() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Each call queues one more delayed run of the long-press runnable. cancelPageLongEvent
     * removes every pending copy, so a press released within 200 ms never broadcasts.
     */
    public void startPageLongEvent() {
        pageLongPressHandler.postDelayed(mLongPressed, 200);
    }

    public void cancelPageLongEvent() {
        pageLongPressHandler.removeCallbacks(mLongPressed);
    }

    public static void dataLogSdkGet(String... strs) {
    }

    public static boolean isForeground() {
        return isForeground;
    }

    public static void setForeground(boolean isForeground) {
        MixPlayerApplication.isForeground = isForeground;
    }

    /**
     * Image threads run two steps below normal priority, and cached files are named by an MD5 of
     * the image URI. The memory cache is 64 * 1024 * 1024 = 67108864 bytes, and the disc cache is
     * an UnlimitedDiscCache folder under the base path.
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPriority(Thread.NORM_PRIORITY - 2).discCacheFileNameGenerator(new Md5FileNameGenerator()).discCacheSize(200 * 1024 * 1024)
                .discCache(new UnlimitedDiscCache(new File(Common.getBasePath() + Common.IMAGE_CACHE_DIR), null, new Md5FileNameGenerator())).memoryCacheSize(64 * 1024 * 1024).build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Starts false and changes only through setForeground.
     */
    private static boolean isForeground = false;

    /**** 消息通知ID, 这里提供自增长方法, 每获取一次ID就会递增 */
    private static int mNotificationID = 3;

    /**
     * Returns the current value and then increments, so the first id is 3. When the counter
     * reaches Integer.MAX_VALUE it is reset to 0, so after MAX_VALUE - 1 is returned the next id
     * is 0 and MAX_VALUE itself is never returned.
     */
    public static int generateNotificationID() {

        int notifiID = mNotificationID;
        mNotificationID++;
        if (mNotificationID >= Integer.MAX_VALUE) {

            mNotificationID = 0;
        }
        return notifiID;
    }

    public IWXAPI getIWXAPI() {
        return null;
    }

    public LinkedHashMap<String, ArrayList<Integer>> magazineOfbrand;
    public List<NewestMagazineListEntity> mNewestMagazineListItems;
    public List<HottestMagazineListEntity> mHotMagazineListItems;
    public List<MagazineListEntity> mMagazineListItems;
    public LinkedHashMap<String, ArrayList<String>> brandMap;

    /**
     * A single record is reused for each opened article; it is created in onCreate, so the setters
     * below throw NullPointerException before that.
     */
    OpenMagazineInfo mOpenMagazineInfo;

    /**
     * The record is saved first and cleared after; doing it the other way round would save only
     * the blank reset values.
     */
    public void updateReadChapterDataBase() {
        DataEngineContext.getInstance(this).updateOpenMagazineInfos(mOpenMagazineInfo); //更新保存打开文章的信息
        clearMagazineOpenTime();
    }

    public void setCurrentChapterId(int chapterId) {
        mOpenMagazineInfo.setChapterId(chapterId);
    }

    public void setOpenItemId(int id) {
        mOpenMagazineInfo.setItemId(id);
    }

    public void setMagazineName(String name) {
        mOpenMagazineInfo.setMagazineName(name);
    }

    public void setMagazineOpenTime(long time) {
        mOpenMagazineInfo.setOpenTime(time);
    }

    /**
     * Resets the record to its empty markers: open time 0, item and chapter ids -1, and an empty
     * name.
     */
    public void clearMagazineOpenTime() {
        mOpenMagazineInfo.setOpenTime(0l);
        mOpenMagazineInfo.setItemId(-1);
        mOpenMagazineInfo.setChapterId(-1);
        mOpenMagazineInfo.setMagazineName("");
    }

    // 用户信息配置名
    public static final String PREFERENCES_NAME = "USERINFO";

    // 记录是否第一次登陆
    public static final String PREFERENCES_FIRST_LOGIN = "fristlogin";

}
