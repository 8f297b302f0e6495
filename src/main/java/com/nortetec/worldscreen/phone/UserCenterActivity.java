/*
 * Personal center page showing the user's avatar and nickname, with placeholders when the engine
 * has no user info. bindUserInfo runs in initData and again in every onResume, so changes made on
 * screens opened from here show on return. Rows open the detail, my-comments and my-favorites
 * screens; logout deletes the stored user info and finishes with RESULT_OK. When the avatar fails
 * to load, a file named by the MD5 generator from the image URI is deleted. onMessage does
 * nothing.
 */
package com.nortetec.worldscreen.phone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortetec.worldscreen.phone.engine.DataEngineContext;
import com.nortetec.worldscreen.phone.engine.database.UserInfoDbWarpper;
import com.nortetec.worldscreen.phone.util.CommonUtils;
import com.nortetec.worldscreen.phone.util.FileUtils;
import com.nortetec.worldscreen.phone.widget.CircleImageView;
import com.nortetec.worldscreen.phone.widget.HeaderButton;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * 个人中心页面
 * 
 */
public class UserCenterActivity extends BaseActivity implements View.OnClickListener,
		DataEngineContext.OnMessageListener {

	private HeaderButton leftButton;

	private LinearLayout mAvatarBg;
	private LinearLayout mAvatarLl;
	private CircleImageView mAvatarIv;
	private TextView mName;
	private RelativeLayout mMyFavoriteRl;// 我的收藏
	private RelativeLayout mMyCommentRl;// 我的评论
	private Button mBtnLoginOut;
	protected ImageLoader mImageLoader;
	protected DisplayImageOptions mOptions;

	@Override
	public void initView() {

		// Created here because bindUserInfo, called from initData and onResume, uses the loader
		// and options.
		mImageLoader = ImageLoader.getInstance();
		mOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).resetViewBeforeLoading(true).build();

		setHeaderBackgroundResource(R.drawable.header_gray_bg);
		setHeaderCenterViewText(getString(R.string.user_center_title));
		leftButton = new HeaderButton(this, R.drawable.header_back_blue_selector);
		setHeaderLeftView(leftButton);

		LinearLayout content = (LinearLayout) LinearLayout.inflate(UserCenterActivity.this,
				R.layout.activity_user_center, null);
		mAvatarBg = (LinearLayout) content.findViewById(R.id.user_center_avatar_bg);
		mAvatarLl = (LinearLayout) content.findViewById(R.id.user_center_avatar_ll);
		mAvatarIv = (CircleImageView) content.findViewById(R.id.user_center_avatar_iv);
		mName = (TextView) content.findViewById(R.id.user_name);
		mMyCommentRl = (RelativeLayout) content.findViewById(R.id.user_center_my_comment_rl);
		mMyFavoriteRl = (RelativeLayout) content.findViewById(R.id.user_center_my_favorite_rl);
		mBtnLoginOut = (Button) content.findViewById(R.id.user_cent_lllogin_out);
		//设置监听器
		mAvatarLl.setOnClickListener(this);
		mMyCommentRl.setOnClickListener(this);
		mMyFavoriteRl.setOnClickListener(this);
		mBtnLoginOut.setOnClickListener(this);
		setContent(content);
	}

	@Override
	public void initData() {
		//绑定userinfo
		bindUserInfo();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//绑定userinfo
		bindUserInfo();
	}

	@Override
	public void onClick(View v) {
		//判断是否为返回
		if (leftButton.getId() == v.getId()) {
			finish();
		} else { //其他条目
			switch (v.getId()) {
			case R.id.user_center_avatar_ll: {
				Intent intent = new Intent(this, UserDetailInfoActivity.class);
				startActivity(intent);
			}
				break;
			case R.id.user_center_my_comment_rl: {
				Intent intent = new Intent(this, MyCommentActivity.class);
				startActivity(intent);
			}
				break;
			case R.id.user_center_my_favorite_rl: {
				Intent intent = new Intent(this, MyFavoriteActivity.class);
				startActivity(intent);
			}
				break;
			case R.id.user_cent_lllogin_out: {
				// Deletes the stored user info; RESULT_OK lets the calling screen react to the
				// logout.
				mDataEngineContext.deleteUserInfo();
				setResult(Activity.RESULT_OK);
				finish();
			}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onMessage(Message msg) {
	}

	// 绑定用户信息
	private void bindUserInfo() {
		UserInfoDbWarpper userInfoDbWarpper = mDataEngineContext.getUserInfo();
		// No user info shows the default avatar and the placeholder nickname.
		if (userInfoDbWarpper == null) {
			mAvatarIv.setImageResource(R.drawable.account_no_avatar);
			mName.setText(getResources().getString(R.string.user_center_nickname));
		} else {
			// 先加载图片
			if (!TextUtils.isEmpty(userInfoDbWarpper.Avatar)) {
				// The stored avatar value goes through CommonUtils.getValidImageUrl before
				// loading.
				String url = CommonUtils.getValidImageUrl(UserCenterActivity.this,
						userInfoDbWarpper.Avatar);
				mImageLoader.displayImage(url, mAvatarIv, mOptions,
						new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri,
									View view) {

							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
								// The failed URI is turned into a file name with
								// Md5FileNameGenerator and that name is passed to
								// FileUtils.deleteFiles.
								if (!TextUtils.isEmpty(imageUri)) {
									String path = new Md5FileNameGenerator()
											.generate(imageUri);
									if (!TextUtils.isEmpty(path)) {
										FileUtils.deleteFiles(path);
									}
								}
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {

							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {

							}
						});
			}
			// 后绑定昵称
			if (!TextUtils.isEmpty(userInfoDbWarpper.NickName)) {
				mName.setText(userInfoDbWarpper.NickName);
			}
		}
	}
}
