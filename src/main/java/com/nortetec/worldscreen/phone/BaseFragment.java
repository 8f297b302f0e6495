/*
 * Base fragment that fills the engine and image-loader fields when it is attached, and stops
 * receiving engine messages when its views are destroyed.
 */
package com.nortetec.worldscreen.phone;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.nortetec.worldscreen.phone.engine.DataEngineContext;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Fragment基类：引擎和图片加载的公共字段，在onCreateView之前就绪。
 */
public class BaseFragment extends Fragment {

	protected DataEngineContext mDataEngineContext;
	protected ImageLoader mImageLoader;
	protected DisplayImageOptions mOptions;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Obtained through the attaching activity. onAttach runs before any view callback, so
		// subclasses can rely on these fields there.
		mDataEngineContext = DataEngineContext.getInstance(activity);
		mImageLoader = ImageLoader.getInstance();
		mOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).build();
	}

	@Override
	public void onDestroyView() {
		// Without its views the fragment must no longer receive engine messages; it registers
		// again in onResume when its view comes back.
		mDataEngineContext.unregisterReceiver(this);
		super.onDestroyView();
	}
}
