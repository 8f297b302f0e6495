/*
 * Shows a downloaded book page by page. onCreate loads the book named by the Intent and opens it
 * at the first page of the requested chapter, or finishes with a message when there is nothing to
 * show. showPage then does all the drawing and reports chapter changes to the application. onClick
 * steps through the pages or opens the doodle screen, and onPause saves the reading position when
 * the screen is finishing. Pages on disk are decoded here through BigPageCache, and ImageLoader
 * fetches the missing ones.
 */
package com.nordavex.mixobserver.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordavex.mixobserver.Constant;
import com.nordavex.mixobserver.MixPlayerApplication;
import com.nordavex.mixobserver.data.BigPageCache;
import com.nordavex.mixobserver.download.DownloadManager;
import com.nordavex.mixobserver.entity.PublicationEntity;
import com.nordavex.mixobserver.util.Util;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;

/**
 * A PLAIN reader standing in for the full interactive reader engine, whose page objects (video,
 * audio, slide show, image pan, ...) are not rebuilt. It shows the pages MIX.xml lists, one image
 * at a time with previous/next buttons, starting at the chapter "current_chapter". A page not
 * downloaded yet is loaded from "url_root" + its path. The chapter read is recorded with
 * setCurrentChapterId and saved with updateReadChapterDataBase when the reader is left. The
 * doodle button opens SPenLauncherActivity on the current page.
 */
public class MagazineContentPageActivity extends Activity implements View.OnClickListener {

    private MixPlayerApplication mApp;
    private PublicationEntity mBook;
    private List<PublicationEntity.Page> mPages;
    private String mUrlRoot;
    private int mIndex = 0;
    private int mChapterId = -1;

    private TextView mTitleView;
    private ImageView mPageView;
    private TextView mNumberView;
    private View mPrevBtn;
    private View mNextBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Util.getResourceValueByName(this, "magazine_content_page", "layout"));
        mApp = (MixPlayerApplication) getApplication();

        mTitleView = (TextView) findViewById(Util.getResourceValueByName(this, "mix_page_title", "id"));
        mPageView = (ImageView) findViewById(Util.getResourceValueByName(this, "mix_page_image", "id"));
        mNumberView = (TextView) findViewById(Util.getResourceValueByName(this, "mix_page_number", "id"));
        mPrevBtn = findViewById(Util.getResourceValueByName(this, "mix_page_prev", "id"));
        mNextBtn = findViewById(Util.getResourceValueByName(this, "mix_page_next", "id"));
        mPrevBtn.setOnClickListener(this);
        mNextBtn.setOnClickListener(this);
        findViewById(Util.getResourceValueByName(this, "mix_page_doodle", "id")).setOnClickListener(this);

        // The book folder is <current_book_path><folder without its leading "/">, as the openers
        // check it; the folder is also the book's download id.
        Intent intent = getIntent();
        String folder = intent.getStringExtra(Constant.KEY_CURRENT_BOOK_FOLDER);
        String path = intent.getStringExtra(Constant.KEY_CURRENT_BOOK_PATH);
        mUrlRoot = intent.getStringExtra(Constant.KEY_URL_ROOT);
        if (folder != null) {
            // The id is the folder as it was received, while the directory uses the folder without
            // its leading slash: folder "/mag1" with path "/sd/books/" reads
            // "/sd/books/mag1/MIX.xml" under the id "/mag1".
            mBook = DownloadManager.getPublicationEntity(folder, path == null ? "" : path,
                    folder.indexOf("/") == 0 ? folder.substring(1) : folder);
        }
        // A missing folder extra, an unreadable MIX.xml or a book with no pages all end here,
        // before any field that showPage uses is set.
        if (mBook == null || mBook.getPages().isEmpty()) {
            Toast.makeText(this, getString(Util.getResourceValueByName(this, "mix_reader_no_book", "string")),
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        mPages = mBook.getPages();

        // Resume at the first page of the saved chapter; an unknown chapter starts the book.
        int chapter = intent.getIntExtra(Constant.KEY_CURRENT_CHAPTER, 0);
        // start stays 0 when no page carries the chapter id, for example the default 0, since
        // chapter ids run from 1.
        int start = 0;
        for (int i = 0; i < mPages.size(); i++) {
            if (mPages.get(i).chapterId == chapter) {
                start = i;
                break;
            }
        }
        showPage(start);
    }

    private void showPage(int index) {
        mIndex = index;
        PublicationEntity.Page page = mPages.get(index);
        PublicationEntity.Chapter chapter = mBook.getChapter(page.chapterId);
        // The application is told only when the chapter changes, so paging inside a chapter does
        // not report it again; mChapterId starts at -1, so the first page shown always reports.
        if (page.chapterId != mChapterId) {
            mChapterId = page.chapterId;
            mApp.setCurrentChapterId(mChapterId);
        }
        // The lookup always finds the page's own chapter, because page.chapterId was set from that
        // chapter during parsing; a chapter without a title shows the book's title instead.
        mTitleView.setText(chapter.title == null ? mBook.title : chapter.title);
        mNumberView.setText((index + 1) + " / " + mPages.size());
        // The buttons at either end are disabled, so on page 1 of 10 only next works; onClick
        // checks the bounds again as well.
        mPrevBtn.setEnabled(index > 0);
        mNextBtn.setEnabled(index < mPages.size() - 1);

        // Any pending ImageLoader request for this view is cancelled first, so a slow download of
        // an earlier page cannot replace the page shown now.
        ImageLoader.getInstance().cancelDisplayTask(mPageView);
        File file = new File(mBook.bookDir + page.src);
        if (file.exists()) {
            mPageView.setImageBitmap(loadPage(file.getPath()));
        } else {
            mPageView.setImageBitmap(null);
            ImageLoader.getInstance().displayImage(mUrlRoot + page.src, mPageView);
        }
    }

    /**
     * Decodes the page scaled down to about the screen's size and keeps it in BigPageCache.
     */
    private Bitmap loadPage(String path) {
        Bitmap bitmap = BigPageCache.getInstance().get(path);
        if (bitmap != null)
            return bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // The sample size doubles only while halving again still leaves both sides at least the
        // screen's size. A 4000x3000 page on a 1000x700 screen gets a sample size of 4 and decodes
        // at 1000x750. An unreadable file leaves outWidth at -1, so the loop stops at 1 and
        // decodeFile returns null, which is not cached.
        while (options.outWidth / (options.inSampleSize * 2) >= mApp.getScreenWidth()
                && options.outHeight / (options.inSampleSize * 2) >= mApp.getScreenHeight()) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap != null)
            BigPageCache.getInstance().put(path, bitmap);
        return bitmap;
    }

    @Override
    public void onClick(View v) {
        if (v == mPrevBtn) {
            if (mIndex > 0)
                showPage(mIndex - 1);
        } else if (v == mNextBtn) {
            if (mIndex < mPages.size() - 1)
                showPage(mIndex + 1);
        } else {
            // Any other clicked view is the doodle button, the only other view given this
            // listener.
            startDoodle();
        }
    }

    /**
     * Opens the doodle screen with the current page as its background, at the page's shown size.
     */
    private void startDoodle() {
        File file = new File(mBook.bookDir + mPages.get(mIndex).src);
        Bitmap bitmap = file.exists() ? loadPage(file.getPath()) : null;
        // Without a local page, the doodle takes the image view's size and gets no background
        // path. Landscape is chosen only when the width exceeds the height, so a square page opens
        // in portrait.
        int width = bitmap != null ? bitmap.getWidth() : mPageView.getWidth();
        int height = bitmap != null ? bitmap.getHeight() : mPageView.getHeight();
        Intent intent = new Intent(this, SPenLauncherActivity.class);
        intent.putExtra("current_spen_orientation", width > height ? "landscape" : "portrait");
        intent.putExtra("current_spen_width", width);
        intent.putExtra("current_spen_height", height);
        intent.putExtra("current_spen_background", bitmap != null ? file.getPath() : null);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The reading position is saved once, when the reader is left; it is written nowhere else.
        if (isFinishing() && mChapterId != -1) {
            mApp.updateReadChapterDataBase();
        }
    }
}
