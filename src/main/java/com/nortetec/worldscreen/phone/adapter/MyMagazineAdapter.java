/*
 * Adds two things to the base magazine list: a delete mode with a checkbox per row, and download
 * controls driven by each magazine's numeric state. showMagazineInfo picks a row layout from the
 * state. In delete mode it instead shows name and issue with the download panel hidden. bindView
 * rebuilds a MagazineDbWarpper from the cursor, wires the checkbox to the mDeleteMagazines map
 * keyed by ItemId, and sets the download button's click listener. A click, when a network is
 * present, either pauses a task through the service binder, starts DownloadService with the URL
 * and magazine in a Bundle, or hands the magazine to DataEngineContext to add or remove a task.
 * Clicks on states 1 and 2 do nothing until setDownloadServiceBinder has supplied a binder.
 */
package com.nortetec.worldscreen.phone.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.nordavex.mixobserver.util.Util;
import com.nortetec.worldscreen.phone.MyMagazineActivity;
import com.nortetec.worldscreen.phone.R;
import com.nortetec.worldscreen.phone.common.Configs;
import com.nortetec.worldscreen.phone.engine.DataEngineContext;
import com.nortetec.worldscreen.phone.engine.database.MagazineDbWarpper;
import com.nortetec.worldscreen.phone.engine.downloadservice.DownloadService;
import com.nortetec.worldscreen.phone.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyMagazineAdapter extends MagazineAdapter {
    private boolean mIsDeleteMode;
    /**
     * Keyed by ItemId, so ticking the same magazine again replaces its entry instead of adding a
     * second one; emptied by exitDeleteMode.
     */
    private HashMap<Integer, MagazineDbWarpper> mDeleteMagazines;
    /**
     * Null until setDownloadServiceBinder is called; downloadWaitOnClick checks for this and does
     * nothing while it is null.
     */
    private DownloadService.SimpleBinder mSimpleBinder;

    /**
     * A HashMap with Integer keys is used instead of the SparseArray that lint suggests.
     */
    @SuppressLint("UseSparseArrays")
    public MyMagazineAdapter(Context context) {
        super(context);
        mDeleteMagazines = new HashMap<Integer, MagazineDbWarpper>();
    }

    public void setDownloadServiceBinder(DownloadService.SimpleBinder simpleBinder) {
        mSimpleBinder = simpleBinder;
    }

    public void runDeleteMode() {
        mIsDeleteMode = true;
        // Redraws the rows so bindView can show the checkboxes and showMagazineInfo can hide the
        // download panels.
        notifyDataSetChanged();
    }

    public void exitDeleteMode() {
        mIsDeleteMode = false;
        // Clearing here means the next delete mode starts with nothing ticked.
        mDeleteMagazines.clear();
        notifyDataSetChanged();
    }

    public boolean isDeleteMode() {
        return mIsDeleteMode;
    }

    public List<MagazineDbWarpper> getDeleteMagazines() {
        // Returns a new list, so callers can change it without touching the selection; its order
        // follows the HashMap's iteration, not the rows on screen.
        List<MagazineDbWarpper> magazines = new ArrayList<MagazineDbWarpper>();
        for (MagazineDbWarpper warpper : mDeleteMagazines.values()) {
            magazines.add(warpper);
        }
        return magazines;
    }

    @Override
    protected void showMagazineInfo(ViewHolder holder, MagazineDbWarpper magazine) {
        // In delete mode the state is ignored and every row shows just its title and issue.
        if (mIsDeleteMode) {
            hideMagazineDownloadPanel(holder, magazine);
        } else {
            // States 1 and 11 show a stop icon and wait text, 2, 4, 6 and 9 a stop icon and
            // downloading text, 3, 5, 7 and 10 a start icon and pause text, and 8 title and issue.
            // Any other value changes nothing, so the views keep what an earlier bind set.
            switch (magazine.state) {
            case 1:
            case 11:
                showDownloadWaitState(holder, magazine);
                break;
            case 2:
            case 4:
            case 6:
            case 9:
                showDownloadingState(holder, magazine);
                break;
            case 3:
            case 5:
            case 7:
            case 10:
                showDownloadPauseState(holder, magazine);
                break;
            case 8:
                showDownloadPlayState(holder, magazine);
                break;
            default:
                break;
            }
        }
    }

    private void showMagazineDownloadPanel(ViewHolder holder) {
        holder.mName.setVisibility(View.GONE);
        holder.mIssue.setVisibility(View.GONE);
        holder.mDownloadPanel.setVisibility(View.VISIBLE);
    }

    private void hideMagazineDownloadPanel(ViewHolder holder, MagazineDbWarpper magazine) {
        holder.mName.setVisibility(View.VISIBLE);
        holder.mName.setText(magazine.Title);
        holder.mIssue.setVisibility(View.VISIBLE);
        holder.mIssue.setText(getMagazineIssue(magazine));
        holder.mDownloadPanel.setVisibility(View.GONE);
    }

    private void showDownloadPlayState(ViewHolder holder, MagazineDbWarpper magazine) {
        holder.mName.setVisibility(View.VISIBLE);
        holder.mIssue.setVisibility(View.VISIBLE);
        holder.mDownloadPanel.setVisibility(View.GONE);

        holder.mName.setText(magazine.Title);
        holder.mIssue.setText(getMagazineIssue(magazine));
        if (magazine.state == 8) {
            holder.mName.setTextColor(mContext.getResources().getColor(R.color.magazine_issue_downloaded));
            holder.mIssue.setTextColor(mContext.getResources().getColor(R.color.magazine_issue_downloaded));
        }
    }

    private void showDownloadWaitState(ViewHolder holder, MagazineDbWarpper magazine) {
        showMagazineDownloadPanel(holder);
        showWaitText(holder);

        holder.mProgressBar.setVisibility(View.GONE);
        // State 1 hides the page count; state 11 shows it, for example "12" of "40" pages.
        holder.mProgress.setVisibility((magazine.state != 1) ? View.VISIBLE : View.GONE);
        if (magazine.state != 1)
            showProgress(holder, magazine);

        holder.mDownloadButton.setBackgroundResource(R.drawable.ic_download_stop);
    }

    private void showDownloadPauseState(ViewHolder holder, MagazineDbWarpper magazine) {
        showMagazineDownloadPanel(holder);
        showPauseText(holder);

        // These toasts appear each time a row in state 5 or 7 is shown, not once per failure.
        if (magazine.state == 5)
            showDownloadErrorToast();

        if (magazine.state == 7)
            showDownloadUnrarErrorToast();

        holder.mProgressBar.setVisibility(View.GONE);
        // The page text is filled for every pause state but is visible only in state 10.
        holder.mProgress.setVisibility((magazine.state == 10) ? View.VISIBLE : View.GONE);
        showProgress(holder, magazine);

        holder.mDownloadButton.setBackgroundResource(R.drawable.ic_download_start);
    }

    private void showDownloadingState(ViewHolder holder, MagazineDbWarpper magazine) {
        showMagazineDownloadPanel(holder);
        showDownloadingText(holder);

        // State 2 shows the progress bar with downloadProgress, state 9 shows the page count, and
        // states 4 and 6 show neither.
        holder.mProgressBar.setVisibility((magazine.state == 2) ? View.VISIBLE : View.GONE);
        holder.mProgressBar.setProgress(magazine.downloadProgress);
        holder.mProgress.setVisibility((magazine.state == 9) ? View.VISIBLE : View.GONE);
        showProgress(holder, magazine);

        holder.mDownloadButton.setBackgroundResource(R.drawable.ic_download_stop);
    }

    private void showWaitText(ViewHolder holder) {
        holder.mState.setText(getWaitText(holder));
    }

    private void showPauseText(ViewHolder holder) {
        holder.mState.setText(getPauseText(holder));
    }

    private void showDownloadingText(ViewHolder holder) {
        holder.mState.setText(getDownloadingText(holder));
    }

    private void showProgress(ViewHolder holder, MagazineDbWarpper magazine) {
        // The format string receives currentPage and PageCount, in that order.
        holder.mProgress.setText(mContext.getResources().getString(
                R.string.magazine_download_progress, magazine.currentPage, magazine.PageCount));
    }

    private void setClickListener(final ViewHolder holder,
            final MagazineDbWarpper magazine) {

        holder.mDownloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Without a network no state is touched and only a toast is shown.
                if (CommonUtils.hasNetwork(mContext)) {

                    // The resolved URL is both the key the binder looks tasks up by and the URL
                    // handed to the service.
                    String mixUrl = CommonUtils.getValidItemUrl(mContext, magazine.OnlineMixPath);
                    // States 4, 6 and 8 fall to default, so their button does nothing even though
                    // 4 and 6 show a stop icon.
                    switch (magazine.state) {
                    case 1:
                    case 2:
                        downloadWaitOnClick(mixUrl, magazine);
                        break;
                    case 11:
                        downloadWaitOnreadOnClick(magazine);
                        break;
                    case 5:
                    case 3:
                    case 7:
                        downloadPauseOnClick(mixUrl, magazine);
                        break;
                    case 10:
                        downloadPauseOnreadOnClick(magazine);
                        break;
                    case 9:
                        downloadingOnreadOnClick(magazine);
                        break;
                    default:
                        break;
                    }
                } else {
                    CommonUtils.showToast(mContext, mContext.getString(R.string.check_network));
                }
            }
        });
    }

    private void downloadWaitOnClick(String downloadUrl, MagazineDbWarpper magazine) {
        if (mSimpleBinder != null) {
            // A task the binder already holds for this URL is paused; otherwise the service is
            // started with the URL and magazine under the keys exactly as spelled here.
            if (mSimpleBinder.containsTask(downloadUrl)) {
                mSimpleBinder.pauseDownload(downloadUrl);
            } else {
                Intent intent = new Intent(mContext, DownloadService.class);
                Bundle bundle = new Bundle();
                bundle.putString("downlaod_url", downloadUrl);
                bundle.putSerializable("downlaod_obj", magazine);
                intent.putExtras(bundle);
                mContext.startService(intent);
            }
        }
        
    }
    
    private void downloadWaitOnreadOnClick(MagazineDbWarpper magazine) {
    	if(magazine.state == 11) {
    		// Same call as downloadingOnreadOnClick except for the final flag, which is true
    		// there.
    		DataEngineContext.getInstance(mContext).removeMagazineInTask(magazine, mSimpleBinder, 10, false);
    	}
    }

    private void downloadPauseOnClick(String downloadUrl, MagazineDbWarpper magazine) {
        // With the Wi-Fi-only setting on and a non-Wi-Fi network, only the confirm dialog is
        // shown. The cast requires mContext to be a MyMagazineActivity.
        if (Configs.getWifiDownloadStatus(mContext) && Util.getNetworkStatus() != ConnectivityManager.TYPE_WIFI) {
            ((MyMagazineActivity) mContext).showWifiConfirmDialog(null);
        }  else {
            // State 7 marks the file as fully downloaded (size OnlineMixLength, progress 100),
            // state 5 starts from zero, and state 3 keeps its size and progress.
            if(magazine.state == 7) {
                magazine.downloadSize = magazine.OnlineMixLength;
                magazine.downloadProgress = 100;
            } else if(magazine.state == 5) {
                magazine.downloadSize = 0;
                magazine.downloadProgress = 0;
            }
            
            Intent intent = new Intent(mContext, DownloadService.class);
            Bundle bundle = new Bundle();
            bundle.putString("downlaod_url", downloadUrl);
            bundle.putSerializable("downlaod_obj", magazine);
            intent.putExtras(bundle);

            // The state is saved to the database as 1 before the service starts, so the next
            // redraw shows the waiting layout.
            magazine.state = 1;
            DataEngineContext.getInstance(mContext).updateMagazineState(
                    magazine.id, magazine.state);
            mContext.startService(intent);
        }
    }
    
    private void downloadPauseOnreadOnClick(MagazineDbWarpper magazine) {
        if (Configs.getWifiDownloadStatus(mContext) && Util.getNetworkStatus() != ConnectivityManager.TYPE_WIFI) {
            ((MyMagazineActivity) mContext).showWifiConfirmDialog(null);
        }  else {
        	if(magazine.state == 10) {
        		DataEngineContext.getInstance(mContext).addMagazineInTask(magazine, mSimpleBinder);
        	}
        }
    }

    private void downloadingOnreadOnClick(MagazineDbWarpper magazine) {
    	if(magazine.state == 9) {
    		DataEngineContext.getInstance(mContext).removeMagazineInTask(magazine, mSimpleBinder, 10, true);
    	}
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
          super.bindView(view, context, cursor);
          // A fresh object is built for every bind; both listeners capture it, so they act on this
          // row even after the view is recycled.
          final MagazineDbWarpper magazine = new MagazineDbWarpper().restore(cursor);

          final ViewHolder holder = (ViewHolder) view.getTag();
          holder.mCheckBox.setVisibility(mIsDeleteMode ? View.VISIBLE : View.GONE);
          // The listener is replaced before setChecked runs. A recycled box therefore updates the
          // map for this row's magazine, not the earlier one's, and shows whether it is ticked.
          holder.mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
              @Override
              public void onCheckedChanged(CompoundButton buttonView,
                      boolean isChecked) {
                  if(isChecked) {
                      mDeleteMagazines.put(magazine.ItemId, magazine);
                  } else {
                      mDeleteMagazines.remove(magazine.ItemId);
                  }
              }
          });
          // setChecked fires the new listener only when the tick changes. For example, a box
          // ticked for an earlier row but now showing an unselected magazine becomes unticked, and
          // its remove call finds no key.
          holder.mCheckBox.setChecked(mDeleteMagazines.containsKey(magazine.ItemId));
          // The download listener is set on every bind, so a reused button acts on this row's
          // magazine.
          setClickListener(holder, magazine);
    }
}
