/*
 * Runs magazine downloads one at a time on a single-thread executor, with queue control exposed
 * through the bound SimpleBinder and start requests taken from intents. onStartCommand reads one
 * item or a list from the extras, passes each to putDownloadTask, and broadcasts whether queuing
 * succeeded. SimpleBinder keeps four url-keyed structures in step: the task, its Future, the
 * magazine, and an ordered url list whose head is treated as the current download. Reordering
 * cancels pending futures and resubmits every url in list order, so the moved url runs first.
 * Network-state broadcasts and resource-step callbacks pause tasks or update their state.
 */
package com.nortetec.worldscreen.phone.engine.downloadservice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import com.nordavex.mixobserver.MixPlayerApplication;
import com.nordavex.mixobserver.download.DownloadManager;
import com.nordavex.mixobserver.util.Util;
import com.nortetec.worldscreen.phone.R;
import com.nortetec.worldscreen.phone.common.Configs;
import com.nortetec.worldscreen.phone.engine.DataEngineContext;
import com.nortetec.worldscreen.phone.engine.database.MagazineDbWarpper;
import com.nortetec.worldscreen.phone.provider.MagazineContent;
import com.nortetec.worldscreen.phone.util.CommonUtils;
import com.nortetec.worldscreen.phone.util.FileUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DownloadService extends Service implements DownLoadMixResourceListener
{
	public static final String ACTION_DOWNLOAD_PROGRESS_UPDATE = "com.nortetec.smagazine.ACTION_DOWNLOAD_PROGRESS_UPDATE";
	public static final String ACTION_DOWNLOAD_START = "com.nortetec.smagazine.ACTION_DOWNLOAD_START";
	public static final String ACTION_DOWNLOAD_CANCEL = "com.nortetec.smagazine.ACTION_DOWNLOAD_CANCEL";
	public static final String ACTION_DOWNLOAD_PAUSE = "com.nortetec.smagazine.ACTION_DOWNLOAD_PAUSE";
	public static final String ACTION_DOWNLOAD_COMPLETE = "com.nortetec.smagazine.ACTION_DOWNLOAD_COMPLETE";
	public static final String ACTION_UNZIP_START = "com.nortetec.smagazine.ACTION_UNZIP_START";
	public static final String ACTION_UNZIP_COMPLETE = "com.nortetec.smagazine.ACTION_UNZIP_COMPLETE";
	public static final String ACTION_UNZIP_FAIL = "com.nortetec.smagazine.ACTION_UNZIP_FAIL";
	
	/**
	 * One binder instance serves both onBind and onStartCommand, so started and bound clients
	 * share the same queue state.
	 */
	private SimpleBinder mBinder;
	/**
	 * A single thread means submitted tasks run strictly one after another, in submission order.
	 */
	private ExecutorService executorService;
	private DataEngineContext mDataEngineContext;
	private BroadcastReceiver mReceiver;

	@Override
	public void onCreate() 
	{
		super.onCreate();
		mBinder=new SimpleBinder();
		//初始化
		executorService = Executors.newSingleThreadExecutor();
		// The binder must exist before the receiver is registered, because NetStateReceiver calls
		// into mBinder as soon as a broadcast arrives.
		mDataEngineContext = DataEngineContext.getInstance(this);
		mReceiver = new NetStateReceiver();
		registerReceiver(mReceiver, new IntentFilter("com.nortetec.worldscreen.phone.ACTION_NETWORK_STATE_CHANGE"));
		mDataEngineContext.addDownLoadMixResourceListener(this);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// shutdown() stops new submissions but does not interrupt a task that is already running.
		if(executorService != null && !executorService.isShutdown())
		{
			executorService.shutdown();
		}
		if(mReceiver != null)
		{
			unregisterReceiver(mReceiver);
		}
		if(mDataEngineContext != null)
		{
			mDataEngineContext.unregisterReceiver(this);
			mDataEngineContext.delDownLoadMixResourceListener(this);
		}
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The needed folders are created on every start request, including ones without extras,
		// before any download path is resolved.
		CommonUtils.createNeedCommonFolder();
		MagazineDbWarpper mixItem = null;
		if(intent != null)
		{
			Bundle bundle = intent.getExtras();
			//1.判断bundle 是否null；
			if(bundle == null)
			{
				return super.onStartCommand(intent, flags, startId);
			}
			//2.获取数据3.Put
			String url = bundle.getString("downlaod_url");
			mixItem = (MagazineDbWarpper)bundle.getSerializable("downlaod_obj");
			//断点下载进入
			@SuppressWarnings("unchecked")
			List<MagazineDbWarpper> mixlist=(List<MagazineDbWarpper>)intent.getSerializableExtra("download_list");
			// The list branch is checked first, so a list extra wins even when a single item is
			// also present.
			if(mixlist!=null){
				Iterator<MagazineDbWarpper> ite=mixlist.iterator();
				MagazineDbWarpper item=null;
				while (ite.hasNext()) {
					item=ite.next();
					// In this branch each item's resolved path is used as the queue key. Because
					// url then equals localPath in putDownloadTask, the free-space check always
					// applies here.
					String path = CommonUtils.getValidItemUrl(this, item.OnlineMixPath);
					int ret = mBinder.putDownloadTask(path, item);
					// On 1005 the loop stops: items queued before it stay queued, later ones are
					// skipped, and no completion broadcast is sent. Any other non-zero code is
					// ignored and the loop moves on.
					if(ret == 1005)
					{
						Toast.makeText(getApplicationContext(), getString(R.string.space_not_enough_common), Toast.LENGTH_LONG).show();
						return super.onStartCommand(intent, flags, startId);
					}
				}
				Intent completeIntent = new Intent("com.nortetec.action.ACTION_ADD_DOWNLOAD_TASK_COMPLETE");
				sendBroadcast(completeIntent);
				return super.onStartCommand(intent, flags, startId);
			}else if(mixItem != null)
			{
			
				int ret = mBinder.putDownloadTask(url, mixItem);
				// 1005 shows the toast and then also falls into the general failure handling
				// below.
				if(ret == 1005)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.space_not_enough_common), Toast.LENGTH_LONG).show();
				}
				//ret 状态处理
				if(ret != 0)
				{
					if(mixItem != null)
					{
						// Any failure to queue leaves the item marked paused in the database, and
						// listeners get the failing item id.
						mixItem.state = MagazineContent.Magazine.STATE_DOWNLOAD_PAUSE;
						mDataEngineContext.updateMagazineInfo(mixItem);
						Intent failedIntent = new Intent("com.nortetec.action.ACTION_ADD_DOWNLOAD_TASK_FAILED");
						failedIntent.putExtra("item_id", mixItem.ItemId);
						sendBroadcast(failedIntent);
					}
					return super.onStartCommand(intent, flags, startId);
				}
				Intent successfulIntent = new Intent("com.nortetec.action.ACTION_ADD_DOWNLOAD_TASK_COMPLETE");
				successfulIntent.putExtra("item_id", mixItem.ItemId);
				sendBroadcast(successfulIntent);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * A task waits until its item reaches an end state, but the resource step's end (8 done, 10
	 * failed or stopped) is written only to the database; pass it on to the task.
	 */
	@Override
	public void onDownLoadMixResource(MagazineDbWarpper mixItem) {
		if (mixItem.state == MagazineContent.Magazine.STATE_DOWNLOAD_PLAY || mixItem.state == MagazineContent.Magazine.STATE_DOWNLOAD_PAUSE_ONREAD)
			mBinder.updateTaskState(CommonUtils.getValidItemUrl(this, mixItem.OnlineMixPath), mixItem.state);
	}
	
	public class SimpleBinder extends Binder
	{
		/**
		 * All four structures are keyed by the same url. mTaskSequenceList gives the order, and
		 * its element 0 counts as the current task.
		 */
		private Map<String,Future<?>> mFutures = new ConcurrentHashMap<String, Future<?>>();
		private Map<String,DownloadTask> mTasks = new ConcurrentHashMap<String, DownloadTask>();
		private List<String> mTaskSequenceList = new ArrayList<String>();
		/**
		 * Holds the magazine for each queued url, so the queue can be rebuilt in
		 * insertAllTaskInExecutorByQueue.
		 */
		private Map<String,MagazineDbWarpper> mBSMs = new ConcurrentHashMap<String, MagazineDbWarpper>();
		
		public DownloadService getService()
		{
			return DownloadService.this;
		}
		
		public int getTasksCount()
		{
			return mTasks.size();
		}
		
		public void pauseDownload(String url)
		{
			// The paused broadcast is sent even when the url was never queued.
			if(url != null)
			{
				if(mTasks.containsKey(url))
				{
					DownloadTask task = mTasks.get(url);
					if(task != null)
						task.pause();
				}
				removeTaskInQueue(url);
				Intent intent = new Intent("com.nortetec.action.ACTION_DOWNLOAD_TASK_PAUSED");
				DownloadService.this.sendBroadcast(intent);
			}
		}
		
		public void adjustTasksQueue(String currentAdjustUrl, MagazineDbWarpper item)
		{
			// With nothing submitted there is nothing to reorder, so the item is queued directly
			// in the wait-on-read state.
			if(mFutures == null || mFutures.isEmpty())
			{
				item.state = MagazineContent.Magazine.STATE_DOWNLOAD_WAIT_ONREAD;
				mDataEngineContext.updateMagazineInfo(item);
				addTaskInQueue(currentAdjustUrl, item);
				return;
			}
			adjustTasksQueueBySequence(currentAdjustUrl, item);
		}
		
		public void adjustTasksQueueBySequence(String currentAdjustUrl, MagazineDbWarpper item)
		{
			// The order of these calls matters. Old futures are cancelled first so the executor
			// does not run the stale order. Then the url moves to the head. Then everything is
			// resubmitted, so the head goes to the single thread first.
			boolean validation = validationAdjustQueue(currentAdjustUrl);
			if(validation)
				return;
			removeAllTaskFuture(currentAdjustUrl);
			reorderingTaskQueue(currentAdjustUrl, item);
			insertAllTaskInExecutorByQueue(currentAdjustUrl, item);
			
		}
		
		private boolean validationAdjustQueue(String currentAdjustUrl)
		{
			// Returns true to stop the adjustment: the url is empty, or it is already at the head
			// of the list.
			boolean isStop = false;
			if(TextUtils.isEmpty(currentAdjustUrl))
				isStop = true;
			if(isCurrentTask(currentAdjustUrl))
				isStop = true;
			return isStop;
		}
		
		private void insertAllTaskInExecutorByQueue(String currentAdjustUrl, MagazineDbWarpper item)
		{
			// addTaskInQueue never appends an existing url again, so this keeps the order set by
			// reorderingTaskQueue. Each url is queued again with its own magazine.
			for(String url : mTaskSequenceList)
			{
				insertMagazineInExecutor(url,mBSMs.get(url));
			}
		}
		
		private void insertMagazineInExecutor(String currentAdjustUrl, MagazineDbWarpper item)
		{
			// Example: a state strictly between STATE_DOWNLOAD_INIT and STATE_DOWNLOAD_PLAY
			// becomes STATE_DOWNLOAD_WAIT. A state at or below INIT, or at or above PLAY, becomes
			// STATE_DOWNLOAD_WAIT_ONREAD.
			if(item.state > MagazineContent.Magazine.STATE_DOWNLOAD_INIT && item.state < MagazineContent.Magazine.STATE_DOWNLOAD_PLAY)
			{
				item.state = MagazineContent.Magazine.STATE_DOWNLOAD_WAIT;
			}else
			{
				item.state = MagazineContent.Magazine.STATE_DOWNLOAD_WAIT_ONREAD;
			}
			mDataEngineContext.updateMagazineInfo(item);
			// removeAllTaskFuture has already emptied mTasks, so addTaskInQueue creates and
			// submits a fresh task for each url.
			addTaskInQueue(currentAdjustUrl, item);
		}
		
		private void reorderingTaskQueue(String currentAdjustUrl, MagazineDbWarpper item)
		{
			if(mTaskSequenceList.contains(currentAdjustUrl))
			{
				mTaskSequenceList.remove(currentAdjustUrl);
			}
			// Insertion at index 0 makes this url the one isCurrentTask reports. The item passed
			// in replaces any stored magazine for it.
			mTaskSequenceList.add(0, currentAdjustUrl);
			mBSMs.put(currentAdjustUrl, item);
		}
		
		private void removeAllTaskFuture(String currentAdjustUrl)
		{
			// The call passes true for both flags before the queued tasks are dropped.
			DownloadManager.getInstance().cancelCurBookResDownload(true,true);
			//taskAll
			Iterator<String> i = mTasks.keySet().iterator();
			while(i.hasNext())
			{
				String url = i.next();
				// isCurrentTask still sees the head from before reordering, so this pass drops
				// every task except the one that was at the head. ConcurrentHashMap iterators
				// tolerate removal during the loop.
				if(!isCurrentTask(url))
				{
					removeFuture(url);
					mTasks.remove(url);
				}
			}
			//taskOne
			i=mTasks.keySet().iterator();
			 while (i.hasNext()){
				String url=i.next();
				if(isCurrentTask(url)){
					// waitTask() is called on the old head's task before it leaves mTasks. Its
					// Future entry is not cancelled here; it is replaced when the url is submitted
					// again.
					mTasks.get(url).waitTask();
					mTasks.remove(url);
				}
			}
		}
		
		private void removeFuture(String taskUrl)
		{
			if(mFutures.containsKey(taskUrl))
			{
				Future<?> future = mFutures.remove(taskUrl);
				if(future != null)
					future.cancel(false);
			}
		}
		
		public void removeTaskInQueue(String url)
		{
			if(url == null)
				return;
			// Clears the url from all four structures. Each task's OnRemoveTaskListener routes
			// here through removeTask.
			if(mTaskSequenceList.contains(url))
				mTaskSequenceList.remove(url);
			if(mTasks.containsKey(url))
				mTasks.remove(url);
			if(mBSMs.containsKey(url))
				mBSMs.remove(url);
			removeFuture(url);
		}
		
		private boolean isCurrentTask(String currentAdjustUrl)
		{
			boolean isCurrent = false;
			// An empty list means no task is current, so the result is false.
			if(mTaskSequenceList != null && mTaskSequenceList.size() > 0)
			{
				String downloadingUrl = mTaskSequenceList.get(0);
				isCurrent = currentAdjustUrl.equals(downloadingUrl);
			}
			return isCurrent;
		}
		
		public void addTaskInQueue(String url, MagazineDbWarpper bsm)
		{
			// Empty urls and urls that already have a task are ignored, so the same url is never
			// queued twice.
			if(!TextUtils.isEmpty(url) && !mTasks.containsKey(url))
			{
				DownloadTask task = new DownloadTask(getService(), url, bsm, mDataEngineContext, new DownloadTask.OnRemoveTaskListener() {
					@Override
					public void onRemoveTask(String url) 
					{
						SimpleBinder.this.removeTask(url);
					}
				});
				// On Wi-Fi the task is always registered and submitted. On a mobile connection it
				// is only when the Wi-Fi-only setting is off. Otherwise the task is paused and
				// never enters any map.
				if(Util.hasWifiNetwork())
				{
					if(!mTasks.containsKey(url))
					{
						mTasks.put(url, task);
						Future<?> future = executorService.submit(task);
						mFutures.put(url, future);
					}
					if(!mTaskSequenceList.contains(url))
						mTaskSequenceList.add(url);
					if(!mBSMs.containsKey(url))
						mBSMs.put(url, bsm);
				}else if(Util.hasGPRSNetwork())
				{
					//获取是否在Wi-Fi下下载
					if(Configs.getWifiDownloadStatus(getService()))
					{
						//停止下载
						task.pause();
					}else
					{
						if(!mTasks.containsKey(url))
						{
							mTasks.put(url, task);
							Future<?> future = executorService.submit(task);
							mFutures.put(url, future);
						}
						if(!mTaskSequenceList.contains(url))
							mTaskSequenceList.add(url);
						if(!mBSMs.containsKey(url))
							mBSMs.put(url, bsm);
					}
				}else // Offline
				{
					//停止下载
					task.pause();
					Toast.makeText(getService(), getString(R.string.check_network), Toast.LENGTH_SHORT).show();
				}
				
			}
		}
		
		/**
		 * 添加任务到下载队列<br>
		 * 添加规则如下：
		 *<li>url或bsm为空时，直接返回错误码 1002
		 *<li>下载地址无效时返回 1003
		 *<li>存储路径不足返回 1005
		 * @param url
		 * @param bsm
		 * @return
		 * <li>如果添加成功返回 0，
		 * <li>如果添加失败返回错误码，值类型为int型
		 */
		public int putDownloadTask(String url,MagazineDbWarpper bsm)
		{	
			// Checks run in order and the first failure wins: 1002 for a missing item or url, then
			// 1003 for an unresolvable local path, then 1005 for too little space.
			if(bsm == null || TextUtils.isEmpty(url))
				return 1002;
			String localPath = CommonUtils.getValidItemUrl(getService(), bsm.OnlineMixPath);
			if(localPath == null || localPath.length() <= 0)
				return 1003;
			if(bsm != null && bsm.state == MagazineContent.Magazine.STATE_DOWNLOAD_WAIT)
			{
				// Items in STATE_DOWNLOAD_WAIT get a fresh storage path sized by MixLength before
				// the space check reads bsm.path.
				bsm.path = CommonUtils.getDownloadPath(MixPlayerApplication.getInstance(), bsm.MixLength);
			}
			// Uses >=, so a MixLength of 500 against exactly 500 free units is rejected with 1005.
			if(url.equals(localPath) && bsm.MixLength >= FileUtils.getFreeSpace(bsm.path))
			{
				return 1005;
			}
			addTaskInQueue(url,bsm);
			return 0;
		}
		
		public void pauseAllDownload()
		{
			{
				Iterator<String> i = mTasks.keySet().iterator();
				String url = null;
				// pauseDownload removes entries while this loop runs; the concurrent map's
				// iterator allows that.
				while(i.hasNext())
				{
					url = i.next();
					pauseDownload(url);
				}
			}
		}
		
		private void deleteDownloadTask(String url, boolean startFormal, MagazineDbWarpper magazine)
		{
			if(url==null){
				return;
			}
			if(mTasks.containsKey(url))
			{
				// The task is taken out of the map before delete is called, so a removal callback
				// cannot find it again.
				DownloadTask task = mTasks.remove(url);
				if(task != null)
				{
					task.getDownloadMagazineInfo();
				}
				if(task != null)
				{
					task.delete(startFormal, magazine);
				}
			}
			
			if(mTaskSequenceList.contains(url))
			{
				mTaskSequenceList.remove(url);
			}
			
			if(mBSMs.containsKey(url))
			{
				mBSMs.remove(url);
			}
			
			if(mFutures.containsKey(url))
			{
				Future<?> future = mFutures.remove(url);
				if(future != null)
				{
					// Unlike removeFuture, this passes true, so a running task is interrupted as
					// well as an unstarted one.
					future.cancel(true);
				}
			}
			/**
			 *发送任务取消广播
			 */
			Intent intent = new Intent("com.nortetec.action.ACTION_DOWNLOAD_TASK_CANCELED");
			DownloadService.this.sendBroadcast(intent);
		}
		
		public void deleteDownloadTask(String url)
		{
			// A plain delete passes false for startFormal and no magazine to the task.
			deleteDownloadTask(url, false, null);
		}
		
		public void deleteAllDownloadTask()
		{
			{
				Iterator<String> i = mTasks.keySet().iterator();
				String url = null;
				while(i.hasNext())
				{
					url = i.next();
					deleteDownloadTask(url);
				}
			}
		}
		
		/**
		 * 检查当前下载任务是否空闲。
		 * @return 当前下载任务是空闲，返回false，否则返回true
		 */
		public boolean isTaskRun()
		{
			if(mTasks == null)
				return false;
			Iterator<String> i = mTasks.keySet().iterator();
			boolean isDownloading = false;
			while(i.hasNext())
			{
				String url = i.next();
				// Returns true on the first task that reports it is downloading; an empty map
				// gives false.
				isDownloading = mTasks.get(url).isDownloading();
				if(isDownloading)
					return true;
			}
			return false;
		}
		
		/**
		 * 检查当前下载任务是否包含。
		 * @param url为空返回false
		 * @return 包含该任务返回true，否则返回false
		 */
		public boolean containsTask(String url)
		{
			// A null or empty url gives false without touching the map.
			return (url != null && !url.isEmpty()) ? mTasks.containsKey(url) : false;
		}
		
		public void removeTask(String url)
		{
			if(url != null)
				removeTaskInQueue(url);
		}
		
		public void updateTaskState(String url,int resState)
		{
			// Only a registered url is affected. The state is written onto the task's own magazine
			// object, and nothing is saved to the database here.
			if(mTasks.containsKey(url))
			{
				MagazineDbWarpper item=mTasks.get(url).getDownloadMagazineInfo();
				item.state=resState;
			}
		}
		
	}
	
	private class NetStateReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only code 0 is marked offline here. Code 1 does nothing. Code 2 pauses everything
			// under the same Wi-Fi-only setting that addTaskInQueue checks on a mobile connection.
			int netState = (Integer)intent.getExtras().get("network_state");
			switch(netState)
			{
				case 0: // offline
					// Pausing happens only while some task reports it is downloading, so queued
					// but idle tasks are left alone.
					if(mBinder.isTaskRun())
					{
						mBinder.pauseAllDownload();
					}
					break;
				case 1:
					break;
				case 2:
					if(mBinder.isTaskRun() && Configs.getWifiDownloadStatus(context))
						mBinder.pauseAllDownload();
					break;
			}
		}
		
	}
	
}
