/*
 * Holds the app's shared constants: keys for passing the current book's details, integer message,
 * state and statistics action codes, content object type names, layout sizes and local storage
 * paths. Most fields are compile-time constants, which Java copies into every class that reads
 * them, so changing one means recompiling those readers. The rest are plain statics computed when
 * Constant is first loaded, from the SD card path, the internal data path, global settings and the
 * application's screen size. Their values therefore depend on when the class is first touched, and
 * the non-final ones, such as APK_TYPE, ROOT_PATH, ChannelId and the screen and scale fields, can
 * be reassigned at runtime.
 */
package com.nordavex.mixobserver;

import com.nordavex.mixobserver.util.Util;

public final class Constant {
	/**
	 * Each key in this block is its constant name in lowercase without the KEY_ prefix, e.g.
	 * KEY_CURRENT_PAGE is current_page; keep new keys unique, since two equal strings would
	 * address the same entry.
	 */
	public final static String KEY_CURRENT_BOOK_ITEMID = "current_book_itemid"; // 标示用的唯一标示
	public final static String KEY_CURRENT_BOOK_ID = "current_book_id"; // 要下载的杂志id号
	public final static String KEY_CURRENT_BOOK_MAGAZINEID = "current_book_magazineid"; // 杂志id号
	public final static String KEY_CURRENT_BOOK_NAME = "current_book_name";
	public final static String KEY_CURRENT_BOOK_VERSION = "current_book_version";
	public final static String KEY_CURRENT_BOOK_STYLE = "current_book_style"; 
	public final static String KEY_CURRENT_BOOK_TITLE = "current_book_title"; // 中文杂志名
	public final static String KEY_CURRENT_CATEGORY_NAME = "current_category_name";
	public final static String KEY_CURRENT_BOOK_WIDTH = "current_book_width";
	public final static String KEY_CURRENT_BOOK_HEIGHT = "current_book_height";
	public final static String KEY_CURRENT_BOOK_ORIENTATION = "current_book_orientation";

	public final static String KEY_CURRENT_BOOK_PATH = "current_book_path";
	public final static String KEY_CURRENT_SHARE_CONTENT = "current_share_content";

	public final static String KEY_CURRENT_PAGE = "current_page";
	public final static String KEY_CURRENT_CHAPTER = "current_chapter";
	public final static String KEY_CURRENT_DISTANCE = "current_distance";

	public final static String KEY_CURRENT_BOOK_FOLDER = ""; // 当前杂志所在的文件夹名
	
	public final static String APP_REFER = "91";
	public final static String APP_VERSION = "1.0.0";

	// 下面字段用于统计
	public static final String ProgramId = "6003";
	public static final String APP_ID = "YOUR_APP_ID"; // 标示是那个附加产品
	
	// 是否在MCI的SPSS测试环境上传数据统计信息
	public final static boolean COLLECT_SPSS = true;
	public final static boolean COLLECT_MCISPSS = false;
	public final static boolean COLLECT_NewSPSS = false;


	/**
	 * Not final, so any code can change it at runtime, and readers see whatever value was last
	 * assigned.
	 */
	public static String 	APK_TYPE = "BOOKSHELF";

	//服务器地址
	public final static String SERVER_PATH = "http://tcs1.magazine.example/";
	/**
	 * A second base address; MAGAZINE_LIST_URI below is built only from SERVER_PATH.
	 */
	public final static String SERVER_PATH_2= "http://tcs2.magazine.example/";

	//获取杂志列表
	public static final String MAGAZINE_LIST = "clientinterface.ashx?action=magazinelist&equipment=iphone";
	/**
	 * Built only from constants, so it is itself a compile-time constant and is inlined into its
	 * readers.
	 */
	public static final String MAGAZINE_LIST_URI = SERVER_PATH + MAGAZINE_LIST;

	public static final int PAGE_WIDTH = 144;
	public static final int PAGE_HEIGHT = 240;
	public static final int PAGE_OFFSET = 5;
	public static final int MAGAZINE_WIDTH = 340;
	public static final int MAGAZINE_HEIGHT = 560;
	public static final int MAGAZINE_WIDTH_OFFSET = 34;
	public static final int STATISTIC_BATCH_COUNT = 2;

	/**
	 * Integer math runs left to right: 200 * 3 = 600, then / 2 = 300, and 120 * 3 / 2 = 180,
	 * giving a 180 by 300 preview with the same 5:3 height-to-width ratio as 120 by 200.
	 */
	public static final int DETAILS_PREVIEW_HEIGHT = 200 * 3 / 2;
	public static final int DETAILS_PREVIEW_WIDTH = 120 * 3 / 2;
	public static final int FLIPPER_DISTANCE = 100;

	/**
	 * Every code in this block, the 104–115 block below and SHOW_NET_PROMPT_DIALOG is distinct, so
	 * a single switch on one int can handle all of them.
	 */
	public final static int ADD_OBJECTS = 1001; 
	public final static int HIDE_TOAST = 1000;
	public final static int SHOW_TOAST = 999;

	public static final int REFRESH_BOOKCOVERS = 105;
	public static final int OPEN_BOOK = 104; // 点击书橱上的杂志
	public static final int DOWNLOAD_BOOK = 106;
	public static final int DOWNLOAD_FINISH = 107;
	public static final int PAUSE_DOWNLOAD = 108;
	public static final int RESUME_DOWNLOAD = 109;
	public static final int JUMP_TO_LOCAL = 110;
	public static final int START_DOWNLOADING = 112;
	public static final int UNZIP_START = 113;
	public static final int UNZIP_FINISH = 114;

	public final static int ALL_RESOURCE_PAUSE = 115;

	public final static int COULD_DOWNLOAD_BOOK_NUM_BEFORE_LOGIN = 8;

	public final static int NETWORK_STATUS_NONE = 0; // 未开启任何网络
	public final static int NETWORK_STATUS_WIFI = 1; // wifi网络
	public final static int NETWORK_STATUS_GPRS = 2; // gprs网络

	public static final int SHOW_NET_PROMPT_DIALOG = 201; // 显示提示对话框

	/**
	 * Complete is 0 and downloading is 1, while every other state is negative, so a test of state
	 * < 0 picks out both pause kinds and the never-downloaded case.
	 */
	public final static int STATE_COMPLETE = 0; // 状态完成
	public final static int STATE_DOWNLOADING = 1; // 状态：下载
	public final static int STATE_PAUSE_INITIATIVE = -1; // 状态：主动暂停
	public final static int STATE_PAUSE_PASSIVE = -2; // 状态：被动暂停
	public final static int STATE_NOT_DOWNLOAD = -99; // 状态：没下载

	public static final String KEY_URL_ROOT = "url_root";

	/**
	 * Not initialised here, so it stays null until other code assigns it.
	 */
	public static String ROOT_PATH;

	public static final int SCALE_PAGE = 1;

	public static final int SCALE_CHAPTER = 0;

	/**
	 * Type names keep their exact case, so String.equals against slideShow or imagePan does not
	 * match an all-lowercase spelling.
	 */
	public final static String OBJECT_VIDEO = "video";
	public final static String OBJECT_BUTTON = "button";
	public final static String OBJECT_AUDIO = "audio";
	public final static String OBJECT_ANIMATOR = "animator";
	public final static String OBJECT_MAP = "map";

	public final static String OBJECT_PICTURE = "picture";
	public final static String OBJECT_SLIDESHOW = "slideShow";
	public final static String OBJECT_IMAGEPAN = "imagePan";
	public final static String OBJECT_PANORAMA = "panorama";
	public final static String OBJECT_WEBBROWSER = "webBrowser";
	public final static String TURNING_FORBIDDEN = "forbidden";

	/**
	 * Opposite directions on the same axis are negatives of each other, horizontal ones have
	 * magnitude 1 and vertical ones 2, so Math.abs gives the axis and the sign gives the way; e.g.
	 * BOTTOM_TO_TOP is -2 and its opposite TOP_TO_BOTTOM is 2.
	 */
	public final static int LEFT_TO_RIGHT = -1;
	public final static int RIGHT_TO_LEFT = 1;
	public final static int BOTTOM_TO_TOP = -2;
	public final static int TOP_TO_BOTTOM = 2;

	/**
	 * Numbers repeat across groups: ACTIONTYPE_OPEN_APP, ACTIONTYPE_VIEW and ACTIONTYPE_DOWNLOAD
	 * are all 1, so a bare value cannot tell them apart, and one switch cannot list two equal
	 * constants as separate cases.
	 */
	public final static int ACTIONTYPE_OPEN_APP = 1;
	public final static int ACTIONTYPE_CLOSE_APP = 3;

	public final static int ACTIONTYPE_VIEW = 1;
	public final static int ACTIONTYPE_DOWNLOAD = 1;

	public final static int ACTIONTYPE_OPEN_2LEVEL_MAGAZINE = 2;

	public final static int ACTIONTYPE_BACK = 3;
	public final static int ACTIONTYPE_DONE = 3;

	public final static int ACTIONTYPE_PAUSE = 4;
	public final static int ACTIONTYPE_VIEWAD = 4;

	public final static int ACTIONTYPE_CLICKAD = 5;
	public final static int ACTIONTYPE_DELETE = 5;

	public final static int ACTIONTYPE_LOGIN_OK = 6;
	public final static int ACTIONTYPE_FEEDBACK = 6;

	public final static int ACTIONTYPE_WEIBO_AUTH = 7;// 微博微认证
	public final static int ACTIONTYPE_WEIBO_DESTROY = 8;// 微博撤销认证
	public final static int ACTIONTYPE_WEIBO_SEND = 9;// 微博发送分享内容


	public final static int ACTIONTYPE_REGISTER_OPEN = 10;// 打开登录注册界面
	public final static int ACTIONTYPE_REGISTER = 11;// 注册
	public final static int ACTIONTYPE_REGISTER_OK = 12;// 注册成功

	public final static int ACTIONTYPE_OPEN_CATEGORY_MAGAZINE = 13;// 打开杂志分类
	public final static int ACTIONTYPE_OPEN_SINGLE_MAGAZINE = 14;// 打开杂志


	public final static int ACTIONTYPE_NONE = 0;// 不是任何具体情况的事件

	/**
	 * Statistics table names; each value equals its constant name after the MCI_ACTIONTYPE_
	 * prefix.
	 */
	public static final String MCI_ACTIONTYPE_AllTable = "AllTable";
	public static final String MCI_ACTIONTYPE_LoginUserTable = "LoginUserTable";
	public static final String MCI_ACTIONTYPE_PageReadUserTable = "PageReadUserTable";
	public static final String MCI_ACTIONTYPE_ContentDownloadUserTable = "ContentDownloadUserTable";
	public static final String MCI_ACTIONTYPE_ContentReadUserTable = "ContentReadUserTable";
	public static final String MCI_ACTIONTYPE_ContentPreviewUserTable = "ContentPreviewUserTable";
	public static final String MCI_ACTIONTYPE_ElementReadUserTable = "ElementReadUserTable";
	public static final String MCI_ACTIONTYPE_FirstLoginUserTable = "FirstLoginUserTable";
	public static final String MCI_ACTIONTYPE_SoftwareUpdateUserTable = "SoftwareUpdateUserTable";
	public static final String MCI_ACTIONTYPE_UserDefinedEventUserTable = "UserDefinedEventUserTable";
	/**
	 * Computed once at class load and joined with no separator, so any slash between the SD card
	 * path and mBaseFilePath must come from mBaseFilePath.
	 */
	public static String BASE_PATH = Util.getSDCardPath() + GlobalSettingParameter.mBaseFilePath;

	public static final String RESOURCE_IMAGE = "image";
	public static final String RESOURCE_TEXT = "text";

	/**
	 * Folder name shared by both local resource roots below.
	 */
	public static final String APPLICATION_DIR = "iMagazine";
	/***************************LBS模块***************************/	
	public static final String LBS_BASE_PATH = GlobalSettingParameter.HOST_NAME + "ClientInterface.ashx?action=lbs&categoryid=";

	public static String ChannelId = "1";

	public static String APP_PACKAGE_NAME = "com.nordavex.mixobserver";
	// 基准分辨率
	public static float ORIGINAL_SCREEN_W = MixPlayerApplication
			.getInstance().getScreenWidth();
	/**
	 * Both the original and the current screen sizes are read from the application instance when
	 * Constant first loads, so they start out equal and hold the size reported at that moment;
	 * nothing in this class refreshes them.
	 */
	public static float ORIGINAL_SCREEN_H = MixPlayerApplication
			.getInstance().getScreenHeight();
	// 获取屏幕宽高
	public static int SCREEN_W = MixPlayerApplication.getInstance()
			.getScreenWidth();
	public static int SCREEN_H = MixPlayerApplication.getInstance()
			.getScreenHeight();

	/**
	 * Copies the int values at load time, so later assignments to SCREEN_W or SCREEN_H do not
	 * carry over to these.
	 */
	public static int CONTENT_W = SCREEN_W;
	public static int CONTENT_H = SCREEN_H;

	/**
	 * Starts at 1, meaning no scaling, until other code assigns a rate.
	 */
	public static float SCREEN_X_SCALE_RATE = 1f;
	public static float SCREEN_Y_SCALE_RATE = 1f;

	public static int CONTENT_COVER_W = 140;
	public static int CONTENT_COVER_H = 200;

	/**
	 * Each root ends with a slash so file names can be appended directly; e.g. an SD path of
	 * /mnt/sdcard gives /mnt/sdcard/iMagazine/ and a list file of
	 * /mnt/sdcard/iMagazine/magazine_list.
	 */
	public static final String LOCAL_SDCARD_RESOURCE_ROOT_DIR = Util
			.getSDCardPath() + "/" + APPLICATION_DIR + "/";

	/**
	 * The same layout as the SD root, built on the internal data path instead.
	 */
	public static final String LOCAL_INNER_RESOURCE_ROOT_DIR = Util
			.getInnerDataPath() + "/" + APPLICATION_DIR + "/";

	public static final String LOCAL_MAGAZINE_LIST_FILE_NAME = "magazine_list";
	public static final String LOCAL_RESOURCE_FILE_NAME = "mix.xml";
	public static final String LOCAL_BOOK_DIRECTORY_NAME = "MixReader";


	/**
	 * Both list paths use the same file name, so the SD and internal copies differ only by their
	 * root folder.
	 */
	public final static String LOCAL_SDCARD_MAGAZINE_LIST_FILE_PATH = LOCAL_SDCARD_RESOURCE_ROOT_DIR
			+ LOCAL_MAGAZINE_LIST_FILE_NAME;
	public final static String LOCAL_INNER_MAGAZINE_LIST_FILE_PATH = LOCAL_INNER_RESOURCE_ROOT_DIR
			+ LOCAL_MAGAZINE_LIST_FILE_NAME;

}
