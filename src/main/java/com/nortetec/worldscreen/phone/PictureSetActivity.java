/*
 * Displays one article's pictures as swipeable pages, with a "current/total" counter, a remark for
 * each picture, favorite and share controls, and a link to comments. initData finds the article in
 * one of three ways: the object passed in the intent, a local lookup by id through
 * mDataEngineContext, or a network request whose reply arrives in onMessage. Every route that has
 * an article ends in showContent, which fills the shared mPics and favorite state through
 * showData. initView must run before initData, because initData uses the views cached there, and
 * onNewIntent runs both again for a new article.
 */
package com.nortetec.worldscreen.phone;

import android.content.Intent;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nortetec.worldscreen.phone.adapter.PictureSetAdapter;
import com.nortetec.worldscreen.phone.common.Configs;
import com.nortetec.worldscreen.phone.engine.DataEngineContext;
import com.nortetec.worldscreen.phone.engine.EventLog;
import com.nortetec.worldscreen.phone.engine.database.ArticleDbWarpper;
import com.nortetec.worldscreen.phone.engine.database.ArticlePicturesDbWarpper;
import com.nortetec.worldscreen.phone.engine.database.FavoriteDbWarpper;
import com.nortetec.worldscreen.phone.util.CommonUtils;

import java.util.ArrayList;

/**
 * Serves as the click listener for every button, as the adapter's listener whose onChangeView
 * shows or hides the header and info bars, and as the data engine's message listener for article
 * replies.
 */
public class PictureSetActivity extends BaseActivity implements View.OnClickListener,
        PictureSetAdapter.onChangeViewListener, DataEngineContext.OnMessageListener {

    private Button leftButton;
    private Button rightButton;
    private RelativeLayout mLoadingLayout;
    private RelativeLayout mContentLayout;
    private RelativeLayout mReloadingLayout;
    /**
     * True while the header and bottom info bar are on screen. onChangeView flips it to pick the
     * slide-out or slide-in animations, and it starts true because both bars are visible after
     * loading.
     */
    private boolean isBottomSummaryTextViewVisible = true;

    private RelativeLayout mHeaderRl;

    private TextView mTitleTextView;
    private TextView mInfoTextView;
    private ViewPager mViewPager;
    private LinearLayout mCurrentPicInfoLL;
    private TextView mPageInfoTextView;
    private ScrollView mCurrentPicRemarkScrollView;
    private TextView mCurrentPicRemarkTextView;
    private TextView mCommentCount;
    private LinearLayout mArticleShareLL;
    private RelativeLayout mCommentCountRL;
    private TextView mTitle;

    private PictureSetAdapter mPictureSetAdapter;
    private int mArticleId;
    /**
     * Pictures of the current article. Only showData sets it, from the article's ArticlePictures.
     * Page callbacks index into it, and the pages come from this same list handed to the adapter
     * in showData.
     */
    private ArrayList<ArticlePicturesDbWarpper> mPics;
    private ArticleDbWarpper mArticleDbWarpper;

    /**
     * Whether this user's favorites hold the article. showData sets it from a lookup, and the
     * favorite button changes it only when the add or delete call reports success.
     */
    private boolean mIsFavorited;
    /**
     * Id of the pending article request. It is -1 when none is pending (no request was sent, or
     * its reply has been handled), so a repeated or outdated reply is ignored.
     */
    private int mRequestArticleId = -1;

    /**
     * Inflates the layout and caches its views. The base header is hidden because this layout
     * draws its own header, mHeaderRl, with the back and favorite buttons.
     */
    @Override
    public void initView() {
        hideHeaderView();
        FrameLayout content = (FrameLayout) RelativeLayout.inflate(this,
                R.layout.activity_picture_set, null);

        mHeaderRl = (RelativeLayout) content
                .findViewById(R.id.activity_picture_set_header_rl);
        leftButton = (Button) content
                .findViewById(R.id.activity_picture_set_header_back);
        rightButton = (Button) content
                .findViewById(R.id.activity_picture_set_header_favorite);

        mLoadingLayout = (RelativeLayout) content
                .findViewById(R.id.rl_loading);
        mContentLayout = (RelativeLayout) content
                .findViewById(R.id.rl_content);
        mReloadingLayout = (RelativeLayout) content
                .findViewById(R.id.rl_reloading);

        mTitleTextView = (TextView) content
                .findViewById(R.id.activity_picture_set_title_ll_title);
        mInfoTextView = (TextView) content
                .findViewById(R.id.activity_picture_set_title_ll_info);
        mViewPager = (ViewPager) content
                .findViewById(R.id.activity_picture_set_viewpager);
        mCurrentPicInfoLL = (LinearLayout) content
                .findViewById(R.id.activity_picture_set_info_rl);
        mPageInfoTextView = (TextView) content
                .findViewById(R.id.activity_picture_set_info_currentpage);
        mCurrentPicRemarkScrollView = (ScrollView) content
                .findViewById(R.id.activity_picture_set_info_scrollview);
        mCurrentPicRemarkTextView = (TextView) content
                .findViewById(R.id.activity_picture_set_info_summary);

        mCommentCount = (TextView) content.findViewById(R.id.comment_num);
        mArticleShareLL = (LinearLayout) content.findViewById(R.id.article_share_area);
        mCommentCountRL = (RelativeLayout) content.findViewById(R.id.comment_area);
        mTitle = (TextView) content.findViewById(R.id.activity_picture_set_header_tv);


        setContent(content);
    }

    /**
     * Wires the click listeners, installs a fresh adapter, then resolves the article and picks the
     * loading or content state. It runs again on a new intent and when the reload layout is
     * tapped, so the ArticleView event is logged on each of those runs.
     */
    @Override
    public void initData() {
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        findViewById(R.id.share_area).setOnClickListener(this);
        findViewById(R.id.hide_area).setOnClickListener(this);
        findViewById(R.id.share_weibo).setOnClickListener(this);
        findViewById(R.id.share_qq).setOnClickListener(this);
        findViewById(R.id.share_wx).setOnClickListener(this);
        findViewById(R.id.share_tx_weibo).setOnClickListener(this);
        findViewById(R.id.share_qq_zone).setOnClickListener(this);
        findViewById(R.id.share_wx_moments).setOnClickListener(this);
        mCommentCountRL.setOnClickListener(this);
        findViewById(R.id.article_share_area).setOnClickListener(this);
        // The adapter starts without a data list, and showData supplies the pictures later. The
        // last argument routes taps to onChangeView.
        mPictureSetAdapter = new PictureSetAdapter(this, null, this);
        mViewPager.setAdapter(mPictureSetAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                // Page indexes start at 0 but the counter starts at 1, so index 2 of 5 pictures
                // shows "3/5".
                mPageInfoTextView.setText(getPageNumSpannable(
                        String.valueOf(i + 1),
                        String.valueOf(mPics.size())));
                mCurrentPicRemarkTextView.setText(mPics.get(i).Remark);
                // Posted so the scroll happens after the new remark is laid out. It moves the view
                // back to the top, so a long remark from the previous page does not leave it
                // scrolled down.
                mCurrentPicRemarkScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        mCurrentPicRemarkScrollView.fullScroll(View.FOCUS_UP);
                    }
                });
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        Intent intent = getIntent();
        if (intent != null) {
            mArticleDbWarpper = (ArticleDbWarpper) intent
                    .getSerializableExtra("data_articleDbWarpper");
            // Without the extra, the passed article's id (the news list passes the article only),
            // else -1. The value is used for the local lookup, the request and the logged events.
            mArticleId = intent.getIntExtra("data_articleId",
                    mArticleDbWarpper != null ? mArticleDbWarpper.ArticleId : -1);
            // A reply to an earlier intent's request must not replace the article resolved here.
            mRequestArticleId = -1;
            // An object from the intent is used directly. Otherwise the local copy for mArticleId
            // is tried, and only when that is missing is a request sent and the loading view
            // shown.
            if (mArticleDbWarpper == null) {
                mArticleDbWarpper = mDataEngineContext.getArticleById(mArticleId);
                if (mArticleDbWarpper == null) {
                    // The returned id is kept so that onMessage accepts only the reply to this
                    // request.
                    mRequestArticleId = mDataEngineContext.requestArticle(mArticleId);
                    showLoading();
                } else {
                    showContent();
                }
            } else {
                showContent();
            }
            //更新点击数记录
            EventLog.getInstance().saveEvent("ArticleView", String.valueOf(mArticleId));
        }
    }

    /**
     * Registers this activity with the data engine as a message listener on every resume, which is
     * how replies to requestArticle reach onMessage.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mDataEngineContext != null) {
            mDataEngineContext.registerReceiver(this, this);
        }
    }

    /**
     * setIntent comes first so that initData reads the new extras through getIntent. Re-running
     * initView and initData inflates a new layout and builds a new adapter for the new article.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        initView();
        initData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the text only when the count is positive. With a count of 0 or no article, the view
     * keeps the text it already had.
     */
    private void showCommentCount() {
        if (mArticleDbWarpper != null && mArticleDbWarpper.CommentCount > 0) {
            mCommentCount.setText(" " + mArticleDbWarpper.CommentCount);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Shows the share panel with a fade-in. The article_share_area and hide_area cases
            // hide it again.
            case R.id.share_area:
                mArticleShareLL.setVisibility(View.VISIBLE);
                Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
                mArticleShareLL.startAnimation(fadeIn);
                break;
            case R.id.article_share_area:
                mArticleShareLL.setVisibility(View.GONE);
                break;
            // Each share target first calls setImageUrl so the shared article carries the picture
            // now on screen, then hides the panel.
            case R.id.share_weibo:
                setImageUrl();
                shareToSinaWeibo(mArticleDbWarpper);
                mArticleShareLL.setVisibility(View.GONE);
                break;
            case R.id.share_tx_weibo:
                setImageUrl();
                shareToTencentWeibo(mArticleDbWarpper);
                mArticleShareLL.setVisibility(View.GONE);
                break;
            case R.id.share_qq:
                setImageUrl();
                shareToQQ(mArticleDbWarpper);
                mArticleShareLL.setVisibility(View.GONE);
                break;
            case R.id.share_qq_zone:
                setImageUrl();
                shareToQZone(mArticleDbWarpper);
                mArticleShareLL.setVisibility(View.GONE);
                break;
            case R.id.share_wx:
                setImageUrl();
                shareToWeixin(mArticleDbWarpper);
                mArticleShareLL.setVisibility(View.GONE);
                break;
            case R.id.share_wx_moments:
                setImageUrl();
                shareToWechatMoments(mArticleDbWarpper);
                mArticleShareLL.setVisibility(View.GONE);
                break;
            case R.id.hide_area:
                mArticleShareLL.setVisibility(View.GONE);
                break;

            case R.id.activity_picture_set_header_back:
                finish();
                break;
            // With no user signed in, shows a toast and opens LoginActivity for a result.
            // Otherwise the button deletes or adds the favorite depending on mIsFavorited, and if
            // the call fails it sets the background back to match the state that did not change.
            case R.id.activity_picture_set_header_favorite:
                if (mDataEngineContext.getUserInfo() == null) {
                    // 暂未登录
                    showToast(this, "请先登录。");
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivityForResult(intent, 0);
                } else {
                    //已登录
                    if (mIsFavorited) {
                        boolean deleted = mDataEngineContext.deleteFavoriteArticle(
                                this, Configs.getUserId(this), mArticleDbWarpper.ArticleId);
                        if (deleted) {
                            mIsFavorited = false;
                            rightButton.setBackgroundResource(R.drawable.pic_set_fav_selector);
                            //更新收藏记录
                            EventLog.getInstance().saveEvent("ArticleFavoriteCancel", String.valueOf(mArticleId));
                        } else {
                            rightButton.setBackgroundResource(R.drawable.pic_set_faved_selector);
                        }
                    } else {
                        boolean added = mDataEngineContext.addFavoriteArticle(this,
                                Configs.getUserId(this), mArticleDbWarpper.ArticleId);
                        if (added) {
                            mIsFavorited = true;
                            rightButton.setBackgroundResource(R.drawable.pic_set_faved_selector);
                            //更新收藏记录
                            EventLog.getInstance().saveEvent("ArticleFavorite", String.valueOf(mArticleId));
                        } else {
                            rightButton.setBackgroundResource(R.drawable.pic_set_fav_selector);
                        }
                    }
                }
                break;
            case R.id.comment_area:
                // Sends the whole article object, which CommentActivity receives under the same
                // extra key that initData reads.
                Intent intent = new Intent(this, CommentActivity.class);
                intent.putExtra("data_articleDbWarpper", mArticleDbWarpper);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Handles only messages with what equal to 5. The "id" in the reply's data must equal
     * mRequestArticleId. For example, if the request returned 42, the first reply with id 42 is
     * handled and the field is reset to -1, so a second reply with id 42 is ignored. A non-null
     * object is saved and shown, and a null object switches to the reload view.
     */
    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 5:
                int id = msg.getData().getInt("id");
                if (id == mRequestArticleId) {
                    mRequestArticleId = -1;
                    if (msg.obj != null) {
                        mArticleDbWarpper = (ArticleDbWarpper) msg.obj;
                        mArticleDbWarpper.save(this);
                        showContent();
                    } else {
                        // 请求失败
                        showReloadingContent();
                    }
                }
                break;
        }

    }

    /**
     * Each call flips the flag and slides the header up and the info bar down, or slides both back
     * in. setFillAfter keeps the views where the animation ends, because their visibility is never
     * changed.
     */
    @Override
    public void onChangeView() {
        if (isBottomSummaryTextViewVisible) {
            isBottomSummaryTextViewVisible = false;
            Animation animationOutToUp = AnimationUtils.loadAnimation(this, R.anim.out_to_up);
            animationOutToUp.setFillAfter(true);
            mHeaderRl.startAnimation(animationOutToUp);

            Animation animationOutToDown = AnimationUtils.loadAnimation(this, R.anim.out_to_down);
            animationOutToDown.setFillAfter(true);
            mCurrentPicInfoLL.startAnimation(animationOutToDown);
        } else {
            isBottomSummaryTextViewVisible = true;
            Animation animationInFromUp = AnimationUtils.loadAnimation(this, R.anim.in_from_up);
            animationInFromUp.setFillAfter(true);
            mHeaderRl.startAnimation(animationInFromUp);

            Animation animationInFromDown = AnimationUtils.loadAnimation(this, R.anim.in_from_down);
            animationInFromDown.setFillAfter(true);
            mCurrentPicInfoLL.startAnimation(animationInFromDown);
        }
    }

    /**
     * Copies the current page's PicPath into the article's Ico field. This changes the shared
     * article object itself, so the new value stays for later shares and for the object passed to
     * CommentActivity.
     */
    private void setImageUrl() {
        if (mPics != null) {
            ArticlePicturesDbWarpper pic = mPics.get(mViewPager.getCurrentItem());

            if (pic != null) {
                mArticleDbWarpper.Ico = pic.PicPath;
            }
        }
    }

    /**
     * Fills the title, the info line and the pages from mArticleDbWarpper, then sets the favorite
     * state from the store for the current user id. It reads index 0 of the picture list, so the
     * article is expected to hold at least one picture.
     */
    private void showData() {

        mPics = mArticleDbWarpper.ArticlePictures;

        mTitleTextView.setText(mArticleDbWarpper.Title);
        // With an author, the info line formats the author and the publish date as yyyy-MM-dd.
        // Without one, a second format string with only the date is used.
        if (!TextUtils.isEmpty(mArticleDbWarpper.Author)) {
            mInfoTextView.setText(String.format(getString(R.string.activity_picture_set_title_ll_info),
                    mArticleDbWarpper.Author,
                    CommonUtils.changeServerStringToGMTDate(mArticleDbWarpper.PublishDate, "yyyy-MM-dd")));
        } else {
            mInfoTextView.setText(String.format(getString(R.string.activity_picture_set_title_ll_info2),
                    CommonUtils.changeServerStringToGMTDate(mArticleDbWarpper.PublishDate, "yyyy-MM-dd")));
        }

        mPictureSetAdapter.setDataList(mPics);
        mPictureSetAdapter.notifyDataSetChanged();
        // onPageSelected fires only when the page changes, so the first counter "1/N" and the
        // first remark are set here directly.
        mPageInfoTextView.setText(getPageNumSpannable(String.valueOf(1),
                String.valueOf(mPics.size())));
        mCurrentPicRemarkTextView.setText(mPics.get(0).Remark);

        showCommentCount();

        FavoriteDbWarpper favoriteDbWarpper = mDataEngineContext.getFavoriteArticle(
                this, Configs.getUserId(this), mArticleDbWarpper.ArticleId);
        if (favoriteDbWarpper != null) {
            mIsFavorited = true;
            rightButton.setBackgroundResource(R.drawable.pic_set_faved_selector);
        } else {
            mIsFavorited = false;
            rightButton.setBackgroundResource(R.drawable.pic_set_fav_selector);
        }
    }

    /**
     * Switches to the content state and shows the channel name in the header. Every caller reaches
     * it only after mArticleDbWarpper has been set to a non-null article.
     */
    private void showContent() {
        mLoadingLayout.setVisibility(View.GONE);
        mContentLayout.setVisibility(View.VISIBLE);
        mHeaderRl.setVisibility(View.VISIBLE);

        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.VISIBLE);
        mReloadingLayout.setVisibility(View.GONE);
        mTitle.setText(mArticleDbWarpper.ChannelName);

        showData();
    }

    /**
     * Shown when an article request fails. The favorite button is hidden because there is no
     * article to favorite. Tapping the layout runs initData again, which repeats the lookup and
     * may send a new request.
     */
    private void showReloadingContent() {
        mLoadingLayout.setVisibility(View.GONE);
        mContentLayout.setVisibility(View.GONE);
        leftButton.setVisibility(View.VISIBLE);
        mHeaderRl.setVisibility(View.VISIBLE);

        rightButton.setVisibility(View.GONE);
        mReloadingLayout.setVisibility(View.VISIBLE);
        mReloadingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initData();
            }
        });
    }

    /**
     * Loading state while a request is pending. Only the back button stays available.
     */
    private void showLoading() {
        mContentLayout.setVisibility(View.GONE);
        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.GONE);
        mLoadingLayout.setVisibility(View.VISIBLE);
        mReloadingLayout.setVisibility(View.GONE);
        mHeaderRl.setVisibility(View.VISIBLE);
    }

    /**
     * Builds "current/total" with the current number in the larger size and "/total" in the middle
     * size. For "3" and "12" the text is "3/12": range 0 to 1 uses the larger size and range 1 to
     * 4 the middle size.
     */
    private Spannable getPageNumSpannable(String currentNum, String totalNum) {
        String s = "/" + totalNum;
        Spannable span = new SpannableString(currentNum + s);
        span.setSpan(
                new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.text_size_super)), 0,
                currentNum.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(
                new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.text_size_middle)),
                currentNum.length(), currentNum.length() + s.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }
}
