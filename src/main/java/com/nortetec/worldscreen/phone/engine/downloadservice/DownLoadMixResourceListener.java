/*
 * Declares the callback the download service registers to hear about a magazine's mix resource
 * step.
 */
package com.nortetec.worldscreen.phone.engine.downloadservice;

import com.nortetec.worldscreen.phone.engine.database.MagazineDbWarpper;

public interface DownLoadMixResourceListener{
    public void onDownLoadMixResource(MagazineDbWarpper mixItem);
}
