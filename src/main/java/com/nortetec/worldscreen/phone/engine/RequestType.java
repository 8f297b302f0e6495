/*
 * Static lookup from request code to the class a response for that code is read into, held in a
 * SparseArray filled once when the class loads. The codes match those RequestManager sends and the
 * keys of RequestUrl; for example, code 4 maps to GetArticlesRes. Several codes share a class: 6,
 * 7 and 8 all use GetArticleCommentRes, and 105 to 108 use PostUserInfoRes. Codes 104, 109 and 111
 * have paths but no entry here, so a lookup for them returns null.
 */
package com.nortetec.worldscreen.phone.engine;

import android.util.SparseArray;

import com.nortetec.worldscreen.phone.engine.res.CommonRes;
import com.nortetec.worldscreen.phone.engine.res.GetAdsRes;
import com.nortetec.worldscreen.phone.engine.res.GetAppVersionRes;
import com.nortetec.worldscreen.phone.engine.res.GetArticleCommentRes;
import com.nortetec.worldscreen.phone.engine.res.GetArticleRes;
import com.nortetec.worldscreen.phone.engine.res.GetArticlesRes;
import com.nortetec.worldscreen.phone.engine.res.GetConfigsRes;
import com.nortetec.worldscreen.phone.engine.res.GetMagazineItemsRes;
import com.nortetec.worldscreen.phone.engine.res.GetSplashPicRes;
import com.nortetec.worldscreen.phone.engine.res.PostCommentRes;
import com.nortetec.worldscreen.phone.engine.res.PostFeedbackRes;
import com.nortetec.worldscreen.phone.engine.res.PostUserInfoRes;

import java.lang.reflect.Type;

public class RequestType {
    public static final SparseArray<Type> REQUEST_TYPE_MAPS = new SparseArray<Type>();

    static {
        REQUEST_TYPE_MAPS.put(3, GetConfigsRes.class);
        REQUEST_TYPE_MAPS.put(0, GetAppVersionRes.class);
        REQUEST_TYPE_MAPS.put(1, GetMagazineItemsRes.class);
        REQUEST_TYPE_MAPS.put(2, GetAdsRes.class);
        REQUEST_TYPE_MAPS.put(4, GetArticlesRes.class);
        REQUEST_TYPE_MAPS.put(5, GetArticleRes.class);
        REQUEST_TYPE_MAPS.put(6, GetArticleCommentRes.class);
        REQUEST_TYPE_MAPS.put(7, GetArticleCommentRes.class);
        REQUEST_TYPE_MAPS.put(8, GetArticleCommentRes.class);
        REQUEST_TYPE_MAPS.put(9, GetSplashPicRes.class);
        REQUEST_TYPE_MAPS.put(10, GetArticlesRes.class);

        // Search (100) reuses the article-list result class, as does the offline list (10).
        REQUEST_TYPE_MAPS.put(100, GetArticlesRes.class);
        REQUEST_TYPE_MAPS.put(101, PostFeedbackRes.class);
        REQUEST_TYPE_MAPS.put(102, PostCommentRes.class);
        //赞或者踩
        REQUEST_TYPE_MAPS.put(103, CommonRes.class);
        REQUEST_TYPE_MAPS.put(105, PostUserInfoRes.class);
        REQUEST_TYPE_MAPS.put(106, PostUserInfoRes.class);
        REQUEST_TYPE_MAPS.put(107, PostUserInfoRes.class);
        REQUEST_TYPE_MAPS.put(108, PostUserInfoRes.class);
    }
}
