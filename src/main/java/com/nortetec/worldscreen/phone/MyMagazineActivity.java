/*
 * Shows the user's saved magazines in a grid fed by a CursorLoader over the magazine content
 * provider, and lets the user open them, resume their downloads or delete them. initView builds
 * the header and grid; initData then binds DownloadService, registers a download listener and a
 * content observer, and starts the loader; onDestroy undoes the binding and both registrations.
 * Any change to the magazine table restarts the loader, so the grid refreshes after deletions or
 * state updates. Tapping an item in states 8 to 11 goes through startDownload, which may queue the
 * download on the service binder, ask for Wi-Fi confirmation or open the reader, while the
 * header's right button toggles the adapter's delete mode.
 */
package com.nortetec.worldscreen.phone;

import android.app.Dialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.nordavex.mixobserver.Constant;
import com.nordavex.mixobserver.MixPlayerApplication;
import com.nordavex.mixobserver.activity.MagazineContentPageActivity;
import com.nordavex.mixobserver.data.BigPageCache;
import com.nordavex.mixobserver.download.DownloadManager;
import com.nordavex.mixobserver.util.Util;
import com.nortetec.worldscreen.phone.adapter.MyMagazineAdapter;
import com.nortetec.worldscreen.phone.common.Common;
import com.nortetec.worldscreen.phone.common.Configs;
import com.nortetec.worldscreen.phone.engine.EventLog;
import com.nortetec.worldscreen.phone.engine.database.MagazineDbWarpper;
import com.nortetec.worldscreen.phone.engine.downloadservice.DownLoadMixResourceListener;
import com.nortetec.worldscreen.phone.engine.downloadservice.DownloadService;
import com.nortetec.worldscreen.phone.provider.MagazineContent;
import com.nortetec.worldscreen.phone.util.CommonUtils;
import com.nortetec.worldscreen.phone.util.FileUtils;
import com.nortetec.worldscreen.phone.widget.CustomHoloLightDialog;
import com.nortetec.worldscreen.phone.widget.HeaderButton;

import java.io.File;
import java.util.List;

/**
 * onClick handles the two header buttons by comparing view ids, and onDownLoadMixResource receives
 * download results from mDataEngineContext after initData registers this activity.
 */
public class MyMagazineActivity extends BaseActivity implements View.OnClickListener, DownLoadMixResourceListener {

    /**
     * The same id is passed to initLoader and restartLoader, so a content change replaces the
     * existing loader instead of adding a second one.
     */
    private static final int LOADER_CODE = 0;
    private View mNoMagazineView;
    private GridView mGridView;
    private MyMagazineAdapter mAdapter;
    private HeaderButton mLeftButton;
    private HeaderButton mRightButton;
    private LoaderManager mLoaderManager;
    /**
     * Stays null until onServiceConnected runs, which is why startDownload and
     * onDownLoadMixResource check it before use.
     */
    private DownloadService.SimpleBinder mSimpleBinder;// service中的Binder对象
    private ServiceConnection mServiceConnection;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 解除该activity和该service的绑定时
        unbindService(mServiceConnection);
        // Removes the listener and observer added in initData so that neither calls back into the
        // destroyed activity.
        mDataEngineContext.delDownLoadMixResourceListener(this);
        getContentResolver().unregisterContentObserver(mContentObserver);
    }

    @Override
    public void initView() {
        setHeaderBackgroundResource(R.drawable.header_gray_bg);
        setHeaderCenterViewText("我的杂志");
        mLeftButton = new HeaderButton(this, R.drawable.header_back_blue_selector);
        setHeaderLeftView(mLeftButton);
        mRightButton = new HeaderButton(this, getString(R.string.edit));
        mRightButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_header_right));
        setHeaderRightView(mRightButton);

        View content = LayoutInflater.from(this).inflate(R.layout.activity_my_magazine, null);
        setContent(content);

        mNoMagazineView = content.findViewById(R.id.no_magazine);

        mGridView = (GridView) content.findViewById(R.id.gridview);
        // A ColorDrawable with color 0 is fully transparent, so pressed grid cells show no
        // selector highlight.
        mGridView.setSelector(new ColorDrawable(0));

        // The adapter starts with no cursor; it receives one in onLoadFinished and the binder in
        // onServiceConnected, whichever happens first.
        mAdapter = new MyMagazineAdapter(this);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(onItemClickListener);
    }

    @Override
    public void initData() {
        mServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast only holds when the service returns its SimpleBinder in the same
                // process.
                mSimpleBinder = (DownloadService.SimpleBinder) service;

                if (mAdapter != null) {
                    mAdapter.setDownloadServiceBinder(mSimpleBinder);
                }

            }
        };

        mDataEngineContext.addDownLoadMixResourceListener(this);
        // With notifyForDescendants false, only notifications on exactly CONTENT_URI trigger
        // onChange, not those on child URIs.
        getContentResolver().registerContentObserver(MagazineContent.Magazine.CONTENT_URI, false, mContentObserver);

        // 该activity和该service进行绑定
        bindService(new Intent(this, DownloadService.class), mServiceConnection, BIND_AUTO_CREATE);

        mLoaderManager = getLoaderManager();
        // initLoader reuses a running loader with this id if one exists, and otherwise creates one
        // through onCreateLoader.
        mLoaderManager.initLoader(LOADER_CODE, null, mLoaderCallbacks);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void onClick(View v) {
        if (mLeftButton.getId() == v.getId()) {
            finish();
        } else if (mRightButton.getId() == v.getId()) {
            // The first tap on the right button enters delete mode and relabels it; a second tap
            // while in delete mode deletes the selected magazines.
            if (mAdapter.isDeleteMode()) {
                new DeleteTask(mAdapter.getDeleteMagazines()).execute();
            } else {
                mRightButton.setText(getString(R.string.delete));
                mAdapter.runDeleteMode();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves delete mode and restores the edit label; only outside delete mode does
        // it close the activity.
        if (mAdapter.isDeleteMode()) {
            mRightButton.setText(getString(R.string.edit));
            mAdapter.exitDeleteMode();
        } else {
            super.onBackPressed();
        }
    }

    @SuppressWarnings("rawtypes")
    private class DeleteTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog mDialog;
        private List<MagazineDbWarpper> mMagazines;

        public DeleteTask(List<MagazineDbWarpper> magazines) {
            mMagazines = magazines;
        }

        @Override
        protected void onPreExecute() {
            mDialog = new ProgressDialog(MyMagazineActivity.this);
            mDialog.setMessage(getString(R.string.delete_dialog_message));
            mDialog.setIndeterminate(false);
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // All selected download tasks are removed from the service in one pass before the
            // folder loop starts.
            for (MagazineDbWarpper magazine : mMagazines) {
                String mixUrl = CommonUtils.getValidItemUrl(MyMagazineActivity.this, magazine.OnlineMixPath);
                mSimpleBinder.deleteDownloadTask(mixUrl);
            }

            for (MagazineDbWarpper magazine : mMagazines) {
                // Only a magazine in state 9 also cancels DownloadManager's current book resource
                // download.
                if (magazine != null && magazine.state == 9) {
                    DownloadManager.getInstance().cancelCurBookResDownload();
                }
                File f = new File(magazine.fileName);
                // The whole parent folder of the magazine's file is removed, not just the file.
                String filepath = f.getParent();
                // Keeps deleting and rechecking every 100 ms while the folder exists (a download
                // may still be writing into it), for at most 5 s, so a folder that cannot be
                // removed does not hold the dialog forever.
                for (int tries = 0; tries < 50 && Util.checkFolder(filepath); tries++) {
                    Util.delFolder(filepath);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Passes the part of the path after the ".WorldScreenPhone" marker, so
                // "/sdcard/.WorldScreenPhone/a/b" gives "/a/b"; a path without it (the app's
                // files folder) is passed whole.
                int marker = filepath.indexOf(".WorldScreenPhone");
                Util.clearXmlCache(marker < 0 ? filepath : filepath.substring(marker
                        + ".WorldScreenPhone".length()));
                // The book resource info cache is cleared after each folder, alongside that
                // folder's XML cache.
                Util.clearBookResInfoCache();
            }
            // Download info is reset only once every selected folder is deleted or given up on.
            mDataEngineContext.resetMagazineDownloadInfo(mMagazines);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute runs on the main thread, so the dialog and header views can be touched
            // here.
            mDialog.dismiss();
            mRightButton.setText(getString(R.string.edit));
            mAdapter.exitDeleteMode();
        }

    }

    private void startDownload(MagazineDbWarpper magazine) {

        // Without a network, no download is queued and the book is opened directly from local
        // files.
        if (CommonUtils.hasNetwork(MyMagazineActivity.this)) {
            // 设置为启用开关，并且使用非wifi
            if (Configs.getWifiDownloadStatus(MyMagazineActivity.this) && Util.getNetworkStatus() != Constant.NETWORK_STATUS_WIFI) {
                // The dialog's OK button opens the book without queuing a download, and the return
                // skips queuing here.
                showWifiConfirmDialog(magazine);
                return;
            }

            // State 8 and a not-yet-bound service both skip queuing, but the book is still opened
            // below.
            if (magazine != null && magazine.state != 8 && mSimpleBinder != null) {
                mSimpleBinder.adjustTasksQueue(CommonUtils.getValidItemUrl(this, magazine.OnlineMixPath), magazine);
            }

        }
        openBook(magazine);
    }

    private void openBook(MagazineDbWarpper magazine) {

        String folder = magazine.folder;
        if (folder != null && magazine != null) {
            BigPageCache.getInstance().clearCache();
            Intent intent = new Intent(this, MagazineContentPageActivity.class);

            String path = "";
            // Only folders under FORMAL_CACHE_DIR get a base path, taken from the shared base path
            // or the app files dir depending on where fileName lives; otherwise path stays empty
            // and the folder is used as given.
            if (folder.contains(Common.FORMAL_CACHE_DIR)) {
                intent.putExtra("current_book_style", "Formal");
                if (magazine.fileName.contains(Common.getBasePath())) {
                    path = Common.getBasePath();
                } else {
                    path = getFilesDir().getPath() + "/";
                }
            }

            String relativeFolder = folder;
            // Strips one leading slash so it is not doubled after path, e.g. files dir
            // "/data/files/" plus "/x/y" gives "/data/files/x/y".
            if (folder.indexOf("/") == 0) {
                // 去掉/
                relativeFolder = folder.substring(1);
            }
            String mixFolder = new StringBuilder(path).append(relativeFolder).toString();

            // The reader needs both the folder and its MIX.xml; if either is absent the user gets
            // a toast, a formal magazine is set to state 5, the record is saved and nothing is
            // launched.
            if (!FileUtils.checkFolder(mixFolder)
                    || !FileUtils.checkFile(new StringBuilder(mixFolder).append("/MIX.xml").toString())) {
                if (folder.contains(Common.FORMAL_CACHE_DIR)) {
                    magazine.state = 5;
                }
                Toast.makeText(MyMagazineActivity.this, getString(R.string.magazine_not_find), Toast.LENGTH_LONG).show();
                mDataEngineContext.updateMagazineInfo(magazine);
                return;
            }

            EventLog.getInstance().saveEvent("MagzineView", "36 " + magazine.ItemId);

            String url = CommonUtils.getValidItemUrl(this, magazine.OnlineMixPath);
            url = url.substring(0, url.lastIndexOf(File.separator) + 1);
            intent.putExtra("url_root", url);
            intent.putExtra("current_book_itemid", magazine.ItemId);
            intent.putExtra("current_book_magazineid", magazine.MagazineId);
            intent.putExtra("current_book_title", magazine.Title);
            intent.putExtra("current_book_id", folder);
            intent.putExtra("", folder);
            intent.putExtra("current_book_path", path);
            intent.putExtra("current_chapter", magazine.lastReadPosition);
            ((MixPlayerApplication) getApplication()).setOpenItemId(magazine.ItemId);
            ((MixPlayerApplication) getApplication()).setMagazineName(magazine.Title);
            ((MixPlayerApplication) getApplication()).setMagazineOpenTime(System.currentTimeMillis());

            // Opens the reader without the usual activity transition animation.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    }

    @Override
    public void onDownLoadMixResource(MagazineDbWarpper magazine) {
        // 已经有杂志下载完成
        if (magazine.state == 8 && mSimpleBinder != null) {
            // The finished task is marked state 8 on the service and then removed from its queue.
            String mixUrl = CommonUtils.getValidItemUrl(this, magazine.OnlineMixPath);
            mSimpleBinder.updateTaskState(mixUrl, 8);
            mSimpleBinder.removeTask(mixUrl);

        }
    }

    public void showWifiConfirmDialog(final MagazineDbWarpper magazine) {
        CustomHoloLightDialog.Builder builder = new CustomHoloLightDialog.Builder(MyMagazineActivity.this);
        builder.setTitle(R.string.setting_gprs_tip_title);
        builder.setMessage(R.string.setting_gprs_tip_content);
        // Confirming opens the book only; this path never queues the download.
        builder.setPositiveButton(getResources().getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 打开杂志
                if (magazine != null) {
                    openBook(magazine);
                }

            }
        });
        builder.setCancelable(false);
        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // The builder and dialog are set as non-cancelable, so this key listener lets a first back
        // press (repeat count 0) close it.
        dialog.setOnKeyListener(new android.content.DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    dialog.dismiss();
                }
                // Returning false leaves the key event unconsumed for further handling.
                return false;
            }
        });
        dialog.show();
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The adapter item is the cursor moved to this position, and restore copies that row
            // into a new wrapper.
            MagazineDbWarpper magazine = new MagazineDbWarpper().restore((Cursor) mAdapter.getItem(position));

            // Items in any other state ignore taps.
            switch (magazine.state) {
            case 8:
            case 9:
            case 10:
            case 11:
                startDownload(magazine);
                break;
            default:
                break;
            }
        }
    };

    /**
     * The Handler is created on the thread that builds the activity, the main thread, so onChange
     * runs there and can restart the loader.
     */
    private ContentObserver mContentObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            // The loader manager is set only in initData, so changes seen before that are ignored.
            if (mLoaderManager != null) {
                mLoaderManager.restartLoader(LOADER_CODE, null, mLoaderCallbacks);
            }
        }

    };

    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the adapter's cursor when the loader is reset, before that cursor is closed.
            mAdapter.swapCursor(null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
            // A null or empty result hides the grid and shows the no-magazine view instead.
            if (c != null && c.getCount() > 0) {
                mGridView.setVisibility(View.VISIBLE);
                mNoMagazineView.setVisibility(View.GONE);
                mAdapter.swapCursor(c);
            } else {
                mGridView.setVisibility(View.GONE);
                mNoMagazineView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
            // Loads every magazine row whose state is not 0, in the provider's default order.
            String where = "state != ?";
            String[] args = new String[] { String.valueOf(0) };

            return new CursorLoader(MyMagazineActivity.this, MagazineContent.Magazine.CONTENT_URI,
                    MagazineContent.Magazine.CONTENT_PROJECTION, where, args, null);
        }

    };

}
