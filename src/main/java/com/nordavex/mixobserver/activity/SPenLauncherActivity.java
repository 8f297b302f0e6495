/*
 * Hosts a full-screen drawing canvas built on the pen SDK. onCreate reads orientation, canvas size
 * and a background image path from the launching intent, builds a one-page note document shown in
 * a surface view, and layers pen and eraser setting panels over it. The title buttons switch the
 * tool action, toggle the panels, step through page history, close the activity, or open a
 * save/share menu whose save item captures the page, stacks a drawable under it and writes a JPEG.
 * The views and documents built in onCreate are shared by every listener, and onDestroy closes
 * them.
 */
package com.nordavex.mixobserver.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nordavex.mixobserver.Constant;
import com.nordavex.mixobserver.util.SPenUtils;
import com.nordavex.mixobserver.util.Util;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pen.Spen;
import com.samsung.android.sdk.pen.SpenSettingEraserInfo;
import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.document.SpenNoteDoc;
import com.samsung.android.sdk.pen.document.SpenPageDoc;
import com.samsung.android.sdk.pen.engine.SpenColorPickerListener;
import com.samsung.android.sdk.pen.engine.SpenSurfaceView;
import com.samsung.android.sdk.pen.settingui.SpenSettingEraserLayout;
import com.samsung.android.sdk.pen.settingui.SpenSettingPenLayout;

import java.io.File;
import java.io.IOException;

public class SPenLauncherActivity extends Activity {

    private final int REQUEST_CODE_SAVE_AND_SHARE = 100;

    /**
     * onMenuItemClick maps menu item ids to these action codes before switching on them.
     */
    public static final int ACTION_SPEN_SAVE = 0;
    public static final int ACTION_SPEN_SHARE2WEIXIN = 1;
    public static final int ACTION_SPEN_SHARE2WEIBO = 2;
    public static final int ACTION_SPEN_SHARE_MORE = 3;

    // Spen basic
    private Context mContext;
    // Tool type whose action the pen and eraser buttons switch (S-Pen by default)
    private int mToolType = 2;
    
    // Spen View
    private SpenSurfaceView mSpenSurfaceView;
    
    // Spen Document
    private SpenNoteDoc mSpenNoteDoc;
    private SpenPageDoc mSpenPageDoc;
    
    // Spen Pen Setting View
    private SpenSettingPenLayout mPenSettingView;
    
    // Spen Eraser Setting View
    private SpenSettingEraserLayout mEraserSettingView;
    
    // Title buttons
    private ImageView mUndoBtn;
    private ImageView mRedoBtn;
    private ImageView mCloseBtn;
    private ImageView mPenBtn;
    private ImageView mEraserBtn;
    private ImageView mSaveShareBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout and every view id below are looked up by resource name through Util, so each
        // name must match a resource in the package.
        setContentView(Util.getResourceValueByName(this, "spen_launcher", "layout"));
        mContext = this;

        String orientation = getIntent().getStringExtra("current_spen_orientation");
        // Width and height default to 0 when the extras are absent; both are later passed straight
        // to the SpenNoteDoc constructor.
        int width = getIntent().getIntExtra("current_spen_width", 0);
        int height = getIntent().getIntExtra("current_spen_height", 0);
        String bg_path = getIntent().getStringExtra("current_spen_background");

        // Any value other than "landscape", including a missing extra (null), falls to the
        // sensor-portrait branch.
        if ("landscape".equals(orientation)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // This stays false when initialization reports the device unsupported, so the
        // finger-drawing fallback at the end of onCreate applies to those devices too.
        boolean isSpenFeatureEnabled = false;
        Spen spenPackage = new Spen();
        try {
            // initialize must succeed before isFeatureEnabled is asked whether pen hardware is
            // present.
            spenPackage.initialize(this);
            isSpenFeatureEnabled = spenPackage.isFeatureEnabled(Spen.DEVICE_PEN);
        } catch (SsdkUnsupportedException e) {
            // When the helper returns true, onCreate returns before any view is built; otherwise
            // setup continues without pen support.
            if (SPenUtils.processUnsupportedException(this, e) == true) {
                return;
            }
        } catch (Exception e) {
            // Any other initialization failure ends the activity.
            SPenUtils.LOG("Cannot initialize Spen.");
            e.printStackTrace();
            finish();
            return;
        }

        // The frame holds the two setting panels, while the relative layout holds the drawing
        // surface and is handed to each panel's constructor.
        FrameLayout spenViewContainer = (FrameLayout) findViewById(Util.getResourceValueByName(mContext, "spenViewContainer", "id"));
        RelativeLayout spenViewLayout = (RelativeLayout) findViewById(Util.getResourceValueByName(mContext, "spenViewLayout", "id"));
        // Initialize Pen settings View
        mPenSettingView = new SpenSettingPenLayout(mContext, new String(), spenViewLayout);
        if (mPenSettingView == null) 
        {
            SPenUtils.LOG("Cannot create new PenSettingView.");
            finish();
        }

        // Initialize Eraser settings View
        mEraserSettingView = new SpenSettingEraserLayout(mContext, new String(), spenViewLayout);
        if (mEraserSettingView == null) 
        {
            SPenUtils.LOG("Cannot create new EraserSettingView.");
            finish();
        }

        spenViewContainer.addView(mPenSettingView);
        spenViewContainer.addView(mEraserSettingView);

        // Initialize SpenSurfaceView
        mSpenSurfaceView = new SpenSurfaceView(mContext);
        if (mSpenSurfaceView == null) 
        {
            SPenUtils.LOG("Cannot create new SpenSurfaceView.");
            finish();
        }
        spenViewLayout.addView(mSpenSurfaceView);

        // Set the PenSettingView on the SpenSurfaceView
        mPenSettingView.setCanvasView(mSpenSurfaceView);
        
        // Set the EraserSettingView on the SpenSurfaceView
        mEraserSettingView.setCanvasView(mSpenSurfaceView);

        // Create SpenNoteDoc
        try 
        {
            // The canvas size comes from the intent extras read above.
            mSpenNoteDoc = new SpenNoteDoc(mContext, width, height);
        } 
        catch (IOException e) 
        {
            SPenUtils.LOG("Cannot create new NoteDoc");
            e.printStackTrace();
            finish();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }

        // add page to Note
        mSpenPageDoc = mSpenNoteDoc.appendPage();
        // The page gets an opaque light background colour, then the image at bg_path on top of it.
        mSpenPageDoc.setBackgroundColor(0xFFD6E6F5);
        mSpenPageDoc.setBackgroundImage(bg_path);
        // clear history for undo & redo
        mSpenPageDoc.clearHistory();
        // Set PageDoc to View
        mSpenSurfaceView.setPageDoc(mSpenPageDoc, true);

        // Initialize pen and eraser settings
        initSettingInfo();

        // Set color picker listener
        mSpenSurfaceView.setColorPickerListener(mColorPickerListener);
        // Set History listener
        mSpenPageDoc.setHistoryListener(mHistoryListener);
        mEraserSettingView.setEraserListener(mEraserListener);

        // Register the listeners
        mSaveShareBtn = (ImageView) findViewById(Util.getResourceValueByName(mContext, "spenSaveShareBtn", "id"));
        // All buttons are looked up only after the page exists, because their enabled state is
        // read from its history.
        mSaveShareBtn.setOnClickListener(mSaveShareBtnClickListener);
        mUndoBtn = (ImageView) findViewById(Util.getResourceValueByName(mContext, "spenUndoBtn", "id"));
        mUndoBtn.setOnClickListener(undoNredoBtnClickListener);
        mUndoBtn.setEnabled(mSpenPageDoc.isUndoable());
        mRedoBtn = (ImageView) findViewById(Util.getResourceValueByName(mContext, "spenRedoBtn", "id"));
        mRedoBtn.setOnClickListener(undoNredoBtnClickListener);
        mRedoBtn.setEnabled(mSpenPageDoc.isRedoable());
        mCloseBtn = (ImageView) findViewById(Util.getResourceValueByName(mContext, "spenCloseBtn", "id"));
        mCloseBtn.setOnClickListener(mCloseBtnClickListener);
        mPenBtn = (ImageView) findViewById(Util.getResourceValueByName(mContext, "spenPenBtn", "id"));
        mPenBtn.setOnClickListener(mPenBtnClickListener);
        mEraserBtn = (ImageView) findViewById(Util.getResourceValueByName(mContext, "spenEraserBtn", "id"));
        mEraserBtn.setOnClickListener(mEraserBtnClickListener);
        // Starts with the pen button marked and both panels hidden.
        selectButton(mPenBtn);
        if (isSpenFeatureEnabled == false) 
        {
            // Without pen support, finger input is set to draw strokes, and the pen and eraser
            // buttons then switch the finger's action instead.
            mToolType = SpenSurfaceView.TOOL_FINGER;
            mSpenSurfaceView.setToolTypeAction(mToolType, SpenSurfaceView.ACTION_STROKE);
            Toast.makeText(mContext,
                    "设备不支持S-Pen\n"+"您可以尝试使用手指涂鸦",
                    Toast.LENGTH_SHORT).show();
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result that carries no data is logged.
        if (resultCode == RESULT_OK && data == null) {
            SPenUtils.LOG("Cannot find the image");
        }
    }

    @Override
    protected void onDestroy() {
        // The panels and surface are closed before the note document, and the surface and document
        // fields are cleared so they are not closed twice.
        super.onDestroy();
        if (mPenSettingView != null) 
        {
            mPenSettingView.close();
        }
        if (mEraserSettingView != null) 
        {
            mEraserSettingView.close();
        }
        if (mSpenSurfaceView != null) 
        {
            mSpenSurfaceView.close();
            mSpenSurfaceView = null;
        }
        if (mSpenNoteDoc != null) 
        {
            try 
            {
                mSpenNoteDoc.close();
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
            mSpenNoteDoc = null;
        }
    }


    /**
     * The same info objects go to both the surface and the matching panel, so the canvas and panel
     * start in agreement: a blue pen of size 10 and an eraser of size 30.
     */
    private void initSettingInfo() 
    {
        // Initialize pen setting
        SpenSettingPenInfo penInfo = new SpenSettingPenInfo();
        penInfo.color = Color.BLUE;
        penInfo.size = 10;
        mSpenSurfaceView.setPenSettingInfo(penInfo);
        mPenSettingView.setInfo(penInfo);
        // Initialize eraser setting
        SpenSettingEraserInfo eraserInfo = new SpenSettingEraserInfo();
        eraserInfo.size = 30;
        mSpenSurfaceView.setEraserSettingInfo(eraserInfo);
        mEraserSettingView.setInfo(eraserInfo);
    }

    /**
     * Marks only v as selected among the pen and eraser buttons and hides both panels, so a tool
     * switch never leaves a panel open.
     */
    private void selectButton(View v) {
        mPenBtn.setSelected(false);
        mEraserBtn.setSelected(false);
        v.setSelected(true);
        closeSettingView();
    }
    
    private void closeSettingView() {        
        mEraserSettingView.setVisibility(View.GONE);
        mPenSettingView.setVisibility(View.GONE);
    }
    
    private final View.OnClickListener mCloseBtnClickListener = new View.OnClickListener() 
    { 
        @Override 
        public void onClick(View v) 
        { 
            finish();
        }
    }; 

    /**
     * A first tap while erasing switches the tool to stroke without opening a panel; a tap while
     * already stroking toggles the pen panel.
     */
    private final View.OnClickListener mPenBtnClickListener = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v) 
        {
            // Set the type stroke
            if (mSpenSurfaceView.getToolTypeAction(mToolType) == SpenSurfaceView.ACTION_STROKE) 
            {
                if (mPenSettingView.isShown()) 
                {
                    mPenSettingView.setVisibility(View.GONE);
                }
                else 
                {
                    mPenSettingView.setViewMode(2);
                    mPenSettingView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                selectButton(mPenBtn);
                mSpenSurfaceView.setToolTypeAction(mToolType, SpenSurfaceView.ACTION_STROKE);
            }
        }
    };

    /**
     * Mirrors the pen button: the first tap switches to erasing, and later taps toggle the eraser
     * panel.
     */
    private final View.OnClickListener mEraserBtnClickListener = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v) 
        {
            // Set the type eraser
            if (mSpenSurfaceView.getToolTypeAction(mToolType) == SpenSurfaceView.ACTION_ERASER) 
            {
                if (mEraserSettingView.isShown()) 
                {
                    mEraserSettingView.setVisibility(View.GONE);
                }
                else 
                {
                    mEraserSettingView.setViewMode(0);
                    mEraserSettingView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                selectButton(mEraserBtn);
                mSpenSurfaceView.setToolTypeAction(mToolType, SpenSurfaceView.ACTION_ERASER);
            }
        }
    };

    /**
     * A new popup menu is built on each tap and anchored to the tapped button.
     */
    private final View.OnClickListener mSaveShareBtnClickListener = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v) 
        {
            PopupMenu saveShareMenu = new PopupMenu(SPenLauncherActivity.this, v);
            saveShareMenu.inflate(Util.getResourceMenu(SPenLauncherActivity.this, "spen_share_menu"));
            saveShareMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    boolean flag = false;
                    int action = -1;
                    int id = item.getItemId();
                    // Item ids are resolved by name at click time; an id that matches none leaves
                    // action at -1, so the handler returns false.
                    if (id == Util.getResourceId(SPenLauncherActivity.this, "spen_save")) {
                        action = ACTION_SPEN_SAVE;
                    } else if (id == Util.getResourceId(SPenLauncherActivity.this, "spen_share2weixin")) {
                        action = ACTION_SPEN_SHARE2WEIXIN;
                    } else if (id == Util.getResourceId(SPenLauncherActivity.this, "spen_share2weibo")) {
                        action = ACTION_SPEN_SHARE2WEIBO;
                    } else if (id == Util.getResourceId(SPenLauncherActivity.this, "spen_share_more")) {
                        action = ACTION_SPEN_SHARE_MORE;
                    }
                    switch (action) {
                    case ACTION_SPEN_SAVE:
                        closeSettingView();
                        // The setting panels are hidden before capture.
                        saveShareImage(REQUEST_CODE_SAVE_AND_SHARE);
                        flag = true;
                        break;

                    default:
                        break;
                    }
                    return flag;
                }
            });
            saveShareMenu.show();
        }
    }; 

    /**
     * One listener serves both history buttons and tells them apart by the clicked view.
     */
    private final View.OnClickListener undoNredoBtnClickListener = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v) 
        {
            if (mSpenPageDoc != null) 
            {
                // Undo button
                if (v.equals(mUndoBtn)) 
                {
                    if (mSpenPageDoc.isUndoable()) 
                    {
                        // undo returns what changed, and the surface needs that info to redraw the
                        // affected area.
                        SpenPageDoc.HistoryUpdateInfo[] userData = mSpenPageDoc.undo();
                        mSpenSurfaceView.updateUndo(userData);
                    }
                } 
                // Redo button
                else if (v.equals(mRedoBtn)) 
                {
                    if (mSpenPageDoc.isRedoable()) 
                    {
                        // redo is handled the same way, with its own surface update call.
                        SpenPageDoc.HistoryUpdateInfo[] userData = mSpenPageDoc.redo();
                        mSpenSurfaceView.updateRedo(userData);
                    }
                }
            }
        }
    };
    
    /**
     * Writes the current drawing, with a drawable stacked beneath it, as a JPEG under
     * Constant.BASE_PATH in the Util.SPEN_DIR folder.
     */
    private void saveShareImage(int nRequestCode) {
        File saveDir = new File(Constant.BASE_PATH + File.separator + Util.SPEN_DIR);
        // The folder is created on first use; if it is missing and cannot be made, nothing is
        // saved and only a log line is written.
        if (!saveDir.exists() && !saveDir.mkdirs()) {
            SPenUtils.LOG("Save Path Creation Error");
        } else {
            // A millisecond timestamp names the file, so each save in a new millisecond gets its
            // own file.
            String fileName = System.currentTimeMillis()+ ".jpg";
            String savePath = saveDir.getPath() + File.separator + fileName;
            Bitmap bmpSpenImg = mSpenSurfaceView.capturePage(1);
            Bitmap bmpTailImg = BitmapFactory.decodeResource(getResources(),
                    Util.getResourceValueByName(this, "tail_2d_barcode", "drawable"));
            // The two source bitmaps are recycled right after combining, so the combined bitmap
            // has to be built first.
            Bitmap combineBmp = Util.createVerticalCombineImage(bmpSpenImg, bmpTailImg);
            bmpSpenImg.recycle();
            bmpTailImg.recycle();
            boolean success = Util.saveBitmapToFile(combineBmp, savePath);
            if (success) {
            	// The toast shows the saved path with the SD card path text removed.
            	Util.toastLongMessage("涂鸦已保存到 " + savePath.replaceAll(Util.getSDCardPath(), ""));
            } else {
            	Util.toastMessage("涂鸦保存失败");
            }
            // The combined bitmap is recycled whether or not the write succeeded.
            combineBmp.recycle();
        }
    }

    /**
     * A colour picked on the canvas is copied into the pen panel's info, so the panel shows the
     * new colour.
     */
    private SpenColorPickerListener mColorPickerListener = new SpenColorPickerListener() 
    {
        @Override
        public void onChanged(int color, int x, int y) 
        {
            if (mPenSettingView != null) 
            {
                SpenSettingPenInfo penInfo = mPenSettingView.getInfo();
                penInfo.color = color;
                mPenSettingView.setInfo(penInfo);
            }
        }
    };

    /**
     * Clear-all from the eraser panel empties the page, then redraws the surface so the canvas
     * matches.
     */
    private SpenSettingEraserLayout.EventListener mEraserListener = new SpenSettingEraserLayout.EventListener() 
    {
        @Override
        public void onClearAll() 
        {
            mSpenPageDoc.removeAllObject();
            mSpenSurfaceView.update();
        }
    };

    /**
     * Commits need no handling here; only the undoable and redoable changes drive the buttons.
     */
    private SpenPageDoc.HistoryListener mHistoryListener = new SpenPageDoc.HistoryListener() 
    {
        @Override
        public void onCommit(SpenPageDoc page) 
        {
        }

        @Override
        public void onUndoable(SpenPageDoc page, boolean undoable) 
        {
            mUndoBtn.setEnabled(undoable);
        }

        @Override
        public void onRedoable(SpenPageDoc page, boolean redoable) 
        {
            mRedoBtn.setEnabled(redoable);
        }
    };
    
}
