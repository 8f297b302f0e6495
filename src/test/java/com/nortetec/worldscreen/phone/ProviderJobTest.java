/*
 * Tests the app's content provider through the application's ContentResolver, the same way the
 * app's wrappers call it. The first test walks the TABLES array. For each table it inserts a row
 * that fills every projected column except the first, reads the row back by the id in the returned
 * URI, and deletes it again. The second test goes through DatabaseManager: it caches twelve
 * articles, reads a limited count, and checks that favorites are joined to cached articles. It
 * then checks what each resolver call returns for a URI that the provider does not match.
 */
package com.nortetec.worldscreen.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.nortetec.worldscreen.phone.engine.database.ArticleDbWarpper;
import com.nortetec.worldscreen.phone.engine.database.DatabaseManager;
import com.nortetec.worldscreen.phone.provider.ADContent;
import com.nortetec.worldscreen.phone.provider.ArticlePicturesContent;
import com.nortetec.worldscreen.phone.provider.ArticlesContent;
import com.nortetec.worldscreen.phone.provider.CommentContent;
import com.nortetec.worldscreen.phone.provider.EventLogContent;
import com.nortetec.worldscreen.phone.provider.FavoriteContent;
import com.nortetec.worldscreen.phone.provider.GroupArticlesContent;
import com.nortetec.worldscreen.phone.provider.MagazineContent;
import com.nortetec.worldscreen.phone.provider.SplashPicContent;
import com.nortetec.worldscreen.phone.provider.UserInfoContent;
import com.nortetec.worldscreen.phone.provider.VoteContent;
import com.nortetec.worldscreen.phone.provider.VoteDetailContent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 31: the content provider's tables, through the ContentResolver as the app's wrappers use it. */
@RunWith(RobolectricTestRunner.class)
public class ProviderJobTest {

    /** Each table the provider names (its TABLES order), with the projection the app reads it by. */
    private static final Object[][] TABLES = {
        {MagazineContent.Magazine.CONTENT_URI, MagazineContent.Magazine.CONTENT_PROJECTION},
        {ADContent.AdInfo.CONTENT_URI, ADContent.AdInfo.CONTENT_PROJECTION},
        {ArticlePicturesContent.ArticlePictures.CONTENT_URI, ArticlePicturesContent.ArticlePictures.CONTENT_PROJECTION},
        {ArticlesContent.ArticlesInfo.CONTENT_URI, ArticlesContent.ArticlesInfo.CONTENT_PROJECTION},
        {CommentContent.Comment.CONTENT_URI, CommentContent.Comment.CONTENT_PROJECTION},
        {GroupArticlesContent.GroupArticles.CONTENT_URI, GroupArticlesContent.GroupArticles.CONTENT_PROJECTION},
        {VoteContent.Vote.CONTENT_URI, VoteContent.Vote.CONTENT_PROJECTION},
        {VoteDetailContent.VoteDetail.CONTENT_URI, VoteDetailContent.VoteDetail.CONTENT_PROJECTION},
        {FavoriteContent.FavoriteInfo.CONTENT_URI, FavoriteContent.FavoriteInfo.CONTENT_PROJECTION},
        {UserInfoContent.UserInfo.CONTENT_URI, UserInfoContent.UserInfo.CONTENT_PROJECTION},
        {SplashPicContent.SplashPicInfo.CONTENT_URI, SplashPicContent.SplashPicInfo.CONTENT_PROJECTION},
        {EventLogContent.EventLogInfo.CONTENT_URI, EventLogContent.EventLogInfo.CONTENT_PROJECTION},
    };

    @Test
    public void everyTableTheProviderNamesHoldsARowOfEveryColumn() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The count catches an entry being added to or dropped from the array without the loop
        // noticing; twelve matches the rows listed above.
        assertEquals(12, TABLES.length);
        for (Object[] table : TABLES) {
            Uri uri = (Uri) table[0];
            String[] projection = (String[]) table[1];
            ContentValues values = new ContentValues();
            // The loop starts at 1, so the projection's first column is never set and is never
            // checked. The row is found by the id in the returned URI instead. Column i gets the
            // text of i, so a value is tied to its position: for example, the third column (i = 2)
            // gets "2".
            for (int i = 1; i < projection.length; i++) {
                values.put(projection[i], String.valueOf(i));
            }
            // Insert returns the new row's URI. ContentUris.parseId reads its last segment as a
            // number, and the check below needs that number to be above zero.
            Uri row = resolver.insert(uri, values);
            assertNotNull(uri.toString(), row);
            assertTrue(uri.toString(), ContentUris.parseId(row) > 0);
            // The row is looked up by the id text from the URI's last segment, passed as a
            // selection argument. Try-with-resources closes the cursor before the delete below
            // runs.
            try (Cursor c = resolver.query(uri, projection, "_id = ?", new String[] {row.getLastPathSegment()}, null)) {
                assertNotNull(uri.toString(), c);
                assertTrue(uri.toString(), c.moveToFirst());
                for (int i = 1; i < projection.length; i++) {
                    // Passing the same projection to query keeps cursor column i aligned with
                    // projection[i]. A column that is stored under another name, or not stored at
                    // all, fails with the URI and the column name in the message.
                    assertEquals(uri + " " + projection[i], String.valueOf(i), c.getString(i));
                }
            }
            // A count of exactly one shows the selection matched only the inserted row. It also
            // removes that row before the next table is tested.
            assertEquals(uri.toString(), 1, resolver.delete(uri, "_id = ?", new String[] {row.getLastPathSegment()}));
        }
    }

    @Test
    public void articleLimitFavoriteJoinAndUnknownUris() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        // Twelve news articles cached from a list reply; the news list reads the first ten (limit as the sort order).
        List<ArticleDbWarpper> list = new ArrayList<ArticleDbWarpper>();
        JSONArray items = new JSONArray();
        for (int id = 101; id <= 112; id++) {
            ArticleDbWarpper a = new ArticleDbWarpper();
            a.ArticleId = id;
            a.Title = "Article " + id;
            list.add(a);
            items.put(new JSONObject().put("ArticleId", id).put("Title", a.Title));
        }
        // saveArticles receives both the parsed wrappers and the raw reply text, shaped as
        // result.Items. The JSON mirrors the twelve wrappers id for id, so both describe the same
        // articles.
        db.saveArticles(list, new JSONObject().put("result", new JSONObject().put("Items", items)).toString());
        // Ten of the twelve come back, and the first is 101, the lowest id and the first one
        // saved.
        List<ArticleDbWarpper> cached = db.getArticlesByLimitedCount(10);
        assertEquals(10, cached.size());
        assertEquals(101, cached.get(0).ArticleId);

        // Favorites join their cached article; one without a cached article keeps its id.
        assertTrue(db.addFavoriteArticle(RuntimeEnvironment.getApplication(), "1", 105));
        // Id 999 was never cached, yet the favorite is still accepted.
        assertTrue(db.addFavoriteArticle(RuntimeEnvironment.getApplication(), "1", 999));
        // Both favorites come back. The one for 105 carries the cached title; the one for 999
        // keeps only its id, and its Title stays null because no cached article matched.
        List<ArticleDbWarpper> favorites = db.getAllFavoriteArticle(RuntimeEnvironment.getApplication(), "1");
        assertEquals(2, favorites.size());
        assertEquals("Article 105", favorites.get(0).Title);
        assertEquals(999, favorites.get(1).ArticleId);
        assertNull(favorites.get(1).Title);

        // A URI the provider does not name: no cursor, no row, -1 for delete and update.
        Uri unknown = Uri.parse("content://worldscreenphone/unknown");
        // The calls go through the resolver, so these are the values the app's wrappers receive
        // for an unmatched URI; nothing is thrown.
        assertNull(resolver.query(unknown, null, null, null, null));
        assertNull(resolver.insert(unknown, new ContentValues()));
        assertEquals(-1, resolver.delete(unknown, null, null));
        assertEquals(-1, resolver.update(unknown, new ContentValues(), null, null));
    }
}
