/*
 * Runs the main screen, which has a sliding left menu, a content frame holding either the magazine
 * or the news fragment, and an offline download that saves article images into the image loader's
 * disc cache. downloadStart asks the data engine for the offline article list. The reply reaches
 * onMessage, which gathers every image URL into mDownloadImgUrls and starts one DownloadFileAsync
 * for each URL not yet cached. Each finished task removes its URL and moves the progress bar on.
 * The download ends in downloadFinish once the map is empty, or in downloadCancel on a cancel tap,
 * an engine error or a lost network.
 */
package com.nortetec.worldscreen.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nordavex.mixobserver.MixPlayerApplication;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nortetec.worldscreen.phone.common.Common;
import com.nortetec.worldscreen.phone.common.Configs;
import com.nortetec.worldscreen.phone.engine.DataEngineContext;
import com.nortetec.worldscreen.phone.engine.ErrorCode;
import com.nortetec.worldscreen.phone.engine.EventLog;
import com.nortetec.worldscreen.phone.engine.database.ArticleDbWarpper;
import com.nortetec.worldscreen.phone.engine.database.ArticlePicturesDbWarpper;
import com.nortetec.worldscreen.phone.util.CommonUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MainActivity extends BaseSlidingActivity implements View.OnClickListener,DataEngineContext.OnMessageListener {
	
	/**
	 * Shared data engine. This activity registers as its message listener in onResume, and replies
	 * arrive in onMessage.
	 */
	private DataEngineContext mDataEngineContext; 
	/**按下两次返回退出*/
	private boolean mIsBackExit=false;
	
	private Context mContext;
	
	/**
	 * EXIT arrives 3000 ms after the first back press and clears the flag, so a second press
	 * counts only inside that window.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHECK_VERSION:
				isFinishing();
				break;
			case EXIT:
				mIsBackExit = false;
				break;
			default:
				break;
			}
		}
	};

	private final int CHECK_VERSION = 100;
	private final int EXIT = 101;
	
	/**首页左侧按钮*/
	private Button mBtnMenu;
	/**首页中间(左右)按钮*/
	private Button mBtnNews,mBtnMagazine;

	private Button mBtnSearch;
	private MagazineFragment mMagazineFragment;
	private NewsFragment mNewsFragment;
	
	private LinearLayout main_ll;
	
	
	private RelativeLayout mDownloadRL;
	private Button mBtnCancel;
	private ProgressBar mProgressBar;
	/**
	 * Keys are image URLs still to download. Each value is the map size when the key went in, so a
	 * repeated URL overwrites its own entry and is fetched once. The map becoming empty is what
	 * ends a download.
	 */
	private ConcurrentHashMap<String, Integer> mDownloadImgUrls=new ConcurrentHashMap<String, Integer>();
	/**
	 * Image tasks started for each URL, kept so downloadPicsCancel can cancel every one of them.
	 */
	private ConcurrentHashMap<String, DownloadFileAsync> mDownloadImgTasks=new ConcurrentHashMap<String, DownloadFileAsync>();
	/**
	 * True from downloadStart until downloadFinish or downloadCancel; the network receiver reads
	 * it to decide whether to cancel.
	 */
	private boolean mIsDownloadStatus=false;
	private boolean mIsResumed=false;
	/**
	 * Overlay whose touch listener consumes every event.
	 */
	private RelativeLayout mDownloadNullAreaRL;
	/**
	 * Id of the pending offline list request, or 0 when none is pending.
	 */
	private int mRequestOutlineDownloadId;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mOptions;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        mContext=this;
        mDataEngineContext=DataEngineContext.getInstance(this);
        IntentFilter netStateChangeIntentFilter = new IntentFilter();
		// App-defined network change broadcast; the receiver is removed in onDestroy.
		netStateChangeIntentFilter.addAction("com.nortetec.worldscreen.phone.ACTION_NETWORK_STATE_CHANGE");
		registerReceiver(mNetStateChangeReceiver, netStateChangeIntentFilter);

		setContentView(R.layout.activity_main);

        // customize the SlidingMenu
		
		/**默认不显示right menu*/
        getSlidingMenu().setMode(SlidingMenu.LEFT);

        // The menu can be dragged open from anywhere. The menu fragment switches this off for a
        // download, and downloadCancel and downloadFinish switch it back on.
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        
        init();
        
		mMagazineFragment=new MagazineFragment();

		mNewsFragment=new NewsFragment();
		
		// The news fragment is shown first; switchContent uses only its second argument.
		switchContent(mMagazineFragment, mNewsFragment);
		Intent intent=getIntent();
		// The launch intent is forwarded with its extras kept. Type 1 opens an article, 5 a
		// picture set and 4 a special, and a special reads the id under "article_id" rather than
		// "data_articleId".
		if(intent!= null&&intent.getIntExtra("ArticleId", 0)>0) {
			if(intent.getIntExtra("Type", 0)==1) {
				intent.setClass(this, ArticleActivity.class);
				intent.putExtra("data_articleId", intent.getIntExtra("ArticleId", 0));
				startActivity(intent);
			}else if(intent.getIntExtra("Type", 0)==5) {
				intent.setClass(this, PictureSetActivity.class);
				intent.putExtra("data_articleId", intent.getIntExtra("ArticleId", 0));
				startActivity(intent);
			}else if(intent.getIntExtra("Type", 0)==4) {
				intent.setClass(this, SpecialActivity.class);
				intent.putExtra("article_id", intent.getIntExtra("ArticleId", 0));
				startActivity(intent);
			}
		}
    }
    
    @Override
	public void onResume() {
		super.onResume();
		if(mDataEngineContext!=null){
			// Registration repeats on every resume and is undone only in onDestroy.
			mDataEngineContext.registerReceiver(this,this);
		}
		mIsResumed=true;
	}  
	
	@Override
	public void onPause() {
		super.onPause();
		mIsResumed=false;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// 应用已不在前台时清除前台标记
		if (MixPlayerApplication.isForeground() && !CommonUtils.isRunningForeground(this))
			MixPlayerApplication.setForeground(false);
	}
	
	 @Override
	protected void onDestroy() {
		super.onDestroy();
		
		// unregister network state change receiver
	   	unregisterReceiver(mNetStateChangeReceiver);
	   	if(mDataEngineContext!=null)
		mDataEngineContext.unregisterReceiver(this);
	}

	protected BroadcastReceiver mNetStateChangeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only state 0 has an effect. When the app is in the foreground with a download
			// running, the download is cancelled and a toast asks the user to check the network.
			int state = (Integer) (intent.getExtras().get("network_state"));
			if ("com.nortetec.worldscreen.phone.ACTION_NETWORK_STATE_CHANGE".equals(intent.getAction())) {
				if (state == 1) {
					if (!Configs.getNetworkTipsStatusWiFi(mContext)) {

					}

				} else if (state == 2) {
					if (!Configs.getNetworkTipsStatus3G(mContext)) {

					}
				} else if (state == 0) {

					if (CommonUtils.isRunningForeground(mContext) && mIsDownloadStatus) {
						downloadCancel();
						Toast.makeText(mContext, getString(R.string.check_network),
								Toast.LENGTH_SHORT).show();
						return;
					}
				}
			}
		}
	};

	private void init() {
        mBtnMenu = (Button) findViewById(R.id.btn_menu);
		mBtnNews = (Button) findViewById(R.id.btn_main_news);
		main_ll = (LinearLayout) findViewById(R.id.main_ll);
		mBtnMagazine = (Button) findViewById(R.id.btn_main_magazine);
		mBtnSearch = (Button) findViewById(R.id.btn_search);
		mDownloadRL=(RelativeLayout) findViewById(R.id.rl_downloading);
		mBtnCancel=(Button) findViewById(R.id.btn_cancel);
		mProgressBar=(ProgressBar) findViewById(R.id.progress);
		mDownloadNullAreaRL=(RelativeLayout) findViewById(R.id.rl_null_area);
		mBtnMenu.setOnClickListener(this);
		mBtnNews.setOnClickListener(this);
		mBtnMagazine.setOnClickListener(this);
		mBtnSearch.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
		// Returning true swallows every touch on this area, so views under it get none.
		mDownloadNullAreaRL.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}
	
	private void showSlidingMenu() {
		getSlidingMenu().showMenu();

		SlidingMenu sm = getSlidingMenu();
		// The shadow is set only while the menu is in LEFT mode, and the close listener removes
		// itself after the first close.
		if(sm.getMode() == SlidingMenu.LEFT) {
			sm.setShadowDrawable(R.drawable.shadow_left);
		}
		getSlidingMenu().setOnClosedListener(new SlidingMenu.OnClosedListener() {
			@Override
			public void onClosed() {
				getSlidingMenu().setOnClosedListener(null);
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.btn_menu:
			
			showSlidingMenu();
			
			break;
		case R.id.btn_main_news:
			
			main_ll.setBackgroundResource(R.drawable.bg_main_news);
			
			switchContent(mMagazineFragment, mNewsFragment);
			
			break;
		case R.id.btn_main_magazine:
			
			main_ll.setBackgroundResource(R.drawable.bg_main_magazine);
			switchContent(mNewsFragment, mMagazineFragment);
			
			break;
		case R.id.btn_search:
			Intent intent=new Intent(this, SearchActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_cancel:
			downloadCancel();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		
		if(!mIsBackExit){
			mIsBackExit=true;
			
			Toast.makeText(this, getString(R.string.exit_app), Toast.LENGTH_SHORT).show();
			// The first press only arms the exit and shows a toast. A second press within 3000 ms
			// exits.
			mHandler.sendEmptyMessageDelayed(EXIT, 3000);
		}else {
			Common.isShowAppVersionDialog = false;
			// Usage time is recorded in whole seconds. For example, a start 125,400 ms ago saves
			// "125".
			EventLog.getInstance().saveEvent("OnlineTime", 
					String.valueOf((System.currentTimeMillis() - MixPlayerApplication.getInstance().mAppStartTime) / 1000));//记录本次启动使用时间
			
			super.onBackPressed();
		}
	}
	
	
	public void switchContent(Fragment from, Fragment to) {
		FragmentManager fragMan = getSupportFragmentManager();
		// Each call replaces whatever the frame holds with "to", reusing the same fragment
		// instances each time.
		fragMan.beginTransaction().replace(R.id.content_frame, to).commit();
    }

	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {
		
		// Reply to requestOfflineArticleList. Clearing the id stops a later downloadCancel from
		// cancelling a request that has already finished. Any result other than arg1 == SUCCESS with
		// data ends the download.
		case 10:
			
			if (msg.getData().getInt("id") != mRequestOutlineDownloadId)
				break;
			mRequestOutlineDownloadId=0;
			if(msg.arg1==ErrorCode.SUCCESS&&msg.obj!=null){
				List<ArticleDbWarpper> articleDbWarppers=((List<ArticleDbWarpper>) msg.obj);
				if(articleDbWarppers!=null)
				for(ArticleDbWarpper articleDbWarpper:articleDbWarppers){
					if(articleDbWarpper==null)
						continue;
					if (articleDbWarpper != null) {
						if (articleDbWarpper.Ico != null) {
							// For example, the first URL added gets 0 and the next one 1. A URL
							// already present keeps its slot and only gets a new value.
							mDownloadImgUrls.put(articleDbWarpper.Ico, mDownloadImgUrls.size());
						}
						if ((articleDbWarpper.ArticlePreviewPictures != null)&& articleDbWarpper.ArticlePreviewPictures.size()>0) {
							
							for (ArticlePicturesDbWarpper articlePicturesDbWarpper : articleDbWarpper.ArticlePreviewPictures) {
								 mDownloadImgUrls.put(articlePicturesDbWarpper.PicPath,mDownloadImgUrls.size());
							}
						}
						if ((articleDbWarpper.ArticlePictures != null) && articleDbWarpper.ArticlePictures.size()>0) {
							
							for (ArticlePicturesDbWarpper articlePicturesDbWarpper : articleDbWarpper.ArticlePictures) {
								 mDownloadImgUrls.put(articlePicturesDbWarpper.PicPath,mDownloadImgUrls.size());
							}
						}
						if ((articleDbWarpper.ContentPics != null)&& articleDbWarpper.ContentPics.size()>0) {
							
							for (String picUrl : articleDbWarpper.ContentPics) {
								 mDownloadImgUrls.put(picUrl,mDownloadImgUrls.size());
							}
						}

					}
				}
				// With nothing to fetch no image task would ever finish the download, so it
				// finishes here.
				if(mDownloadImgUrls.size()==0){
					downloadFinish();
				}else{
					downloadPicsStart();
				}
				
			}else{
				downloadCancel();
			}
			
			
			break;

		default:
			break;
		}
	}
	/**
	 *：获取离线文章 
	 *@Title: requestOfflineArticleList
	 *@return void
	 */
	public void requestOfflineArticleList(){
		// The returned id is kept so onMessage can match the reply and downloadCancel can cancel
		// the request.
		mRequestOutlineDownloadId=mDataEngineContext.requestOfflineArticlesList(10,0L);
	}

	public void downloadStart(){
		mIsDownloadStatus=true;
		// The download bar becomes visible before the list request goes out, so its cancel button
		// works while the list loads.
		mDownloadRL.setVisibility(View.VISIBLE);
		requestOfflineArticleList();
	}

	/**
	 * Unlike downloadFinish, this also cancels the engine request and every running image task
	 * before resetting the same state.
	 */
	public void downloadCancel(){
		mIsDownloadStatus=false;
		// Skips the cancel when no request is pending. The id is forgotten, so a reply already on
		// its way is dropped by onMessage.
		if(mRequestOutlineDownloadId != 0)
			mDataEngineContext.cancelRequest(mRequestOutlineDownloadId);
		mRequestOutlineDownloadId=0;
		
		downloadPicsCancel();
		mDownloadImgUrls.clear();
		mDownloadImgTasks.clear();
		mProgressBar.setProgress(0);
		mDownloadRL.setVisibility(View.GONE);
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		
	}
	public void downloadFinish(){
		mIsDownloadStatus=false;
		mDownloadImgUrls.clear();
		mDownloadImgTasks.clear();
		mProgressBar.setProgress(0);
		mDownloadRL.setVisibility(View.GONE);
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		
	}

	public void downloadPicsStart(){
		mImageLoader = ImageLoader.getInstance();
		mOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).resetViewBeforeLoading(true).build();
		// The maximum is the URL count, and each cached or finished URL adds one. For example,
		// with 12 URLs of which 5 are already cached, the bar reaches 5 of 12 before any download
		// ends.
		mProgressBar.setMax(mDownloadImgUrls.size());
		Iterator<Map.Entry<String, Integer>> iterators = mDownloadImgUrls.entrySet()
				.iterator();
		while (iterators.hasNext()) {
			String picUrl = iterators.next().getKey();
			// A ConcurrentHashMap iterator tolerates removal during the loop. When every URL is
			// already cached, the last removal calls downloadFinish.
			if(!mImageLoader.getDiscCache().get(picUrl).exists()){
				// Writing to the loader's own disc cache file lets later displayImage calls find
				// the image without another fetch.
				DownloadFileAsync downloadFileAsync=new DownloadFileAsync(picUrl, mImageLoader.getDiscCache().get(picUrl).getPath());
				downloadFileAsync.execute();
				mDownloadImgTasks.put(picUrl, downloadFileAsync);
			}else{
				mDownloadImgUrls.remove(picUrl);
				if(mDownloadImgUrls.size()==0){
					downloadFinish();
				}
				mProgressBar.setProgress(mProgressBar.getProgress()+1);
				
			}
		}
	}

	public void downloadPicsCancel(){
		Iterator<Map.Entry<String, DownloadFileAsync>> iterators = mDownloadImgTasks.entrySet()
				.iterator();
		while (iterators.hasNext()) {
			DownloadFileAsync downloadFileAsync= iterators.next().getValue();
			downloadFileAsync.cancel(true);
		}
	}
	
	/**
	 * Downloads one image URL straight into a given file on a background thread.
	 */
	class DownloadFileAsync extends AsyncTask<String, String, String> {
		
		private String mImageURL;
		private String mFile;

		public DownloadFileAsync(String imageUrl,String file) {
			mImageURL=imageUrl;
			mFile=file;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... aurl) {
			DefaultHttpClient httpclient = new DefaultHttpClient();
			File outFile = null;
			InputStream input = null;
			FileOutputStream output = null;
			try {
		
				
		        final HttpGet req = new HttpGet(mImageURL);  
		        
		        final HttpResponse response = httpclient.execute(req);  
		        //读取HTTP执行结果

                StatusLine statusLine = response.getStatusLine();

                int retCode = statusLine.getStatusCode();
                // Any status other than 200 is turned into an exception, so the catch below
                // removes the file.
                if ( retCode != HttpStatus.SC_OK )
                {
                    throw new Exception("读取数据出错, statusCode: " + retCode);
                }
		        final HttpEntity httpEntity = response.getEntity();     
		        if (httpEntity == null) {
					throw new Exception("读取数据出错, httpEntity == null");
				}

				outFile=new File(mFile);
				outFile.createNewFile();

				input = httpEntity.getContent();
				// Copies in 30 KB chunks until read returns -1.
				final  int BUFFER =     1024*30;
				byte[] buf = new byte[BUFFER];
				int size = 0;
				output = new FileOutputStream(outFile);
				while (true) {
					
					size = input.read(buf);
					if (size == -1) {
						break;
					}
					
					output.write(buf, 0, size);
				}
				output.close();
				input.close();
		 
			} catch (Exception e) {
				e.printStackTrace();
				// A file cut short must not stay in the disc cache, where it would count as cached.
				if (outFile != null) {
					outFile.delete();
				}
			} finally {
				try {
					if (output != null) {
						output.close();
					}
					if (input != null) {
						input.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A new client is made for each task and its connections are shut down whichever
				// way the task ends.
				httpclient.getConnectionManager().shutdown();
			}
		
			return null;

		}
		@Override
		protected void onPostExecute(String unused) {
			// This runs after a success or a failure alike, so a failed image still counts toward
			// progress and toward the end. A task cancelled with cancel(true) goes to onCancelled
			// instead, as AsyncTask does.
			mProgressBar.setProgress(mProgressBar.getProgress()+1);
			mDownloadImgUrls.remove(mImageURL);
			if(mDownloadImgUrls.size()==0){
				downloadFinish();
			}
		}

	}
	
}
