/*
 * Turns a list of ArticleDbWarpper items into ListView rows of six kinds. getItemViewType maps
 * each item's Type, ModelType and ShowStyle to one of the view-type constants, and getView
 * switches on that constant to inflate or reuse a layout, keep its child views in a holder stored
 * as the view's tag, and fill them from the item. Cover widths are worked out once in the
 * constructor from the screen width minus list padding, while cover heights are recomputed for
 * each row from that item's picture size. Each row gets a new click listener holding its view
 * type, and the type decides which activity opens.
 */
package com.nortetec.worldscreen.phone.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortetec.worldscreen.phone.ArticleActivity;
import com.nortetec.worldscreen.phone.PictureSetActivity;
import com.nortetec.worldscreen.phone.R;
import com.nortetec.worldscreen.phone.SpecialActivity;
import com.nortetec.worldscreen.phone.engine.database.ArticleDbWarpper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class NewsArticleAdapter extends BaseAdapter
{
	/**
	 * View-type numbers run 0 to 5 with no gaps, because ListView needs every type to be at least
	 * 0 and less than getViewTypeCount.
	 */
	private static final int ARTICLE_LEFT_PIC_RIGHT_TEXT = 1;
	private static final int ARTICLE_TOP_PIC_BOTTOM_TEXT = 2;
	private static final int SPECIAL_TOPIC = 0;
	private static final int PIC_SET = 3;
	private static final int VIDEO_LEFT_PIC_RIGHT_TEXT = 4;
	private static final int VIDEO_TOP_PIC_BOTTOM_TEXT = 5;
	/**
	 * Must stay one more than the largest view-type constant; raising it without adding a case
	 * only wastes a recycle bin.
	 */
	private static final int VIEW_TYPE_COUNT = 6;

	/**
	 * One ImageLoader and one option set are shared by every row; resetViewBeforeLoading clears a
	 * recycled ImageView before the new picture arrives, so a reused row does not briefly show the
	 * old cover.
	 */
	protected ImageLoader mImageLoader;
	protected DisplayImageOptions mOptions;

	private Context mContext;

	private List<ArticleDbWarpper> mArticleList;

	/**
	 * The widths are fixed in the constructor. The heights are scratch values that getView
	 * overwrites for each row just before it uses them, so they only hold meaning inside one
	 * getView call.
	 */
	private int mTopPicBottomTextImgWidth;
	private int mPicSetImgWidth;
	private int mTopPicBottomTextImgHeight;
	private int mPicSetImgHeight;

	/**
	 * Keeps the given list by reference without copying it and without notifying the ListView, so
	 * the caller has to call notifyDataSetChanged for the rows to refresh.
	 */
	public void setDataList(List<ArticleDbWarpper> articleList)
	{
		mArticleList = articleList;
	}

	/**
	 * The context both inflates rows and starts activities on click, and it supplies the screen
	 * metrics used for the cover widths below.
	 */
	public NewsArticleAdapter(List<ArticleDbWarpper> articleList, Context context)
	{
		mArticleList = articleList;
		mContext = context;

		mImageLoader = ImageLoader.getInstance();
		mOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).resetViewBeforeLoading(true).build();

		DisplayMetrics outMetrics = mContext.getResources().getDisplayMetrics();

		// A full-width cover fills the screen width minus the list's left and right padding, e.g.
		// 1080 - 30 - 30 = 1020 pixels.
		mTopPicBottomTextImgWidth = outMetrics.widthPixels - (int) mContext.getResources().getDimension(R.dimen.newsfragment_listview_padding_left) - (int) mContext.getResources().getDimension(R.dimen.newsfragment_listview_padding_right);
		// Three pictures share one row with four adapter gaps, one at each edge and two between
		// them. E.g. (1080 - 30 - 30 - 4 * 10) / 3 = 980 / 3 = 326 by integer division.
		mPicSetImgWidth = (outMetrics.widthPixels - (int) mContext.getResources().getDimension(R.dimen.newsfragment_listview_padding_left) - (int) mContext.getResources().getDimension(R.dimen.newsfragment_listview_padding_right) - (int) mContext.getResources().getDimension(R.dimen.newsfragment_adapter_padding) * 4) / 3;
	}

	@Override
	public int getCount()
	{
		// A null list counts as empty, so the ListView never calls getItem or getView while no
		// list is set.
		return mArticleList == null ? 0 : mArticleList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mArticleList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are just positions, so they are not stable when the list changes.
		return position;
	}

	@Override
	public int getViewTypeCount()
	{
		return VIEW_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position)
	{
		// Starts from the base adapter's value, which is returned unchanged for a null item or for
		// any Type, ModelType or ShowStyle combination not handled below.
		int viewType = super.getItemViewType(position);
		ArticleDbWarpper articleDbWarpper = mArticleList.get(position);
		if (articleDbWarpper != null)
		{
			// Type 1 is a special topic no matter what its model type is. Type 0 is then split by
			// ModelType: 0 for articles, 1 for picture sets, 2 for videos.
			if (articleDbWarpper.Type == 1)
			{
				viewType = SPECIAL_TOPIC;
			}else if(articleDbWarpper.Type == 0){
				if(articleDbWarpper.ModelType == 0){
					// ShowStyle 2 picks the left-picture layout. Style 1 and every other value
					// fall back to the top-picture layout, so an unknown style still renders.
					if(articleDbWarpper.ShowStyle == 1){
						viewType = ARTICLE_TOP_PIC_BOTTOM_TEXT;
					}else if(articleDbWarpper.ShowStyle == 2){
						viewType = ARTICLE_LEFT_PIC_RIGHT_TEXT;
					}else{
						viewType = ARTICLE_TOP_PIC_BOTTOM_TEXT;
					}
				}else if(articleDbWarpper.ModelType == 1){
					viewType = PIC_SET;
				}else if(articleDbWarpper.ModelType == 2){
					if(articleDbWarpper.ShowStyle == 1){
						viewType = VIDEO_TOP_PIC_BOTTOM_TEXT;
					}else if(articleDbWarpper.ShowStyle == 2){
						viewType = VIDEO_LEFT_PIC_RIGHT_TEXT;
					}else{
						viewType = VIDEO_TOP_PIC_BOTTOM_TEXT;
					}
				}
			}
		}
		return viewType;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final ArticleDbWarpper articleDbWarpper = mArticleList.get(position);
		
		View v = convertView;

		// The type is computed again here so that the layout, the holder cast and the click target
		// all agree with what ListView used to choose convertView.
		int type = getItemViewType(position);
		switch (type)
		{
			case SPECIAL_TOPIC:
			{
				// A non-null convertView has come from ListView's recycle bin for this same view
				// type, so its tag is already a holder of the matching class and the cast below
				// holds.
				if (v == null)
				{
					SpecialTopicViewHolder specialTopicViewHolder = new SpecialTopicViewHolder();
					// Inflating with a null parent means the row root's layout_* attributes from
					// XML are not applied; ListView gives the row its own layout params.
					v = LayoutInflater.from(mContext).inflate(R.layout.layout_adapter_news_special_topic, null);
					specialTopicViewHolder.mSpecialTopicTv = (TextView) v.findViewById(R.id.id_layout_adapter_news_special_topic_tv);
					//include 1
					specialTopicViewHolder.mInclude1Cover = (ImageView) v.findViewById(R.id.id_layout_adapter_news_special_topic_1_cover);
					specialTopicViewHolder.mInclude1Title = (TextView) v.findViewById(R.id.id_layout_adapter_news_special_topic_1_title);
					specialTopicViewHolder.mInclude1Content = (TextView) v.findViewById(R.id.id_layout_adapter_news_special_topic_1_content);
					specialTopicViewHolder.mInclude1CommentCount = (TextView) v.findViewById(R.id.id_layout_adapter_news_special_topic_1_commentcount);
					specialTopicViewHolder.mInclude1Tips = (TextView) v.findViewById(R.id.id_layout_adapter_news_special_topic_1_tips);
					//include 2
					specialTopicViewHolder.mInclude2Cover = (ImageView) v.findViewById(R.id.id_layout_adapter_news_special_topic_2_cover);
					specialTopicViewHolder.mInclude2Title = (TextView) v.findViewById(R.id.id_layout_adapter_news_special_topic_2_title);
					specialTopicViewHolder.mInclude2Content = (TextView) v.findViewById(R.id.id_layout_adapter_news_special_topic_2_content);
					specialTopicViewHolder.mInclude2CommentCount = (TextView) v.findViewById(R.id.id_layout_adapter_news_special_topic_2_commentcount);
					specialTopicViewHolder.mInclude2Tips = (TextView) v.findViewById(R.id.id_layout_adapter_news_special_topic_2_tips);
					v.setTag(specialTopicViewHolder);
				}
				SpecialTopicViewHolder specialTopicViewHolder = (SpecialTopicViewHolder) v.getTag();
				specialTopicViewHolder.mSpecialTopicTv.setText(articleDbWarpper.Title);
				List<ArticleDbWarpper> specialList = articleDbWarpper.SpecialList;
				// Only the first two child items fit the two slots; any further children are
				// ignored here.
				for (int i = 0; i < specialList.size() && i<2; i++)
				{
					ArticleDbWarpper tempArticleDbWarpper = specialList.get(i);
					// Marks each shown child with the left-picture style by changing the shared
					// child object itself, so the change stays after this row is drawn.
					tempArticleDbWarpper.ShowStyle = 2;
					switch (i)
					{
						case 0:
							mImageLoader.displayImage(tempArticleDbWarpper.Ico, specialTopicViewHolder.mInclude1Cover, mOptions);
							specialTopicViewHolder.mInclude1Title.setText(tempArticleDbWarpper.Title);
							specialTopicViewHolder.mInclude1Content.setText(Html.fromHtml(tempArticleDbWarpper.Summary));
							if(tempArticleDbWarpper.CommentCount > 0){
								specialTopicViewHolder.mInclude1CommentCount.setVisibility(View.VISIBLE);
								// The comment-count line is hidden when the count is 0 or less and
								// shown with the formatted count otherwise. The same pattern
								// repeats for tips, which are hidden when null or empty.
								specialTopicViewHolder.mInclude1CommentCount.setText(String.format(mContext.getString(R.string.newsfragment_comment_num), tempArticleDbWarpper.CommentCount));
							}else{
								specialTopicViewHolder.mInclude1CommentCount.setVisibility(View.GONE);
							}
							if(!TextUtils.isEmpty(tempArticleDbWarpper.Tips)){
								specialTopicViewHolder.mInclude1Tips.setVisibility(View.VISIBLE);
								specialTopicViewHolder.mInclude1Tips.setText(tempArticleDbWarpper.Tips);
							}else{
								specialTopicViewHolder.mInclude1Tips.setVisibility(View.GONE);
							}
							break;
						case 1:
							mImageLoader.displayImage(tempArticleDbWarpper.Ico, specialTopicViewHolder.mInclude2Cover, mOptions);
							specialTopicViewHolder.mInclude2Title.setText(tempArticleDbWarpper.Title);
							specialTopicViewHolder.mInclude2Content.setText(Html.fromHtml(tempArticleDbWarpper.Summary));
							if(tempArticleDbWarpper.CommentCount > 0){
								specialTopicViewHolder.mInclude2CommentCount.setVisibility(View.VISIBLE);
								specialTopicViewHolder.mInclude2CommentCount.setText(String.format(mContext.getString(R.string.newsfragment_comment_num), tempArticleDbWarpper.CommentCount));
							}else{
								specialTopicViewHolder.mInclude2CommentCount.setVisibility(View.GONE);
							}
							if(!TextUtils.isEmpty(tempArticleDbWarpper.Tips)){
								specialTopicViewHolder.mInclude2Tips.setVisibility(View.VISIBLE);
								specialTopicViewHolder.mInclude2Tips.setText(tempArticleDbWarpper.Tips);
							}else{
								specialTopicViewHolder.mInclude2Tips.setVisibility(View.GONE);
							}
							break;
						default:
							break;
					}
				}
				// A topic with one child item clears the second slot, which a recycled row may still
				// fill with the previous topic's item.
				if (specialList.size() < 2)
				{
					mImageLoader.displayImage(null, specialTopicViewHolder.mInclude2Cover, mOptions);
					specialTopicViewHolder.mInclude2Title.setText("");
					specialTopicViewHolder.mInclude2Content.setText("");
					specialTopicViewHolder.mInclude2CommentCount.setVisibility(View.GONE);
					specialTopicViewHolder.mInclude2Tips.setVisibility(View.GONE);
				}
			}
				break;
			case ARTICLE_LEFT_PIC_RIGHT_TEXT:
			case VIDEO_LEFT_PIC_RIGHT_TEXT:
			{
				if (v == null)
				{
					LeftPicRightTextViewHolder leftPicRightTextViewHolder = new LeftPicRightTextViewHolder();
					v = LayoutInflater.from(mContext).inflate(R.layout.layout_adapter_news_left_pic_right_text, null);
					leftPicRightTextViewHolder.mCover = (ImageView) v.findViewById(R.id.id_layout_adapter_news_left_pic_right_text_cover);
					leftPicRightTextViewHolder.mTitle = (TextView) v.findViewById(R.id.id_layout_adapter_news_left_pic_right_text_title);
					leftPicRightTextViewHolder.mContent = (TextView) v.findViewById(R.id.id_layout_adapter_news_left_pic_right_text_content);
					leftPicRightTextViewHolder.mCommentCount = (TextView) v.findViewById(R.id.id_layout_adapter_news_left_pic_right_text_commentcount);
					leftPicRightTextViewHolder.mTips = (TextView) v.findViewById(R.id.id_layout_adapter_news_left_pic_right_text_tips);
					v.setTag(leftPicRightTextViewHolder);
				}
				LeftPicRightTextViewHolder leftPicRightTextViewHolder = (LeftPicRightTextViewHolder) v.getTag();
				mImageLoader.displayImage(articleDbWarpper.Ico, leftPicRightTextViewHolder.mCover, mOptions);
				leftPicRightTextViewHolder.mTitle.setText(articleDbWarpper.Title);
				leftPicRightTextViewHolder.mContent.setText(Html.fromHtml(articleDbWarpper.Summary));
				if(articleDbWarpper.CommentCount > 0){
					leftPicRightTextViewHolder.mCommentCount.setVisibility(View.VISIBLE);
					leftPicRightTextViewHolder.mCommentCount.setText(String.format(mContext.getString(R.string.newsfragment_comment_num), articleDbWarpper.CommentCount));
				}else{
					leftPicRightTextViewHolder.mCommentCount.setVisibility(View.GONE);
				}
				if(!TextUtils.isEmpty(articleDbWarpper.Tips)){
					leftPicRightTextViewHolder.mTips.setVisibility(View.VISIBLE);
					leftPicRightTextViewHolder.mTips.setText(articleDbWarpper.Tips);
				}else{
					leftPicRightTextViewHolder.mTips.setVisibility(View.GONE);
				}
			}
				break;
			case ARTICLE_TOP_PIC_BOTTOM_TEXT:
			case VIDEO_TOP_PIC_BOTTOM_TEXT:
			{
				// The cover keeps the source picture's aspect ratio when both sizes are known.
				// E.g. a 640x360 icon on a 1020-pixel width gives 1020 * 360 / 640 = 573 after
				// integer division. The multiplication happens first so the division does not
				// truncate the ratio to 0.
				if(articleDbWarpper.IcoWidth > 0 && articleDbWarpper.IcoHeight > 0){
					mTopPicBottomTextImgHeight =  mTopPicBottomTextImgWidth * articleDbWarpper.IcoHeight / articleDbWarpper.IcoWidth;
				}else{
					// When the icon size is unknown, the cover falls back to a 4:1 strip, e.g.
					// 1020 / 4 = 255.
					mTopPicBottomTextImgHeight = mTopPicBottomTextImgWidth * 1 /4;
				}
				// The height must be ready before the layout params are set below; the holder
				// lookup itself does not depend on it.
				if (v == null)
				{	
					TopPicBottomTextViewHolder topPicBottomTextViewHolder = new TopPicBottomTextViewHolder();
					v = LayoutInflater.from(mContext).inflate(R.layout.layout_adapter_news_top_pic_bottom_text, null);
					topPicBottomTextViewHolder.mCover = (ImageView) v.findViewById(R.id.id_layout_adapter_news_top_pic_bottom_text_cover);
					topPicBottomTextViewHolder.mTitle = (TextView) v.findViewById(R.id.id_layout_adapter_news_top_pic_bottom_text_title);
					topPicBottomTextViewHolder.mContent = (TextView) v.findViewById(R.id.id_layout_adapter_news_top_pic_bottom_text_content);
					topPicBottomTextViewHolder.mCommentCount = (TextView) v.findViewById(R.id.id_layout_adapter_news_top_pic_bottom_text_commentcount);
					topPicBottomTextViewHolder.mTips = (TextView) v.findViewById(R.id.id_layout_adapter_news_top_pic_bottom_text_tips);
					v.setTag(topPicBottomTextViewHolder);
				}
				TopPicBottomTextViewHolder topPicBottomTextViewHolder = (TopPicBottomTextViewHolder) v.getTag();
				// New layout params are set on every bind because a recycled row may still carry
				// the height from a different item.
				topPicBottomTextViewHolder.mCover.setLayoutParams(new LinearLayout.LayoutParams(mTopPicBottomTextImgWidth,mTopPicBottomTextImgHeight));
				mImageLoader.displayImage(articleDbWarpper.Ico, topPicBottomTextViewHolder.mCover, mOptions);
				topPicBottomTextViewHolder.mTitle.setText(articleDbWarpper.Title);
				topPicBottomTextViewHolder.mContent.setText(Html.fromHtml(articleDbWarpper.Summary));
				if(articleDbWarpper.CommentCount > 0){
					topPicBottomTextViewHolder.mCommentCount.setVisibility(View.VISIBLE);
					topPicBottomTextViewHolder.mCommentCount.setText(String.format(mContext.getString(R.string.newsfragment_comment_num), articleDbWarpper.CommentCount));
				}else{
					topPicBottomTextViewHolder.mCommentCount.setVisibility(View.GONE);
				}
				if(!TextUtils.isEmpty(articleDbWarpper.Tips)){
					topPicBottomTextViewHolder.mTips.setVisibility(View.VISIBLE);
					topPicBottomTextViewHolder.mTips.setText(articleDbWarpper.Tips);
				}else{
					topPicBottomTextViewHolder.mTips.setVisibility(View.GONE);
				}
			}
				break;
			case PIC_SET:
			{
				// Sized like the full-width cover but from one third-width cell, e.g. a 640x360
				// icon on a 326-pixel cell gives 326 * 360 / 640 = 183.
				if(articleDbWarpper.IcoWidth > 0 && articleDbWarpper.IcoHeight > 0){
					mPicSetImgHeight = mPicSetImgWidth * articleDbWarpper.IcoHeight / articleDbWarpper.IcoWidth;
				}else{
					// With no icon size, the cells use a 6:5 width-to-height box, e.g. 326 * 5 / 6
					// = 271.
					mPicSetImgHeight = mPicSetImgWidth * 5 /6;
				}
				if (v == null)
				{
					PicSetViewHolder picSetViewHolder = new PicSetViewHolder();
					v = LayoutInflater.from(mContext).inflate(R.layout.layout_adapter_news_pic_set, null);
					picSetViewHolder.mPicIv1 = (ImageView) v.findViewById(R.id.pic_iv1);
					picSetViewHolder.mPicIv2 = (ImageView) v.findViewById(R.id.pic_iv2);
					picSetViewHolder.mPicIv3 = (ImageView) v.findViewById(R.id.pic_iv3);
					picSetViewHolder.mTitle = (TextView) v.findViewById(R.id.id_layout_adapter_news_pic_set_title);
					picSetViewHolder.mContent = (TextView) v.findViewById(R.id.id_layout_adapter_news_pic_set_content);
					picSetViewHolder.mCommentCount = (TextView) v.findViewById(R.id.id_layout_adapter_news_pic_set_commentcount);
					picSetViewHolder.mTips = (TextView) v.findViewById(R.id.id_layout_adapter_news_pic_set_tips);
					v.setTag(picSetViewHolder);
				}
				PicSetViewHolder picSetViewHolder = (PicSetViewHolder) v.getTag();
				// One params object is shared by the three ImageViews, so all three cells always
				// have the same size.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mPicSetImgWidth,mPicSetImgHeight);
				picSetViewHolder.mPicIv1.setLayoutParams(layoutParams);
				picSetViewHolder.mPicIv2.setLayoutParams(layoutParams);
				picSetViewHolder.mPicIv3.setLayoutParams(layoutParams);
				// At most three preview pictures are shown. Fewer pictures leave the later slots
				// empty, cleared below of any picture a recycled row still shows.
				for(int i = 0 ; i<articleDbWarpper.ArticlePreviewPictures.size() && i<3 ;i++){
					switch (i)
					{
						case 0:
							mImageLoader.displayImage(articleDbWarpper.ArticlePreviewPictures.get(0).PicPath,
									picSetViewHolder.mPicIv1, mOptions);
							break;
						case 1:
							mImageLoader.displayImage(articleDbWarpper.ArticlePreviewPictures.get(1).PicPath,
									picSetViewHolder.mPicIv2, mOptions);
							break;
						case 2:
							mImageLoader.displayImage(articleDbWarpper.ArticlePreviewPictures.get(2).PicPath,
									picSetViewHolder.mPicIv3, mOptions);
							break;
						default:
							break;
					}
				}
				// Each empty slot is cleared separately, from the last one down. E.g. with one
				// preview picture, slots 3 and 2 are cleared, while slot 1 keeps the picture
				// loaded above.
				if(articleDbWarpper.ArticlePreviewPictures.size() < 3)
					mImageLoader.displayImage(null, picSetViewHolder.mPicIv3, mOptions);
				if(articleDbWarpper.ArticlePreviewPictures.size() < 2)
					mImageLoader.displayImage(null, picSetViewHolder.mPicIv2, mOptions);
				if(articleDbWarpper.ArticlePreviewPictures.size() < 1)
					mImageLoader.displayImage(null, picSetViewHolder.mPicIv1, mOptions);
				picSetViewHolder.mTitle.setText(articleDbWarpper.Title);
				picSetViewHolder.mContent.setText(Html.fromHtml(articleDbWarpper.Summary));
				if(articleDbWarpper.CommentCount > 0){
					picSetViewHolder.mCommentCount.setVisibility(View.VISIBLE);
					picSetViewHolder.mCommentCount.setText(String.format(mContext.getString(R.string.newsfragment_comment_num), articleDbWarpper.CommentCount));
				}else{
					picSetViewHolder.mCommentCount.setVisibility(View.GONE);
				}
				if(!TextUtils.isEmpty(articleDbWarpper.Tips)){
					picSetViewHolder.mTips.setVisibility(View.VISIBLE);
					picSetViewHolder.mTips.setText(articleDbWarpper.Tips);
				}else{
					picSetViewHolder.mTips.setVisibility(View.GONE);
				}
			}
				break;
			default:
				break;
		}
		// The listener is replaced on each bind so a recycled row opens the item it now shows, not
		// the one it showed before.
		v.setOnClickListener(new  ArticleOnClickListener(type, articleDbWarpper));
		return v;
	}

	/**
	 * Holders cache findViewById results for one inflated row and are kept as that row's tag; each
	 * field is filled once, at inflation.
	 */
	private class SpecialTopicViewHolder
	{
		public TextView mSpecialTopicTv;
		//include 1
		public ImageView mInclude1Cover;
		public TextView mInclude1Title;
		public TextView mInclude1Content;
		public TextView mInclude1CommentCount;
		public TextView mInclude1Tips;
		//include 2
		public ImageView mInclude2Cover;
		public TextView mInclude2Title;
		public TextView mInclude2Content;
		public TextView mInclude2CommentCount;
		public TextView mInclude2Tips;
	}

	private class LeftPicRightTextViewHolder
	{
		public ImageView mCover;
		public TextView mTitle;
		public TextView mContent;
		public TextView mCommentCount;
		public TextView mTips;
	}
	
	private class TopPicBottomTextViewHolder
	{
		public ImageView mCover;
		public TextView mTitle;
		public TextView mContent;
		public TextView mCommentCount;
		public TextView mTips;
	}

	private class PicSetViewHolder
	{
		public ImageView mPicIv1;
		public ImageView mPicIv2;
		public ImageView mPicIv3;
		public TextView mTitle;
		public TextView mContent;
		public TextView mCommentCount;
		public TextView mTips;
	}
	
	/**
	 * Captures the view type and the item at bind time, so onClick does not read the adapter's
	 * list, which may have been replaced since.
	 */
	private class ArticleOnClickListener implements View.OnClickListener{
		/**
		 * The -1 default only matters before the constructor runs; every listener built by getView
		 * receives a real view type.
		 */
		private int mType = -1;
		private ArticleDbWarpper mArticleDbWarpper;
		public ArticleOnClickListener(int type,ArticleDbWarpper articleDbWarpper){
			mType = type;
			mArticleDbWarpper = articleDbWarpper;
		}
		@Override
		public void onClick(View v)
		{
			switch (mType)
			{
				// A special topic opens with only its article id, so the target activity has to
				// load the topic's contents itself.
				case SPECIAL_TOPIC:
				{
					Intent i = new Intent(mContext,SpecialActivity.class);
					i.putExtra("article_id", mArticleDbWarpper.ArticleId);
					mContext.startActivity(i);
				}
					break;
				case ARTICLE_LEFT_PIC_RIGHT_TEXT:
				case ARTICLE_TOP_PIC_BOTTOM_TEXT:
				case VIDEO_LEFT_PIC_RIGHT_TEXT:
				case VIDEO_TOP_PIC_BOTTOM_TEXT:
				{
					Intent intent = new Intent(mContext, ArticleActivity.class);
					// Articles and videos pass the whole wrapper as well as its id. Passing the
					// wrapper this way needs ArticleDbWarpper to be Serializable or Parcelable.
					intent.putExtra("data_articleDbWarpper", mArticleDbWarpper);
					intent.putExtra("data_articleId", mArticleDbWarpper.ArticleId);
					mContext.startActivity(intent);
				}
					break;
				case PIC_SET:
				{
					// A picture set passes only the wrapper, without a separate id extra.
					Intent intent = new Intent(mContext, PictureSetActivity.class);
					intent.putExtra("data_articleDbWarpper", mArticleDbWarpper);
					mContext.startActivity(intent);
				}
					break;
				default:
					break;
			}
			
		}
		
	}
}
