/*
 * Supplies image views for an endlessly looping ad gallery and reports once when every ad image
 * has reached an outcome. The first getView call starts a background load of each ad's image and
 * tallies the results in a shared set under its lock. When the tally reaches the list size and not
 * every load failed, the registered listener is told. Each getView call also shows the image for
 * its position in a recycled view, and any failed load removes the file named by the MD5 of its
 * URI. releaseResource drops the loader and options, after which getView starts no loads.
 */
package com.nortetec.worldscreen.phone.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nordavex.mixobserver.Mci3MLogUtil;
import com.nortetec.worldscreen.phone.R;
import com.nortetec.worldscreen.phone.engine.database.AdInfoDbWarpper;
import com.nortetec.worldscreen.phone.util.CommonUtils;
import com.nortetec.worldscreen.phone.util.FileUtils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ADImageAdapter extends BaseAdapter {
	private List<AdInfoDbWarpper> mADList;
	private Context mContext;

	protected ImageLoader mImageLoader;
	protected DisplayImageOptions options;

	private LayoutInflater mInflater;

	public ADImageAdapter(List<AdInfoDbWarpper> adlist, Context context, int width, int height) {
		mADList = adlist;
		mContext = context;

		mWidth = width;
		mHeight = height;

		// The field is still null during construction, so this always takes the shared ImageLoader
		// singleton.
		if (mImageLoader == null) {
			mImageLoader = ImageLoader.getInstance();
		}

		// resetViewBeforeLoading clears a recycled view before its new image arrives, so it does
		// not briefly show another ad.
		options = new DisplayImageOptions.Builder()
										 .cacheInMemory(true)
										 .cacheOnDisc(true)
										 .resetViewBeforeLoading(true)
										 .build();
		mInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	// Reports an effectively endless count so the ad gallery can loop around.
	@Override
	public int getCount() {
		return (mADList.size() == 0) ? 0 : Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {
		// The modulo folds the endless position onto the list: with 3 ads, position 7 gives ad 1.
		return mADList.get(position % mADList.size());
	}

	@Override
	public long getItemId(int position) {
		// Returns the raw position, so loop copies of the same ad get different ids.
		return position;
	}

	public class ViewHolder{
		public ImageView img;
	};

	private int mWidth;
	private int mHeight;

	/**
	 * Holds the ads whose image ended in any outcome: success, failure or cancel. The count comes
	 * from the set size, so repeated callbacks for one ad count once, and two ads sharing a URL
	 * count twice.
	 */
	private Set<AdInfoDbWarpper> mAdImageSet = Collections.synchronizedSet(new HashSet<AdInfoDbWarpper>());
	/**
	 * Both counters change only inside the synchronized blocks below; the first mirrors the set
	 * size, and the second grows on each failure or cancel callback.
	 */
	private int mDownloadImageCount = 0;
	private int mDownloadFailImageCount = 0;

	public interface onImageDownLoadComplete {
		public void onComplete();
	}
	private onImageDownLoadComplete mImageComplete = null;
	public void setImageDownLoadComplete(onImageDownLoadComplete listener){
		mImageComplete = listener;
	}
	/**
	 * Failures count toward completion, so this is true once every ad has any outcome; an empty
	 * list gives 0 == 0, which is true.
	 */
	public boolean isAdImageDownLoadComplete() {
		return (mDownloadImageCount == mADList.size()) ? true : false;
	}

	/**
	 * setDataList does not reset this flag, so only the list present at the first getView call is
	 * preloaded and tallied.
	 */
	private boolean mInitial = true;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final AdInfoDbWarpper thisAditem=mADList.get(position%mADList.size());

		if(convertView==null){
			holder = new ViewHolder();
			convertView=mInflater.inflate(R.layout.adapter_fragment_news_ad_item, null);
			holder.img=(ImageView)convertView.findViewById(R.id.id_adapter_fragment_news_ad_item_gallery_image);
			// Every new item view gets the fixed width and height passed to the constructor.
			holder.img.setLayoutParams(new RelativeLayout.LayoutParams(mWidth, mHeight));
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}

		holder.img.setBackgroundResource(R.drawable.white_bg_image_loading);

		if (mInitial) {
			mInitial = false;
			for(AdInfoDbWarpper aditem :mADList) {
				if (mImageLoader != null && options != null) {
					// loadImage fetches at the target size without binding to a view; its
					// callbacks exist only to update the tally.
					mImageLoader.loadImage(CommonUtils.getValidImageUrl(mContext, aditem.Img), new ImageSize(mWidth, mHeight),
							options,
							new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
				        }
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							// Locking the set makes add, count and check one step across loader
							// callbacks, and the size guard stops all counting once completion was
							// reached.
							synchronized(mAdImageSet) {
								if (mDownloadImageCount != mADList.size()) {
									mAdImageSet.add(aditem);
									mDownloadFailImageCount++;
									mDownloadImageCount = mAdImageSet.size();

									// Example with 3 ads: 2 succeed and 1 fails, so the set
									// reaches 3 while the fail count is 1, and the listener fires.
									// If all 3 fail, the fail count equals 3 and it does not fire.
									if (mDownloadImageCount == mADList.size() && mDownloadFailImageCount != mADList.size()) {
										mImageComplete.onComplete();
									}
								}
							}

							if (!TextUtils.isEmpty(imageUri)) {
								// Passes the MD5-based name derived from the URI to
								// FileUtils.deleteFiles.
								String fileName = new Md5FileNameGenerator().generate(imageUri);
								m_log.print("ADImageAdapter---- displayImage load image failed -- imageUri: " + imageUri + "; fileName: " + fileName);

								if (!TextUtils.isEmpty(fileName)) {
									FileUtils.deleteFiles(fileName);
								}
							}
                        }

		                @Override
		                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		                	synchronized(mAdImageSet) {
				       			if(mDownloadImageCount != mADList.size()) {
				       				mAdImageSet.add(aditem);
				       				mDownloadImageCount = mAdImageSet.size();

				       				// A success arriving last always notifies, because at least
				       				// one load then succeeded.
				       				if (mDownloadImageCount == mADList.size()) {
				       					mImageComplete.onComplete();
				       				}
				       			}
		                	}
		                }

		                @Override
		                public void onLoadingCancelled(String imageUri, View view) {
		                	synchronized(mAdImageSet) {
				       			if(mDownloadImageCount != mADList.size()) {
				       				mAdImageSet.add(aditem);
				       				mDownloadFailImageCount++;
				       				mDownloadImageCount = mAdImageSet.size();

				       				if (mDownloadImageCount == mADList.size() && mDownloadFailImageCount != mADList.size()) {
				       					mImageComplete.onComplete();
				       				}
				       			}
		                	}
		                }
		            });
				}
			}
		}

		String imageUrl = CommonUtils.getValidImageUrl(mContext, thisAditem.Img);
		if(mImageLoader != null && options != null) {
			// This load is separate from the preload and is the one that binds the picture to this
			// position's view.
			mImageLoader.displayImage(imageUrl, new ImageViewAware(holder.img, true),
					options,
					new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {

		        }

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					if (!TextUtils.isEmpty(imageUri)) {
						String fileName = new Md5FileNameGenerator().generate(imageUri);
						m_log.print("ADImageAdapter---- displayImage load image failed -- imageUri: " + imageUri + "; fileName: " + fileName);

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
		return convertView;
	}

	/**
	 * Replaces the list and redraws but keeps the tally and counters, so isAdImageDownLoadComplete
	 * compares the old count against the new list size.
	 */
	public void setDataList(List<AdInfoDbWarpper> list) {
		mADList = list;
		notifyDataSetChanged();
	}

	private Mci3MLogUtil m_log = Mci3MLogUtil.getLogger(ADImageAdapter.class);

	/**
	 * A message with what 0 redraws the gallery; other codes are ignored, and any exception while
	 * handling is swallowed.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				switch(msg.what) {
				case 0:
					notifyDataSetChanged();
					break;

				default:
					break;
				}

				super.handleMessage(msg);
			} catch(Exception e) {

			}
		};
	};

	/**
	 * Loads already in flight keep their listeners; only pending handler messages are dropped
	 * here.
	 */
	public void releaseResource() {
		mHandler.removeCallbacksAndMessages(null);

		mImageLoader = null;
		options = null;
	}
}
