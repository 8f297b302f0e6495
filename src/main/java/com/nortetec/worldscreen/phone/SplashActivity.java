/*
 * Launch screen that starts the network-state service, shows a splash image from the engine's
 * stored splash record, asks for fresh configs and a splash picture, and then opens the guide or
 * the main screen. The Runnable posted at the end of initData sends a message delayed 5000 ms, and
 * the handler decides where to go when that message arrives. The skip button and a left fling
 * remove that pending message and send one at once, so the handler navigates once. onDestroy
 * removes all pending messages. An intent carrying an "ArticleId" above 0 skips all of this and is
 * forwarded to MainActivity.
 */
package com.nortetec.worldscreen.phone;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.nortetec.worldscreen.phone.common.Configs;
import com.nortetec.worldscreen.phone.engine.database.SplashPicDbWarpper;
import com.nortetec.worldscreen.phone.engine.downloadservice.ListenNetStateService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 启动页
 */
public class SplashActivity extends BaseActivity {

	private static final String TAG = "SplashActivity";
	private ImageView mAdImageView;
	private Button mSkip;

	/**
	 * Id of the pending splash picture request; a non-zero id is cancelled before a new request is
	 * made.
	 */
	private int mRequestSplashPicId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//启动监听网络变化service
		startService(new Intent(this, ListenNetStateService.class));
	}

	@Override
	public void initView() {
		View content = LayoutInflater.from(this).inflate(R.layout.activity_splash, null);
		mAdImageView = (ImageView) content.findViewById(R.id.adimg);
		mSkip = (Button) content.findViewById(R.id.skip);
		mSkip.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Removing the delayed message first keeps the handler from opening the next
				// screen twice.
				handler.removeCallbacksAndMessages(null);
				handler.sendEmptyMessage(0);
			}
		});
		setContent(content);
		hideHeaderView();

		content.setOnTouchListener(new SwipeListener());
	}

	@Override
	public void initData() {
		
		Intent intent = getIntent();
		// Missing intent or extra gives 0, which takes the normal splash path.
		int articleId = intent != null ? intent.getIntExtra("ArticleId", 0) : 0;

		// 带文章id启动时直接进入主页
		if (articleId > 0) {
			// The same intent is reused, so the article id and other extras reach MainActivity.
			intent.setClass(this, MainActivity.class);
			startActivity(intent);
			finish();
			return;
		}

		// 需要时获取configs
		if (mDataEngineContext != null
				&& (Configs.getDeviceType(getApplicationContext()) == 0 || Configs
						.needRequestDynamicConfig(getApplicationContext()))) {
			Configs.saveLastRequestConfigTime(getApplicationContext());
			mDataEngineContext.requestConfigs();
		}
		// 设置设备类型为2
		Configs.setDeviceType(getApplicationContext(), 2);

		// 准备图片资源
		requestSplashPic();
		SplashPicDbWarpper splashPicDbWarpper = mDataEngineContext.getSplashPic();
		String url = "";
		if(splashPicDbWarpper != null){
		try {
			JSONObject root = new JSONObject(splashPicDbWarpper.JsonString);
			// Expects {"result":{"Path":...}}; on a JSON error url stays empty and displayImage is
			// still called with it.
			url = (String) ((JSONObject) root.get("result")).get("Path");
		} catch (JSONException e) {
			Log.e(TAG, "initData exception:" + e);
		}
			mImageLoader.displayImage(url, mAdImageView, mOptions);
		}

		// 延时进入主页
		handler.post(runnable);
	}

	@Override
	protected void onDestroy() {
		// A splash left early (Back) must not open the next screen when its timer fires.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	public void requestSplashPic() {
		if (mRequestSplashPicId != 0) {
		 mDataEngineContext.cancelRequest(mRequestSplashPicId);
		}
		 mRequestSplashPicId = mDataEngineContext.requestSplashPic();
	}

	private class SwipeListener implements View.OnTouchListener,
			GestureDetector.OnGestureListener {
		private static final int FLING_LEFT = 0;
		private static final int FLING_RIGHT = 1;
		private static final int FLING_UP = 2;
		private static final int FLING_DOWN = 3;

		/**
		 * Receives every touch on the content view through onTouch.
		 */
		private GestureDetector mGesture = new GestureDetector(SplashActivity.this,
				this);

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return mGesture.onTouchEvent(event);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true on the down event keeps the detector receiving the rest of the
			// gesture, which onFling needs.
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			switch (getFlingDirection(e1, e2)) {
			case FLING_LEFT:
				// 左滑直接进入主页
				handler.removeCallbacksAndMessages(null);
				handler.sendMessage(new Message());
				break;
			case FLING_RIGHT:
				break;
			case FLING_DOWN:
				break;
			case FLING_UP:
				break;
			default:
				break;

			}
			// Only a left fling acts; all other directions do nothing.
			return false;
		}

		private int getFlingDirection(MotionEvent e1, MotionEvent e2) {
			int direction = -1;
			float x = e2.getX() - e1.getX();
			float y = e2.getY() - e1.getY();
			// The larger axis wins, e.g. x = -200, y = 50 gives FLING_LEFT; equal distances count
			// as vertical.
			if (Math.abs(x) > Math.abs(y)) {
				//水平滑动
				direction = x > 0 ? FLING_RIGHT : FLING_LEFT;
			} else {
				//上下滑动
				direction = y > 0 ? FLING_DOWN : FLING_UP;
			}
			return direction;
		}

	}

	/**
	 * 进入引导页或主页
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Intent intent = new Intent();
			// Configs.needGuide picks the guide screen; otherwise the main screen opens.
			if (Configs.needGuide(SplashActivity.this)) {
				intent.setClass(SplashActivity.this, Guide.class);
			} else {
				intent.setClass(SplashActivity.this, MainActivity.class);
			}
			startActivity(intent);
			finish();
		}
		
	};
	
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			Message msg = new Message();
			// The message is empty; handleMessage ignores its content and only navigates.
			handler.sendMessageDelayed(msg, 5000);
		}
	};
}
