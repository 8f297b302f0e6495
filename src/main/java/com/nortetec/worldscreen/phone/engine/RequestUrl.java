/*
 * Static table from request code to the server path for that request, filled once when the class
 * loads. In RequestManager, codes 0 to 10 are sent by getData and codes 100 and up by postData.
 * Code 109 has a path, but no RequestManager method uses it.
 */
package com.nortetec.worldscreen.phone.engine;

import android.util.SparseArray;

public class RequestUrl {
    public static final SparseArray<String> REQUEST_URL_MAPS = new SparseArray<String>();

    static {
        REQUEST_URL_MAPS.put(3, "/dynamicconfig/config");
        REQUEST_URL_MAPS.put(0, "/appversion/version");
        REQUEST_URL_MAPS.put(1, "/magazine/item");
        REQUEST_URL_MAPS.put(2, "/magazine/recommend");
        REQUEST_URL_MAPS.put(4, "/article/list");
        REQUEST_URL_MAPS.put(5, "/article/article");

        REQUEST_URL_MAPS.put(6, "/articlecomment/list");
        REQUEST_URL_MAPS.put(7, "/articlecomment/hotlist");
        REQUEST_URL_MAPS.put(8, "/articlecomment/mylist");
        REQUEST_URL_MAPS.put(9, "/splash/splash");
        REQUEST_URL_MAPS.put(10, "/article/offlinelist");
        REQUEST_URL_MAPS.put(100, "/article/search");
        REQUEST_URL_MAPS.put(101, "/feedback/add");
        REQUEST_URL_MAPS.put(102, "/articlecomment/add");
        //赞或者踩
        REQUEST_URL_MAPS.put(103, "/commentactions/add");
        REQUEST_URL_MAPS.put(104, "/vote/vote");
        REQUEST_URL_MAPS.put(105, "/user/reg");
        REQUEST_URL_MAPS.put(106, "/user/social/login");
        REQUEST_URL_MAPS.put(107, "/user/login");
        REQUEST_URL_MAPS.put(108, "/user/update");
        // An .ashx handler path, unlike the folder/action pairs used by every other entry.
        REQUEST_URL_MAPS.put(109, "/uploadimage.ashx");
        REQUEST_URL_MAPS.put(111, "/points/add");
    }
}
