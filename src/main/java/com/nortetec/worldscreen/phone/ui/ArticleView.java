/*
 * Builds one row of a news list from an ArticleDbWarpper, choosing among three inflated layouts by
 * the article's ModelType and ShowStyle. setData clears the old children and runs initStyle,
 * initView and initValues in that order, then adds the chosen row and a divider placed under it.
 * Images load through the shared ImageLoader with memory and disk caching. Picture sizes are
 * computed from the screen width and the article's icon width and height. A tap opens
 * PictureSetActivity for picture-set rows and ArticleActivity for the others, passing the article
 * and its id as extras.
 */
package com.nortetec.worldscreen.phone.ui;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortetec.worldscreen.phone.ArticleActivity;
import com.nortetec.worldscreen.phone.PictureSetActivity;
import com.nortetec.worldscreen.phone.R;
import com.nortetec.worldscreen.phone.engine.database.ArticleDbWarpper;
import com.nortetec.worldscreen.phone.engine.database.ArticlePicturesDbWarpper;
import com.nortetec.worldscreen.phone.util.CommonUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 资讯item
 */
public class ArticleView extends RelativeLayout implements View.OnClickListener {

    /**
     * Picture-set rows show at most this many images, one for each id in ICON_IDS.
     */
    private static final int LIST_PICTURE_COUNT = 3;

    public static final int STYLE_LEFT_PICTURE = 0;
    public static final int STYLE_TOP_PICTURE = 1;
    public static final int STYLE_LIST_PICTURE = 2;
    /**
     * Given to each inflated row so that the divider's BELOW rule can find it inside this
     * RelativeLayout.
     */
    private static final int VIEW_ID = 1;
    /**
     * Image views of the picture-set layout, filled in order from the article's first three
     * pictures.
     */
    private static final int[] ICON_IDS = {
            R.id.pic_iv1,
            R.id.pic_iv2,
            R.id.pic_iv3,
    };

    private Context mContext;

    /**
     * Set by initStyle on each setData and read again by onClick to pick the target screen.
     */
    private int mStyle = STYLE_LEFT_PICTURE;

    private ArticleDbWarpper mArticle;

    private ImageLoader mImageLoader;

    private DisplayImageOptions mOptions;

    private View mRootView;

    private ImageView mIcon;
    private TextView mTitle;
    private TextView mSummary;
    private TextView mComment;
    private TextView mTips;

    public ArticleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ArticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ArticleView(Context context) {
        super(context);
        init(context);
    }
    
    /**
     * A null article is ignored and the view stays as it is. A later call replaces the row and
     * divider shown. This must be called before the view is clicked, since onClick reads mArticle.
     */
    public void setData(ArticleDbWarpper article){
        if(article != null){
            mArticle = article;
            removeAllViews();
            
            initData();
        }
    }

    private void init(Context context) {
        mContext = context;

        mImageLoader = ImageLoader.getInstance();

        // resetViewBeforeLoading clears the image view before each load, so a reused view does not
        // keep showing an earlier picture.
        mOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .resetViewBeforeLoading(true).build();

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(lp);
        
        setBackgroundColor(getColor(R.color.color_gray));
        // The whole row is the click target; onClick reads mArticle, which stays null until
        // setData is called.
        setOnClickListener(this);
    }

    /**
     * initView must run before initValues because it sets mRootView and the field views that
     * initValues writes. The divider is added after the row so that its rule can refer to VIEW_ID.
     */
    private void initData() {
        // 获取资讯view样式
        initStyle();

        // 加入view
        initView();

        // 初始化数据
        initValues();

        addView(mRootView);

        addDivider();
    }

    private void initLeftPicture() {
        mRootView = LayoutInflater.from(mContext).inflate(R.layout.article_left_pic, null);
        mRootView.setId(VIEW_ID);

        initCommonView();
    }

    private void initTopPicture() {

        mRootView = LayoutInflater.from(mContext).inflate(R.layout.article_top_pic, null);
        mRootView.setId(VIEW_ID);

        initCommonView();

        LinearLayout.LayoutParams icon_lp = (LinearLayout.LayoutParams) mIcon
                .getLayoutParams();
        // The header image spans the screen width less the margin on both sides, and its height
        // follows the icon's aspect ratio. For example, a width of 1000 with a 300 by 150 icon
        // gives a height of 500.
        float width = CommonUtils.getScreenWidth(mContext)
                - 2 * getDimension(R.dimen.header_summary_margin_top);
        // Taken when either icon dimension is zero or negative, which also keeps the division
        // below from dividing by zero.
        if (mArticle.IcoWidth <= 0 || mArticle.IcoHeight <= 0) {
            icon_lp.height = (int) (width / 4);// 默认宽高比为4/1
        } else {
            icon_lp.height = (int) (mArticle.IcoHeight * width / mArticle.IcoWidth);
        }
        mIcon.setLayoutParams(icon_lp);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mRootView.setLayoutParams(lp);
    }

    private void initListPicture() {
        mRootView = LayoutInflater.from(mContext).inflate(R.layout.article_pic_set, null);
        mRootView.setId(VIEW_ID);

        initCommonView();

        if(mArticle.ArticlePictures != null && !mArticle.ArticlePictures.isEmpty()){
            ArticlePicturesDbWarpper picture;
            ImageView icon;
            LinearLayout.LayoutParams icon_lp;
            // Each of the three cells gets a third of the width left after both margins and four
            // paddings. For example, a screen of 1080, a margin of 20 and a padding of 10 give
            // (1080 - 40 - 40) / 3 = 333.
            float width = (CommonUtils.getScreenWidth(mContext)
                    - 2 * getDimension(R.dimen.header_summary_margin_top) - (getDimension(R.dimen.newsfragment_adapter_padding) * 4))
                    / LIST_PICTURE_COUNT;
            float height = 0;
            if (mArticle.IcoWidth <= 0 || mArticle.IcoHeight <= 0) {
                // 默认宽高比为6/5
                height = width * 5 / 6;
            } else {
                // The article's icon ratio sizes every cell, not the ratio of each picture.
                height = (int) (mArticle.IcoHeight * width / mArticle.IcoWidth);
            }
            // With fewer than three pictures, the remaining image views keep their layout
            // defaults. A null entry is skipped without shifting later pictures into its slot.
            for (int i = 0; i < LIST_PICTURE_COUNT && i < mArticle.ArticlePictures.size(); i++) {
                picture = mArticle.ArticlePictures.get(i);
                if (null == picture) {
                    continue;
                }
                icon = (ImageView) mRootView.findViewById(ICON_IDS[i]);
                icon_lp = (LinearLayout.LayoutParams) icon.getLayoutParams();

                icon_lp.width = (int) width;
                icon_lp.height = (int) height;

                icon.setLayoutParams(icon_lp);

                mImageLoader.displayImage(picture.PicPath, icon, mOptions);
            }
        }

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mRootView.setLayoutParams(lp);
    }

    private void initStyle() {
        // ModelType 1 always gives the picture set. Any other value falls back to ShowStyle, where
        // 1 means a top picture and any other value a left picture.
        if (mArticle.ModelType == 0) {
            mStyle = mArticle.ShowStyle == 1 ? STYLE_TOP_PICTURE : STYLE_LEFT_PICTURE;
        } else if (mArticle.ModelType == 1) {
            mStyle = STYLE_LIST_PICTURE;
        } else {
            mStyle = mArticle.ShowStyle == 1 ? STYLE_TOP_PICTURE : STYLE_LEFT_PICTURE;
        }
    }

    private void initView() {
        switch (mStyle) {
            case STYLE_LEFT_PICTURE:// 左图式
                initLeftPicture();
                break;
            case STYLE_TOP_PICTURE:// 头图式
                initTopPicture();
                break;
            case STYLE_LIST_PICTURE:// 图集模式
                initListPicture();
                break;

            default:
                break;
        }
    }

    private void initCommonView() {
        // Looked up on every layout; findViewById returns null for an id the inflated layout
        // lacks, leaving that field null.
        mIcon = (ImageView) mRootView.findViewById(R.id.icon);
        mTitle = (TextView) mRootView.findViewById(R.id.title);
        mSummary = (TextView) mRootView.findViewById(R.id.summary);
        mComment = (TextView) mRootView.findViewById(R.id.comment);
        mTips = (TextView) mRootView.findViewById(R.id.tips);
    }

    private void initValues() {
        // Guarded in case the inflated layout has no icon view; the text views below are used
        // without such a check.
        if (mIcon != null) {
            mImageLoader.displayImage(mArticle.Ico, mIcon, mOptions);
        }
        mTitle.setText(mArticle.Title);
        // Summary is parsed as HTML, so tags in it render as formatting rather than as literal
        // text.
        mSummary.setText(Html.fromHtml(mArticle.Summary));

        // A zero or negative count hides the comment label instead of showing 0.
        if (mArticle.CommentCount > 0) {
            mComment.setVisibility(View.VISIBLE);
            mComment.setText(String.format(mContext.getString(R.string.newsfragment_comment_num),
                    mArticle.CommentCount));
        } else {
            mComment.setVisibility(View.GONE);
        }

        // A null or empty Tips value hides the tips label.
        if (!TextUtils.isEmpty(mArticle.Tips)) {
            mTips.setVisibility(View.VISIBLE);
            mTips.setText(mArticle.Tips);
        } else {
            mTips.setVisibility(View.GONE);
        }
    }

    private void addDivider() {
        View divider = new View(mContext);
        divider.setBackgroundColor(getColor(R.color.color_bon_jour));
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                (int) getDimension(R.dimen.newsfragment_listview_divider_height));
        // Anchors the divider under the view whose id is VIEW_ID, which is the row added just
        // before it.
        lp.addRule(RelativeLayout.BELOW, VIEW_ID);
        divider.setLayoutParams(lp);

        addView(divider);
    }

    private float getDimension(int resId) {
        return mContext.getResources().getDimension(resId);
    }

    private int getColor(int resId) {
        return mContext.getResources().getColor(resId);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();

        // Follows the style chosen in setData, so a picture-set row opens the picture-set screen.
        if (mStyle == STYLE_LIST_PICTURE) {
            intent.setClass(mContext, PictureSetActivity.class);
        } else {
            intent.setClass(mContext, ArticleActivity.class);
        }

        intent.putExtra("data_articleDbWarpper", mArticle);
        // The article id is sent both inside the article object and as an extra of its own.
        intent.putExtra("data_articleId", mArticle.ArticleId);
        mContext.startActivity(intent);
    }
}
