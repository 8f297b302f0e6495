/*
 * Lists magazine rows from the MagazineContent.Magazine provider in a pull-to-refresh grid, and
 * starts or resumes a download or opens the book when a cell is tapped. Server requests go through
 * mDataEngineContext; when provider rows change, the content observer restarts the CursorLoader,
 * and onLoadFinished swaps the new cursor into the adapter. Downloads either start DownloadService
 * with an intent or reorder its queue through the bound SimpleBinder, and a network-state
 * broadcast moves active rows to paused states. Registrations made in onActivityCreated and
 * onResume are released in onDestroy. mCount, updated in onMessage, sets how many rows the loader
 * query returns.
 */
package com.nortetec.worldscreen.phone;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nordavex.mixobserver.MixPlayerApplication;
import com.nordavex.mixobserver.activity.MagazineContentPageActivity;
import com.nordavex.mixobserver.data.BigPageCache;
import com.nordavex.mixobserver.util.Util;
import com.nortetec.worldscreen.phone.adapter.MagazineAdapter;
import com.nortetec.worldscreen.phone.common.Common;
import com.nortetec.worldscreen.phone.common.Configs;
import com.nortetec.worldscreen.phone.engine.DataEngineContext;
import com.nortetec.worldscreen.phone.engine.EventLog;
import com.nortetec.worldscreen.phone.engine.database.MagazineDbWarpper;
import com.nortetec.worldscreen.phone.engine.downloadservice.DownLoadMixResourceListener;
import com.nortetec.worldscreen.phone.engine.downloadservice.DownloadService;
import com.nortetec.worldscreen.phone.provider.MagazineContent;
import com.nortetec.worldscreen.phone.util.CommonUtils;
import com.nortetec.worldscreen.phone.util.FileUtils;
import com.nortetec.worldscreen.phone.widget.CustomHoloLightDialog;

import java.io.File;
import java.util.List;

/**
 * Magazine View
 */
public class MagazineFragment extends BaseFragment implements
		DataEngineContext.OnMessageListener, DownLoadMixResourceListener {

	/**
	 * Key under which this fragment registers with the data engine in onResume and is removed in
	 * onDestroy.
	 */
	private static final String TAG = "MagazineFragment";
	/**
	 * Same id for initLoader and restartLoader, so a restart replaces the existing loader instead
	 * of adding another.
	 */
	private static final int LOADER_CODE = 0;

	private GridView mGridView;
	private PullToRefreshGridView mPullRefreshGridView;
	private LoaderManager mLoaderManager;
	private MagazineAdapter mAdapter;
	/**
	 * Stays null until onServiceConnected runs, so each use checks for null first.
	 */
	private DownloadService.SimpleBinder mSimpleBinder;
	private LinearLayout mContentFrameLL;
	private ServiceConnection mServiceConnection;
	/**
	 * Number of ten-row pages the loader asks for. It is reset to 1 after a pull-down and
	 * increased after a pull-up, so after two pull-ups the query limit is 30.
	 */
	private int mCount = 1;

	// grid item click

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Reads the adapter row at the tapped position into a wrapper, and its stored state
			// picks the action. States not listed do nothing.
			MagazineDbWarpper magazineDb = new MagazineDbWarpper().restore(
					(Cursor) mAdapter.getItem(position));
			switch (magazineDb.state) {
			// states that need a new download
			case 0:
			case 3:
			case 5:
			case 7:
				// Resets the download fields and starts DownloadService, after a Wi-Fi check.
				downloadMagazine(magazineDb);
				break;

			// states already handled by the download queue
			case 8:
			case 9:
			case 10:
			case 11:
				// May reorder the running download queue, then tries to open whatever is already
				// on disk.
				startDownload(magazineDb);
				break;
			}
		}
	};

	/*
	 * pauses running downloads when the network state changes to 0
	 */
	private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"com.nortetec.worldscreen.phone.ACTION_NETWORK_STATE_CHANGE")) {
				Bundle bundle = intent.getExtras();
				Integer net = (Integer) bundle.get("network_state");
				// Acts only when the state extra is 0 and the bound service reports a running
				// task.
				if (net == 0) {
					if (mSimpleBinder != null && mSimpleBinder.isTaskRun()) {
						// Rows in state 1 or 2 become 3, which the click handler treats as needing
						// a new download.
						ContentValues values = new ContentValues();
						values.put("state", Integer.valueOf(3));

						String where = "state in(?,?)";
						String[] whereArgs = new String[] {
								String.valueOf(1),
								String.valueOf(2) };
						MagazineFragment.this
								.getActivity()
								.getContentResolver()
								.update(MagazineContent.Magazine.CONTENT_URI,
										values, where, whereArgs);

						// Rows in state 9 or 11 become 10, which the click handler sends to
						// startDownload rather than a fresh download.
						ContentValues values_waiting = new ContentValues();
						values_waiting.put("state", Integer.valueOf(10));

						String where_waiting = "state in(?,?)";
						String[] whereArgs_waiting = new String[] {
								String.valueOf(11),
								String.valueOf(9)
								};
						MagazineFragment.this
								.getActivity()
								.getContentResolver()
								.update(MagazineContent.Magazine.CONTENT_URI,
										values_waiting, where_waiting, whereArgs_waiting);


					}
				}
			}
		}
	};

	/**
	 * onChange fires for updates notified on the magazine URI, including the state updates above.
	 */
	private ContentObserver mContentObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			if (mLoaderManager != null) {
				// A restart runs onCreateLoader again, so the current value of mCount takes effect
				// only here.
				mLoaderManager.restartLoader(LOADER_CODE, null, mLoaderCallbacks);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_magazine, container,
				false);
		mContentFrameLL = (LinearLayout) rootView
				.findViewById(R.id.content_frame);
		mPullRefreshGridView = (PullToRefreshGridView) rootView
				.findViewById(R.id.fragment_magazine_gridview);
		// The inner GridView gets its adapter and click listener later, in onActivityCreated.
		mGridView = mPullRefreshGridView.getRefreshableView();
		mGridView.setSelector(new ColorDrawable(0)); // hide selector border

		mPullRefreshGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						// Update the LastUpdatedLabel
						String label = DateUtils.formatDateTime(getActivity(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						// Pull-down asks the engine for the newest items, passing 36, 10 and a
						// start time of 0.
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
								label);
						// pull down requests the latest data from the server

						mDataEngineContext.requestMagazineItem(
								36,
								10, 0L);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						// pull up loads more items after the last one shown

						// Update the LastUpdatedLabel
						String label = DateUtils.formatDateTime(getActivity(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
								label);

						// Pull-up uses the publish date of the last row shown as the start time of
						// the next request. With an empty adapter, no request is sent.
						if (mAdapter != null && !mAdapter.isEmpty()) {
							Cursor c = (Cursor) mAdapter.getItem(mAdapter
									.getCount() - 1);
							String date = MagazineDbWarpper.getPublishDate(c);

							long startTime = CommonUtils
									.changeServerStringToLong(date);
							mDataEngineContext.requestMagazineItem(
									36,
									10, startTime);

						}
					}
				});
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		/*
		 * service connection to the download service
		 */
		mServiceConnection = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {

			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// onServiceDisconnected leaves this reference as it is.
				mSimpleBinder = (DownloadService.SimpleBinder) service;
			}
		};

		// Each registration here has a matching release in onDestroy.
		getActivity().registerReceiver(mNetworkReceiver,
				new IntentFilter("com.nortetec.worldscreen.phone.ACTION_NETWORK_STATE_CHANGE"));
		// With notifyForDescendants set to false, only notifications for exactly this URI reach
		// the observer.
		getActivity().getContentResolver().registerContentObserver(
				MagazineContent.Magazine.CONTENT_URI, false, mContentObserver);

		// BIND_AUTO_CREATE creates the service if it is not running, so the binder can arrive
		// before any download starts.
		getActivity().bindService(new Intent(getActivity(), DownloadService.class),
				mServiceConnection, Context.BIND_AUTO_CREATE);
		mDataEngineContext.addDownLoadMixResourceListener(this);

		mAdapter = new MagazineAdapter(getActivity());
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(onItemClickListener);

		// If the local store holds no magazines, the first page is requested from the server right
		// away.
		List<MagazineDbWarpper> magazines = mDataEngineContext
				.getAllMagazine();
		if (magazines == null || magazines.size() == 0) {
			mDataEngineContext.requestMagazineItem(36,
					10, 0L);
		}
		mLoaderManager = getLoaderManager();
		// The first load uses mCount = 1, which gives a limit of 10 rows.
		mLoaderManager.initLoader(LOADER_CODE, null, mLoaderCallbacks);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mDataEngineContext != null) {
			// Messages from the engine reach onMessage only while this registration is in place.
			mDataEngineContext.registerReceiver(TAG, this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mDataEngineContext != null) {
			mDataEngineContext.unregisterReceiver(TAG);
			mDataEngineContext.delDownLoadMixResourceListener(this);
		}
		// Runs after super.onDestroy while the activity is still reachable, and undoes the bind
		// and both registrations made in onActivityCreated.
		getActivity().unbindService(mServiceConnection);

		getActivity().unregisterReceiver(mNetworkReceiver);
		getActivity().getContentResolver().unregisterContentObserver(
				mContentObserver);
	}

	@Override
	public void onMessage(Message msg) {
		// Only message 1 is handled. Any other value is ignored.
		switch (msg.what) {
		case 1:

			// While nothing is shown, pull-up is turned off and a reload image is used as the
			// empty view.
			if (mAdapter == null || mAdapter.isEmpty()) {
				mPullRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				mPullRefreshGridView
						.setEmptyView(CommonUtils
								.setNullImageView(R.drawable.pulldown_reloading));
			}

			// A finished pull-down resets paging to one page. Any other mode, such as a pull-up,
			// adds one page for the next loader restart.
			if (mPullRefreshGridView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
				mCount = 1;
			} else {
				mCount++;
			}

			// Hides the refresh indicator that either pull started.
			if (mPullRefreshGridView.isRefreshing()) {
				mPullRefreshGridView.onRefreshComplete();
			}

			break;
		default:
			break;
		}
	}

	private void startDownload(MagazineDbWarpper magazineDb) {
		String mixUrl = "";
		// With no network, the queue step is skipped and the book is opened straight away.
		if (CommonUtils.hasNetwork(getActivity())) {
			// With the Wi-Fi-only setting on and a non-Wi-Fi network, the dialog's OK button opens
			// the book without changing the queue.
			if (Configs.getWifiDownloadStatus(getActivity())
					&& Util.getNetworkStatus() != ConnectivityManager.TYPE_WIFI) {
				showWifiConfirmDialog(magazineDb);
				return;
			} else {
				// State 8 skips the queue change. Other states reach adjustTasksQueue with the
				// resolved item URL.
				if (magazineDb != null
						&& magazineDb.state != 8) {
					if (mSimpleBinder != null) {
						mixUrl = CommonUtils.getValidItemUrl(getActivity(),
								magazineDb.OnlineMixPath);
						mSimpleBinder.adjustTasksQueue(mixUrl, magazineDb);
					}
				}
			}
		}
		// Reached on every path except the Wi-Fi dialog, so the book opens even while its download
		// is queued.
		openBook(magazineDb);
	}

	private void openBook(MagazineDbWarpper magazineDb) {
		String folder = magazineDb.folder;

		// The book can only open when a folder has been assigned.
		if (folder != null && magazineDb != null) {
			// Clears cached pages so the reader does not show pages from a book opened earlier.
			BigPageCache.getInstance().clearCache();
			// openActivity;
			Intent intent = new Intent(getActivity(),
					MagazineContentPageActivity.class);

            // rootpath stays empty unless the folder is in the formal cache. In that case fileName
            // decides between the common base path and the app files directory.
            String rootpath = "";
            
            // set local path current book style
            if (folder.contains(Common.FORMAL_CACHE_DIR)) {
                intent.putExtra("current_book_style", "Formal");
                if(magazineDb.fileName.contains(Common.getBasePath())){
                	rootpath = Common.getBasePath();
                	
                }else{
                	rootpath = getActivity().getFilesDir().getPath() + "/";
                }
            }
            
            String relativeFolder = folder;
            // Drops a leading slash so the folder joins a root ending in "/". For example, a root
            // of ".../files/" and a folder of "/m/i" give ".../files/m/i".
            if (folder.indexOf("/") == 0) {
                relativeFolder = folder.substring(1);
            }
            
            String currentFolder = new StringBuilder(rootpath).append(relativeFolder).toString();

           // The book opens only if the folder exists and holds MIX.xml. Otherwise the row is
           // saved back with a message.
           if (FileUtils.checkFolder(currentFolder)) {
                if (FileUtils.checkFile(currentFolder + "/MIX.xml")) {
                    EventLog.getInstance().saveEvent(
                            "MagzineView",
                            "36 "
                                    + magazineDb.ItemId);

                    String chapterPath = CommonUtils.getValidItemUrl(getActivity(), magazineDb.OnlineMixPath);
                    int index = chapterPath.lastIndexOf(File.separator);
                    chapterPath = chapterPath.substring(0, index + 1);
                    intent.putExtra("url_root", chapterPath);
                    intent.putExtra("current_book_itemid", magazineDb.ItemId);
                    intent.putExtra("current_book_magazineid",
                            magazineDb.MagazineId);
                    intent.putExtra("current_book_title", magazineDb.Title);
                    intent.putExtra("current_book_id", folder);
                    intent.putExtra("", folder);
                    intent.putExtra("current_book_path", rootpath);
                    intent.putExtra("current_chapter",
                            magazineDb.lastReadPosition);

                    ((MixPlayerApplication) getActivity().getApplication())
                            .setOpenItemId(magazineDb.ItemId);
                    ((MixPlayerApplication) getActivity().getApplication())
                            .setMagazineName(magazineDb.Title);
                    ((MixPlayerApplication) getActivity().getApplication())
                            .setMagazineOpenTime(System.currentTimeMillis());
                   
                    // setFlags replaces any earlier flags with this one. The application fields
                    // above are set before the reader activity starts.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                    startActivity(intent);
                } else {
                    // A formal-cache book whose MIX.xml is missing is marked 5, so the next tap
                    // downloads it again from byte zero.
                    if (folder.contains(Common.FORMAL_CACHE_DIR)) {
                    	magazineDb.state = 5;
					}
                    Toast.makeText(getActivity(), getString(R.string.magazine_not_find),
                            Toast.LENGTH_LONG).show();
                    mDataEngineContext.updateMagazineInfo(magazineDb);
                }

            } else {
            	// Same handling when the folder itself is missing: formal-cache books go to state
            	// 5 and the row is saved.
            	if (folder.contains(Common.FORMAL_CACHE_DIR)) {
            		magazineDb.state = 5;
    			}
                Toast.makeText(getActivity(), getString(R.string.magazine_not_find),
                        Toast.LENGTH_LONG).show();
                mDataEngineContext.updateMagazineInfo(magazineDb);
            }
            
        }
	}
	
	/**
	 * Starts downloading the magazine, asking first when only a mobile network is available.
	 */
	private void downloadMagazine(MagazineDbWarpper magazineDb) {
		// As in My Magazines, a book to download again (5) fetches its package from the first byte
		if (magazineDb.state == 5) {
			magazineDb.downloadSize = 0;
		}
		// State 1 and the new paths are set before the network check. Without a network they stay
		// on this object only, since updateMagazineInfo runs only on the download branch.
		initMagazineDownloadInfo(magazineDb);

		// check the network state
		if(CommonUtils.hasNetwork(getActivity())) {
			// check the wifi-only download setting
			if(Configs.getWifiDownloadStatus(getActivity()) && Util.getNetworkStatus() != ConnectivityManager.TYPE_WIFI){
				// With no book given, OK only closes the dialog, so nothing is downloaded here.
				showWifiConfirmDialog();
			}else {

				Intent intentDownload = new Intent(getActivity(),	DownloadService.class);
				Bundle bundle = new Bundle();
				bundle.putString("downlaod_url",
						CommonUtils.getValidItemUrl(getActivity(), magazineDb.OnlineMixPath));
				bundle.putSerializable("downlaod_obj", magazineDb);
				intentDownload.putExtras(bundle);

				// Saving the row with state 1 before the service starts lets the observer reload
				// the grid with the new state.
				mDataEngineContext.updateMagazineInfo(magazineDb);
				// start DownloadService.
				getActivity().startService(intentDownload);
			}
		} else {
			Toast.makeText(getActivity(), getString(R.string.check_network), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * init download magazine info get mix path
	 */
	private void initMagazineDownloadInfo(MagazineDbWarpper magazineDb) {
		// State 1 is one of the states the network receiver turns into 3 when the connection
		// drops.
		magazineDb.state = 1;
		magazineDb.folder = CommonUtils.getDownloadFolder(getActivity(),
				magazineDb.MagazineId, magazineDb.ItemId, false);

		// The storage path is chosen from the package length MixLength.
		magazineDb.path = CommonUtils.getDownloadPath(getActivity(),
				magazineDb.MixLength);
		// fileName is path + folder + separator + the file name taken from the Mix URL.
		magazineDb.fileName = magazineDb.path
				+ magazineDb.folder
				+ File.separator
				+ CommonUtils.getFileNameByUrl(magazineDb.Mix);
		magazineDb.downloadProgress = 0;
		magazineDb.downloadPageProgress = 0;
	}

	@Override
	public void onDownLoadMixResource(MagazineDbWarpper magazineDBInfo) {
		String mixUrl = null;
		// Only state 8 is handled: the task is marked 8 and then removed from the service queue.
		if (magazineDBInfo.state == 8) {
			if (mSimpleBinder != null) {
				mixUrl = CommonUtils.getValidItemUrl(getActivity(),
						magazineDBInfo.OnlineMixPath);
				mSimpleBinder.updateTaskState(mixUrl,
						8);
				mSimpleBinder.removeTask(mixUrl);
			}
		}
	}

	/**
	 * Show NetWork Confirm Dialog For GPRS Network
	 */
	private void showWifiConfirmDialog() {
		// Passing null makes OK just close the dialog.
		showWifiConfirmDialog(null);
	}

	/**
	 * Show NetWork Confirm Dialog For GPRS Network. After confirmation the
	 * given magazine is opened, if one is given.
	 */
	private void showWifiConfirmDialog(final MagazineDbWarpper magazineBookInfo) {
		CustomHoloLightDialog.Builder builder = new CustomHoloLightDialog.Builder(
				getActivity());

		builder.setTitle(R.string.setting_gprs_tip_title);
		builder.setMessage(R.string.setting_gprs_tip_content);
		// if click yes
		builder.setPositiveButton(
				getResources().getString(R.string.alert_dialog_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (magazineBookInfo != null) {
							openBook(magazineBookInfo);
						} 
					}
				});

		// Touches and the normal back handling cannot cancel the dialog. The key listener below
		// dismisses it on back instead.
		builder.setCancelable(false);
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// A repeat count of 0 limits this to the first event of a press. Returning false
				// leaves the key unconsumed.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0) {
					dialog.dismiss();
				}
				return false;
			}
		});
		dialog.show();
	}

	private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// Detaches the old cursor so the adapter no longer reads a cursor the loader has
			// released.
			mAdapter.swapCursor(null);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			if (data != null) {
				// The cursor is swapped in first so the emptiness check below sees the new rows.
				mAdapter.swapCursor(data);

				// An empty result starts the refreshing state on the next pass of the message
				// queue. A non-empty result turns on both pull directions.
				if (mAdapter == null || mAdapter.isEmpty()) {
					// no data yet: trigger a refresh
					mPullRefreshGridView.postDelayed(new Runnable() {
						@Override
						public void run() {
							// The tab may have been switched away meanwhile; a removed fragment has no activity.
							if (!isAdded()) {
								return;
							}
							// Ends any refresh already shown before starting a new one.
							if (mPullRefreshGridView.isRefreshing()) {
								mPullRefreshGridView.onRefreshComplete();
							}
							mPullRefreshGridView.setRefreshing();
						}
					}, 0L);
				} else {
					mPullRefreshGridView.setMode(PullToRefreshBase.Mode.BOTH);

					// The list background is applied only once rows exist.
					mContentFrameLL.setBackgroundColor(getResources().getColor(
							R.color.magazine_list_background));
				}

			}
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// The sort-order argument also carries the row limit. For example, mCount = 2 gives
			// "_id ASC LIMIT 20", so pages grow by ten rows.
			String limit = "_id ASC LIMIT " + mCount * 10;
			// The loader gets the application context, not the activity.
			return new CursorLoader(MixPlayerApplication.getInstance(),
					MagazineContent.Magazine.CONTENT_URI,
					MagazineContent.Magazine.CONTENT_PROJECTION, null, null,
					limit);
		}
	};
}
