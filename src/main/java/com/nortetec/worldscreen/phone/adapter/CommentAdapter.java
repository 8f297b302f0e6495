/*
 * Binds a list of top-level comments to rows that show the avatar, nickname, text, relative time,
 * a like count and up to three nested replies through a SubCommentAdapter. Two maps keyed by
 * comment id keep per-row UI state across view recycling: whether a comment's replies are
 * expanded, and whether the user liked it in this adapter's lifetime. Expanding, liking, replying
 * and reporting are forwarded to the hosting CommentActivity, so the context must be one. setData
 * keeps the expanded flags, so a refreshed list stays expanded. The row menu button opens a popup
 * whose reply action stores the target comment id, exposed through getCurrentParentId.
 */
package com.nortetec.worldscreen.phone.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordavex.mixobserver.MixPlayerApplication;
import com.nortetec.worldscreen.phone.CommentActivity;
import com.nortetec.worldscreen.phone.R;
import com.nortetec.worldscreen.phone.engine.database.CommentDbWarpper;
import com.nortetec.worldscreen.phone.util.CommonUtils;
import com.nortetec.worldscreen.phone.util.FileUtils;
import com.nortetec.worldscreen.phone.widget.ChildListView;
import com.nortetec.worldscreen.phone.widget.CircleImageView;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class CommentAdapter extends BaseAdapter 
{
    private Handler mHandler = new Handler();
    private Context mContext;
    private List<CommentDbWarpper> mCommentDbWarppers;
    // 用于加载头像的图片加载器
    private ImageLoader mImageLoader;
    private DisplayImageOptions mOptions;
    
    /**
     * Expanded flag per comment id; false means the comment's ChildList is cut down in place to
     * its first three replies whenever the row is bound.
     */
    private ConcurrentHashMap<Long, Boolean> mIsSubMoreShow = new ConcurrentHashMap<Long, Boolean>();
    /**
     * Like flag per comment id; it only becomes true through a like tap in a row, and setData sets
     * it back to false for every comment in the new list.
     */
    private ConcurrentHashMap<Long, Boolean> mIsLiked = new ConcurrentHashMap<Long, Boolean>();
    
    private PopupWindow popupWindow;
    /**
     * Id of the comment a reply goes to; 0 means none. The popup's reply action sets it and
     * hidePopupWindow clears it.
     */
    private long mCurrentParentId = 0;
    
    /**
     * Seeds both maps with false for every comment so the unboxing lookups in getView have an
     * entry; a null list gives a count of 0.
     */
    public CommentAdapter(Context context, List<CommentDbWarpper> list) {
        this.mContext = context;
        mImageLoader = ImageLoader.getInstance();
        
        // Avatars are cached in memory and on disk, and the view is cleared before loading so a
        // recycled row does not briefly show the previous user's avatar.
        mOptions = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .resetViewBeforeLoading(true)
        .build();

        mCommentDbWarppers = list;
        mIsSubMoreShow.clear();
        if(list != null){
            for (CommentDbWarpper comment : list) {
                mIsSubMoreShow.put(comment.CommentId, false);
            }
        }
        
        mIsLiked.clear();
        if(list != null){
            for (CommentDbWarpper comment : list) {
                mIsLiked.put(comment.CommentId, false);
            }
        }
    }
    
    /**
     * Replaces the list, adding an expanded flag only for new ids so an expanded comment stays
     * expanded after its replies are reloaded. Every like flag in the new list is reset to false.
     * Entries for ids no longer in the list remain in both maps.
     */
    public void setData(List<CommentDbWarpper> list){
        mCommentDbWarppers = list;
        if(list != null){
            for (CommentDbWarpper comment : list) {
                if(!mIsSubMoreShow.containsKey(comment.CommentId)) {
                    mIsSubMoreShow.put(comment.CommentId, false);
                }
                
                mIsLiked.put(comment.CommentId, false);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mCommentDbWarppers == null ? 0 : mCommentDbWarppers.size();
    }

    /**
     * Rows read mCommentDbWarppers by position directly, so getItem and getItemId carry no data.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
    
    /**
     * Holds the id stored by the popup's reply action, or 0 after hidePopupWindow has run.
     */
    public long getCurrentParentId() {
        return mCurrentParentId;
    }

    public void setCurrentParentId(long currentParentId) {
        this.mCurrentParentId = currentParentId;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        
        ViewHolder holder;
        // A convertView without a holder tag is inflated afresh rather than reused.
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.adapter_comment, null);

            holder = new ViewHolder();

            holder.avatar = (CircleImageView) convertView
                    .findViewById(R.id.user_avator);

            holder.nickname = (TextView) convertView.findViewById(R.id.user_name);
            
            holder.comment = (TextView) convertView
                    .findViewById(R.id.comment_content);

            holder.time = (TextView) convertView.findViewById(R.id.comment_time);
            
            holder.like = (ImageView) convertView.findViewById(R.id.like);
            
            holder.liked = (ImageView) convertView.findViewById(R.id.liked);
            
            holder.likeNum = (TextView) convertView.findViewById(R.id.like_num);
            
            holder.btnMore = (ImageButton) convertView.findViewById(R.id.btn_more);
            
            holder.subCommentArea = (RelativeLayout) convertView.findViewById(R.id.sub_comments);
            
            holder.subCommentListView = (ChildListView) convertView.findViewById(R.id.sub_comment_listview);
            
            holder.subCommentMoreArea = (RelativeLayout) convertView.findViewById(R.id.sub_comments_more);
            
            holder.subCommentMoreDefault = (ImageButton) convertView.findViewById(R.id.subcomment_more_default);
            
            holder.splitLine = (ImageView) convertView.findViewById(R.id.comment_split_line_h);
            
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // Each comment passed in through the constructor or setData has entries in both maps,
        // which the Boolean unboxing below relies on.
        final CommentDbWarpper commentDbWarpper = mCommentDbWarppers.get(position);
        
        final ImageButton defaultIb = holder.subCommentMoreDefault;
        // The icon follows the expanded flag because a recycled row may still show another
        // comment's state.
        defaultIb.setImageResource(mIsSubMoreShow.get(commentDbWarpper.CommentId)
                ? R.drawable.subcomment_more_all : R.drawable.subcomment_more_default);
        holder.subCommentMoreDefault.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                // Collapsing trims ChildList in place to indices 0 to 2, removing from the end so
                // the remaining indices stay valid. For example, 7 replies loses indices 6, 5, 4
                // and 3. notifyDataSetChanged then rebinds the rows. Expanding only sets the flag
                // and asks the activity for the full reply list; it leaves ChildList unchanged
                // here.
                if(mIsSubMoreShow.get(commentDbWarpper.CommentId)){
                    mIsSubMoreShow.put(commentDbWarpper.CommentId, false);
                    defaultIb.setImageResource(R.drawable.subcomment_more_default);
                    
                    List<CommentDbWarpper> list = commentDbWarpper.ChildList;
                    if(list != null){
                        for (int i = list.size() - 1; i >= 3; i--) {
                            list.remove(i);
                        }
                    }
                    notifyDataSetChanged();
                }else{
                    mIsSubMoreShow.put(commentDbWarpper.CommentId, true);
                    defaultIb.setImageResource(R.drawable.subcomment_more_all);
                    ((CommentActivity) mContext).getMoreSubComments(commentDbWarpper.CommentId);
                }
                
            }
        });
        
        // The position captured at bind time is used later to look up the comment when a popup
        // action is clicked.
        holder.btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupWindow(position, (ImageButton) v);
            }
        });
        
        final ImageView like = holder.like;
        final ImageView liked = holder.liked;
        final TextView likeNum = holder.likeNum;
        // The like icon is swapped for the liked icon and the count is raised locally at once, for
        // example from 12 to 13. The count lives on the shared comment object, so it survives a
        // rebind. The like icon stays hidden until the flag is reset by setData, so the same row
        // cannot send a second like before then.
        holder.like.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                like.setVisibility(View.GONE);
                liked.setVisibility(View.VISIBLE);
                mIsLiked.put(commentDbWarpper.CommentId, true);
                ((CommentActivity) mContext).sendLike(commentDbWarpper.CommentId, -1);
                likeNum.setTextColor(mContext.getResources().getColor(R.color.font_title_blue));
                commentDbWarpper.CommentActionCount += 1;
                likeNum.setText(String.valueOf(commentDbWarpper.CommentActionCount));
            }
        });
        
        // 加载数据
        // 加载子评论列表，包括数量判断
        holder.subCommentArea.setVisibility(View.GONE);
        // Both reply areas start hidden because a recycled row may have shown them.
        holder.subCommentMoreArea.setVisibility(View.GONE);
        // The last row has no divider. A row with replies also hides it below.
        if(position == mCommentDbWarppers.size() - 1){
            holder.splitLine.setVisibility(View.GONE);
        }else{
            holder.splitLine.setVisibility(View.VISIBLE);
        }
        if(commentDbWarpper.ChildList != null && commentDbWarpper.ChildList.size() > 0){
            
            List<CommentDbWarpper> list = commentDbWarpper.ChildList;
            // When the comment is not expanded, its model list is trimmed to three replies.
            // Removed replies stay gone until the data is reloaded; for example, 5 loaded replies
            // become 3.
            if(!mIsSubMoreShow.get(commentDbWarpper.CommentId) && list != null){
                for (int i = list.size() - 1; i >= 3; i--) {
                    list.remove(i);
                }
            }
            // A new SubCommentAdapter is created on every bind, backed by the same ChildList
            // object.
            SubCommentAdapter adapter = new SubCommentAdapter(mContext, list);
            holder.subCommentListView.setAdapter(adapter);
            
            holder.subCommentArea.setVisibility(View.VISIBLE);
            holder.splitLine.setVisibility(View.GONE);
            // ChildCount, not the loaded list size, decides whether the more control appears. For
            // example, ChildCount 5 with 3 replies loaded shows it.
            if(commentDbWarpper.ChildCount > 3){
                holder.subCommentMoreArea.setVisibility(View.VISIBLE);
            }
        }
        
        if(!TextUtils.isEmpty(commentDbWarpper.Avatar)){
            String avatarUrl = CommonUtils.getValidImageUrl(mContext, commentDbWarpper.Avatar);
            mImageLoader.displayImage(avatarUrl, holder.avatar, mOptions,new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }
                
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // On failure, the file whose name the MD5 generator derives from this URI is
                    // deleted through FileUtils.
                    if (!TextUtils.isEmpty(imageUri)) {
                        String fileName = new Md5FileNameGenerator().generate(imageUri);
                        if (!TextUtils.isEmpty(fileName)) {
                            FileUtils.deleteFiles(fileName);
                        }
                    }
                }
                
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                }
                
                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
            
        } else {
            
            // Without an avatar URL, the placeholder is set directly because no image load runs.
            holder.avatar.setImageResource(R.drawable.account_no_avatar);
        }
        
        // 加载昵称
        holder.nickname.setText(TextUtils.isEmpty(commentDbWarpper.NickName) ? "" : commentDbWarpper.NickName);
        
        // 加载评论内容
        holder.comment.setText(TextUtils.isEmpty(commentDbWarpper.Content) ? "" : commentDbWarpper.Content);
        
        // 加载评论时间
        holder.time.setText(TextUtils.isEmpty(commentDbWarpper.CreateDate) ? "" : CommonUtils.getRelativeDate(mContext,
                CommonUtils.changeServerStringToGMTLong(commentDbWarpper.CreateDate)));
        
        // Icon visibility and colour are set on every bind from the like flag, in both directions,
        // so recycled rows do not keep stale state.
        if(mIsLiked.get(commentDbWarpper.CommentId)){
            holder.like.setVisibility(View.GONE);
            holder.liked.setVisibility(View.VISIBLE);
            holder.likeNum.setTextColor(mContext.getResources().getColor(R.color.font_title_blue));
        }else {
            holder.like.setVisibility(View.VISIBLE);
            holder.liked.setVisibility(View.GONE);
            holder.likeNum.setTextColor(mContext.getResources().getColor(R.color.font_nobel));
        }
        
        holder.likeNum.setText(String.valueOf(commentDbWarpper.CommentActionCount));
        
        return convertView;
    }
    
    /* 自定义控制 */
    private class ViewHolder {
        CircleImageView avatar;
        TextView nickname;
        TextView comment;
        TextView time;
        TextView likeNum;
        ImageView like;
        ImageView liked;
        ImageButton btnMore;
        RelativeLayout subCommentArea;
        ChildListView subCommentListView;
        RelativeLayout subCommentMoreArea;
        ImageButton subCommentMoreDefault;
        ImageView splitLine;
    }
    /*
     * this invoked to call popupwindow for replying and report.
     */ 
    private PopupWindow showPopupWindow(final int pos, ImageButton v) {
        
        // Any open popup is dismissed first, and the parent id is reset to 0, so at most one popup
        // is tracked in popupWindow.
        hidePopupWindow();
        LinearLayout popupLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.popupwindow_comment, null);
        popupLayout.findViewById(R.id.reply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                // hidePopupWindow clears the parent id, so it must run before setCurrentParentId;
                // in the reverse order the reply target would be lost.
                hidePopupWindow();
                setCurrentParentId(mCommentDbWarppers.get(pos).CommentId);
                ((CommentActivity) mContext).showKeyboard();
            }
        });
        
        popupLayout.findViewById(R.id.report).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                hidePopupWindow();
                // The report goes out with the comment's id and 0 as the second argument.
                long commentId = mCommentDbWarppers.get(pos).CommentId;
                ((CommentActivity) mContext).sendReport(commentId, 0);
            }
        });
        
        // popupwindow定位
        int[] location = new int[2];
        popupWindow = new PopupWindow(popupLayout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if(v != null){
            // 获取按钮的屏幕位置
            int[] tmpLocation = new int[2];
            v.getLocationInWindow(tmpLocation);
            // 在屏幕位置基础上校正
            location[0] = MixPlayerApplication.getInstance().getScreenWidth() - (tmpLocation[0] + v.getWidth());
            location[1] = tmpLocation[1] + v.getHeight();
        }
        // On older Android versions, PopupWindow only dismisses on outside touches when it has a
        // background drawable, which it takes only when it is shown.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(v, Gravity.RIGHT | Gravity.TOP, location[0], location[1]);
        popupWindow.setAnimationStyle(R.style.AnimationForbid);
        
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        // update() applies the touch settings made after showAtLocation to the window already on
        // screen.
        popupWindow.update();
        
        return popupWindow;
    }
    
    /**
     * Clears the parent id even when no popup is showing, so calling it also drops any pending
     * reply target.
     */
    public void hidePopupWindow() {
        setCurrentParentId(0);
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }
    
    /**
     * Builds one "nickname： content" line per comment, using a fixed anonymous label for an empty
     * nickname. The final lastIndexOf cut removes the trailing newline, so two comments give "A：
     * hi\nB： yo". A null or empty list returns "".
     */
    private String formatSubComment(List<CommentDbWarpper> comments){
        String result = "";
        if(comments != null && !comments.isEmpty()){
            for(CommentDbWarpper comment : comments){
                result += new StringBuffer()
                .append(TextUtils.isEmpty(comment.NickName) ? "匿名： " : (comment.NickName + "： "))
                .append(TextUtils.isEmpty(comment.Content) ? "" : (comment.Content)).append("\n").toString();
            }
            result = result.substring(0, result.lastIndexOf("\n"));
            return result;
        }
        return "";
    }

}
