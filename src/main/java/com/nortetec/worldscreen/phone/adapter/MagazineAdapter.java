/*
 * Backs a list of magazine issues with a database cursor. newView inflates a row and caches its
 * child views in a ViewHolder. bindView rebuilds a MagazineDbWarpper from the cursor's current
 * row, sets the title and issue line according to the download state, and loads the cover image.
 * The adapter starts with no cursor and without auto-requery, so rows appear only after a cursor
 * is supplied. The text and toast helpers are protected, so a subclass can change the wording per
 * state; the state, progress, button, checkbox and panel views in the holder are not set by
 * bindView here.
 */
package com.nortetec.worldscreen.phone.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortetec.worldscreen.phone.R;
import com.nortetec.worldscreen.phone.engine.database.MagazineDbWarpper;
import com.nortetec.worldscreen.phone.util.CommonUtils;
import com.nortetec.worldscreen.phone.util.FileUtils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class MagazineAdapter extends CursorAdapter {
    
    // 列表项中各控件的持有者
    protected class ViewHolder {
        public TextView mName;
        public TextView mIssue;
        public TextView mState;
        public TextView mProgress;
        public ImageView mCover;
        public Button mDownloadButton;
        public CheckBox mCheckBox;
        public ProgressBar mProgressBar;
        public RelativeLayout mDownloadPanel;
    }
    
    protected Context mContext;
    // 用于加载封面的图片加载器
    private ImageLoader mImageLoader;
    private DisplayImageOptions mOptions;
    
    public MagazineAdapter(Context context) {
        
        // Passes a null cursor and false for auto-requery; the cursor has to be provided later
        // through the CursorAdapter methods.
        super(context, null, false);
        mContext = context;
        mImageLoader = ImageLoader.getInstance();
        mOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).resetViewBeforeLoading(true)
                .build();
    }
    
    protected void showMagazineInfo(ViewHolder holder, MagazineDbWarpper item) {
        
        // States that share a case show the same text. Every state shows the normal text colour
        // but 8, so a recycled row drops the downloaded colour. Any state not listed leaves both
        // texts as they were.
        holder.mName.setTextColor(mContext.getResources().getColor(R.color.magazine_issue_normal));
        holder.mIssue.setTextColor(mContext.getResources().getColor(R.color.magazine_issue_normal));
        // State decides the second line: states 0 and 8 show the year and issue, states 2, 4, 6
        // and 9 the downloading text, states 3 and 10 the pause text, and states 1 and 11 the wait
        // text. States 5 and 7 show the pause text and call a toast helper, and that toast appears
        // again each time such a row is bound.
        switch (item.state) {
            
        case 0:
            holder.mName.setText(item.Title);
            holder.mIssue.setText(getMagazineIssue(item));
            holder.mName.setTextColor(mContext.getResources().getColor(R.color.magazine_issue_normal));
            holder.mIssue.setTextColor(mContext.getResources().getColor(R.color.magazine_issue_normal));
            break;
        case 8:
            holder.mName.setText(item.Title);
            holder.mIssue.setText(getMagazineIssue(item));
            holder.mName.setTextColor(mContext.getResources().getColor(R.color.magazine_issue_downloaded));
            holder.mIssue.setTextColor(mContext.getResources().getColor(R.color.magazine_issue_downloaded));
            break;
        case 2:
        case 4:
        case 6:
        case 9:
            holder.mName.setText(item.Title);
            holder.mIssue.setText(getDownloadingText(holder));
            break;
        case 3:
        case 10:
            holder.mName.setText(item.Title);
            holder.mIssue.setText(getPauseText(holder));
            break;
        case 1:
        case 11:
            holder.mName.setText(item.Title);
            holder.mIssue.setText(getWaitText(holder));
            break;
        case 5:
            showDownloadErrorToast();
            holder.mName.setText(item.Title);
            holder.mIssue.setText(getPauseText(holder));
            break;
        case 7:
            showDownloadUnrarErrorToast();
            holder.mName.setText(item.Title);
            holder.mIssue.setText(getPauseText(holder));
            break;
        }
    }
    
    /**
     * Fills the magazine_issue resource string with the year first, then the issue.
     */
    protected String getMagazineIssue(MagazineDbWarpper item) {
        
        return mContext.getResources().getString(R.string.magazine_issue, item.ItemYear, item.Issue);
    }
    
    /**
     * These text helpers ignore the holder and return a fixed resource string.
     */
    protected String getWaitText(ViewHolder holder) {
        
        return mContext.getResources().getString(R.string.magazine_download_wait);
    }
    
    protected String getPauseText(ViewHolder holder) {
        
        return mContext.getResources().getString(R.string.magazine_download_pause);
    }
    
    protected String getDownloadingText(ViewHolder holder) {
        
        return mContext.getResources().getString(R.string.magazine_downloading);
    }
    
    protected void showDownloadErrorToast() {
        
        CommonUtils.showToast(mContext, mContext.getString(R.string.download_error));
    }
    
    protected void showDownloadUnrarErrorToast() {
        
        CommonUtils.showToast(mContext, mContext.getString(R.string.download_unrar_error));
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        
        // Inflating against the parent without attaching lets the row use the parent's layout
        // params; CursorAdapter adds the view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_magazine, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.mName = (TextView) view.findViewById(R.id.magazine_name);
        holder.mIssue = (TextView) view.findViewById(R.id.magazine_issue);
        holder.mState = (TextView) view.findViewById(R.id.magazine_download_state);
        holder.mProgress = (TextView) view.findViewById(R.id.magazine_download_progress);
        holder.mCover = (ImageView) view.findViewById(R.id.magazine_cover);
        holder.mDownloadButton = (Button) view.findViewById(R.id.magazine_download_button);
        holder.mCheckBox = (CheckBox) view.findViewById(R.id.check_box);
        holder.mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        holder.mDownloadPanel = (RelativeLayout) view.findViewById(R.id.magazine_download_panel);
        view.setTag(holder);
        return view;
    }
    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        
        ViewHolder holder = (ViewHolder) view.getTag();
        // CursorAdapter has already moved the cursor to this row's position, so restore reads this
        // row; a new wrapper is built on every bind.
        MagazineDbWarpper magazine = new MagazineDbWarpper().restore(cursor);
        // 处理刊物名称和刊期
        showMagazineInfo(holder, magazine);
        // 处理封面
        String coverUrl = CommonUtils.getValidImageUrl(mContext, magazine.ItemCover);
        mImageLoader.displayImage(coverUrl, holder.mCover, mOptions, new ImageLoadingListener() {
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
    }
}
