/*
 * Serves the app's SQLite tables through a content provider under the worldscreenphone authority.
 * Each request URI is matched to an integer code: its upper bits (code >> 12) index the TABLES
 * array, and its low bits tell a whole-table path from a single-row or join path. query, insert,
 * delete and update each match the URI, open the shared database lazily through getDatabase, and
 * run one SQLiteDatabase call per case. Changes to the magazine table are broadcast on
 * MagazineContent.Magazine.CONTENT_URI, and update lets callers suppress that broadcast with a
 * skip_notify query parameter.
 */
package com.nortetec.worldscreen.phone.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.HashMap;

public class WorldScreenProvider extends ContentProvider {

    /**
     * FROM clause for the my_Favorite/article path. The left join keeps every favorite row even
     * when no articles row has the same article_id; the article columns are then null.
     */
    private static final String FAVORITE_JOIN_ARTICLE_QUERY = "my_Favorite left join articles on my_Favorite.article_id = articles.article_id";

    /**
     * Bits kept for the low part of each match code. Shifting a code right by this many bits gives
     * its index into TABLES, which leaves room for up to 4096 path variants per table.
     */
    private static final int TABLE_OFFSET = 12;

    /**
     * Each code is BASE plus a variant: 0 for the whole table, 1 for a row or join path. For
     * example, MAGAZINE_ID is 0 + 1 = 1, and 1 >> 12 is 0, the index of magazine in TABLES.
     */
    private static final int MAGAZINE_BASE = 0 << TABLE_OFFSET;
    private static final int MAGAZINE = 0 + MAGAZINE_BASE;
    private static final int MAGAZINE_ID = 1 + MAGAZINE_BASE;

    private static final int AD_BASE = 1 << TABLE_OFFSET;
    private static final int AD = 0 + AD_BASE;
    private static final int AD_ID = 1 + AD_BASE;

    private static final int ARTICLE_PICTURE_BASE = 2 << TABLE_OFFSET;
    private static final int ARTICLE_PICTURE = 0 + ARTICLE_PICTURE_BASE;
    private static final int ARTICLE_PICTURE_ID = 1 + ARTICLE_PICTURE_BASE;

    /**
     * ARTICLE_ID is (3 << 12) + 1 = 12289, and 12289 >> 12 gives back 3, the index of articles in
     * TABLES.
     */
    private static final int ARTICLE_BASE = 3 << TABLE_OFFSET;
    private static final int ARTICLE = 0 + ARTICLE_BASE;
    private static final int ARTICLE_ID = 1 + ARTICLE_BASE;

    private static final int COMMENT_BASE = 4 << TABLE_OFFSET;
    private static final int COMMENT = 0 + COMMENT_BASE;
    private static final int COMMENT_ID = 1 + COMMENT_BASE;

    private static final int GROUP_ARTICLE_BASE = 5 << TABLE_OFFSET;
    private static final int GROUP_ARTICLE = 0 + GROUP_ARTICLE_BASE;
    private static final int GROUP_ARTICLE_ID = 1 + GROUP_ARTICLE_BASE;

    private static final int VOTE_BASE = 6 << TABLE_OFFSET;
    private static final int VOTE = 0 + VOTE_BASE;
    private static final int VOTE_ID = 1 + VOTE_BASE;

    private static final int VOTE_DETAIL_BASE = 7 << TABLE_OFFSET;
    private static final int VOTE_DETAIL = 0 + VOTE_DETAIL_BASE;
    private static final int VOTE_DETAIL_ID = 1 + VOTE_DETAIL_BASE;

    private static final int FAVORITE_BASE = 8 << TABLE_OFFSET;
    private static final int FAVORITE = 0 + FAVORITE_BASE;
    /**
     * Shares table index 8 with FAVORITE, but only query handles it, through the join with
     * articles.
     */
    private static final int FAVORITE_JOIN_ARTICLE = 1 + FAVORITE_BASE;

    /**
     * USERINFO and SPLASHPICINFO have no row-id path, so only whole-table URIs match them.
     */
    private static final int USERINFO_BASE = 9 << TABLE_OFFSET;
    private static final int USERINFO = 0 + USERINFO_BASE;

    private static final int SPLASHPICINFO_BASE = 10 << TABLE_OFFSET;
    private static final int SPLASHPICINFO = 0 + SPLASHPICINFO_BASE;

    private static final int EVENT_LOG_BASE = 11 << TABLE_OFFSET;
    private static final int EVENT_LOG = 0 + EVENT_LOG_BASE;
    private static final int EVENT_LOG_ID = 1 + EVENT_LOG_BASE;

    private static final String DATABASE_NAME = "WorldScreenPhone.db";
    /**
     * DatabaseHelper.onUpgrade has an empty body, so a change of this number runs no schema
     * statements.
     */
    private static final int DATABASE_VERSION = 1;

    public final static String WORLDSCREEN_AUTHORITY = "worldscreenphone";
    public static final Uri CONTENT_URI = Uri.parse("content://" + WORLDSCREEN_AUTHORITY);

    /**
     * Ordered by the BASE shift values above: the entry at index n is the table for codes n << 12.
     * A new table has to be appended here and take the next shift value, or codes will reach the
     * wrong table.
     */
    private static final String[] TABLES = new String[] {
            "magazine",
            "news_recommendation",
            "article_pictures",
            "articles",
            "comment",
            "group_articles",
            "vote",
            "vote_detail",
            "my_Favorite",
            "userinfo",
            "splash_pic",
            "event_log",
    };


    /**
     * Maps paths under the authority to codes; a URI with no registered path matches as NO_MATCH,
     * which is -1.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Each /# path matches only a numeric last segment, which the handlers read back with
        // getLastPathSegment.
        sURIMatcher.addURI(WORLDSCREEN_AUTHORITY, "magazine",
                MAGAZINE);
        sURIMatcher.addURI(WORLDSCREEN_AUTHORITY, "magazine"
                + "/#", MAGAZINE_ID);
        sURIMatcher.addURI(WORLDSCREEN_AUTHORITY, "news_recommendation",
                AD);
        sURIMatcher.addURI(WORLDSCREEN_AUTHORITY, "news_recommendation"
                + "/#", AD_ID);
        sURIMatcher.addURI(WORLDSCREEN_AUTHORITY,
                "article_pictures",
                ARTICLE_PICTURE);
        sURIMatcher.addURI(WORLDSCREEN_AUTHORITY,
                "article_pictures" + "/#",
                ARTICLE_PICTURE_ID);
        sURIMatcher.addURI(WORLDSCREEN_AUTHORITY,
                "articles", ARTICLE);
        sURIMatcher.addURI(WORLDSCREEN_AUTHORITY,
                "articles" + "/#", ARTICLE_ID);
        sURIMatcher.addURI(WORLDSCREEN_AUTHORITY, "comment",
                COMMENT);
        sURIMatcher.addURI(WORLDSCREEN_AUTHORITY, "comment"
                + "/#", COMMENT_ID);
        sURIMatcher.addURI(WORLDSCREEN_AUTHORITY,
                "group_articles", GROUP_ARTICLE);
        sURIMatcher.addURI(WORLDSCREEN_AUTHORITY,
                "group_articles"
                        + "/#", GROUP_ARTICLE_ID);
        sURIMatcher.addURI(WORLDSCREEN_AUTHORITY, "vote",
                VOTE);
        sURIMatcher.addURI(WORLDSCREEN_AUTHORITY, "vote"
                + "/#", VOTE_ID);
        sURIMatcher.addURI(WORLDSCREEN_AUTHORITY,
                "vote_detail", VOTE_DETAIL);
        sURIMatcher.addURI(WORLDSCREEN_AUTHORITY,
                "vote_detail" + "/#", VOTE_DETAIL_ID);
        sURIMatcher.addURI(WORLDSCREEN_AUTHORITY, "my_Favorite",
                FAVORITE);
        // A literal segment rather than /#, so my_Favorite/article is routed to the join query.
        sURIMatcher.addURI(WORLDSCREEN_AUTHORITY, "my_Favorite"
                + "/article", FAVORITE_JOIN_ARTICLE);
        sURIMatcher.addURI(WORLDSCREEN_AUTHORITY, "userinfo",
                USERINFO);
        sURIMatcher.addURI(WORLDSCREEN_AUTHORITY, "splash_pic",
                SPLASHPICINFO);
        sURIMatcher.addURI(WORLDSCREEN_AUTHORITY, "event_log",
                EVENT_LOG);
        sURIMatcher.addURI(WORLDSCREEN_AUTHORITY, "event_log"
                + "/#", EVENT_LOG_ID);
    }

    /**
     * Column map for the favorites join. Requested names are rewritten to table-qualified
     * columns, which keeps article_id unambiguous since both joined tables carry it; it is taken
     * from my_Favorite, so a favorite whose article is not cached still has its id. A null
     * projection selects exactly these five columns.
     */
    private static HashMap<String, String> sArticleProjectionMap;

    static {
        sArticleProjectionMap = new HashMap<String, String>();
        sArticleProjectionMap.put("article_id",
                "my_Favorite"
                        + "." + "article_id");
        sArticleProjectionMap.put("title",
                "articles"
                        + "." + "title");
        sArticleProjectionMap.put("create_date",
                "articles"
                        + "." + "create_date");
        sArticleProjectionMap.put("publish_date",
                "articles"
                        + "." + "publish_date");
        sArticleProjectionMap.put("model_type",
                "articles"
                        + "." + "model_type");
    }

    /**
     * Set by the first getDatabase call and never reassigned afterwards; every request method
     * shares it.
     */
    private SQLiteDatabase mDatabase;

    @Override
    public boolean onCreate() {
        // Does no work here; the database is opened on the first request through getDatabase.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Stays null for an unmatched URI and for any matched code without a case below, such as
        // ARTICLE_ID.
        Cursor c = null;

        int code = sURIMatcher.match(uri);
        // For an unmatched URI, code is -1 and table is -1 as well, but no case below then reads
        // TABLES.
        int table = code >> TABLE_OFFSET;

        SQLiteDatabase db = getDatabase(getContext());

        switch (code) {
            case MAGAZINE:
            case AD:
            case ARTICLE_PICTURE:
            case ARTICLE:
            case COMMENT:
            case GROUP_ARTICLE:
            case VOTE:
            case VOTE_DETAIL:
            case FAVORITE:
            case USERINFO:
            case SPLASHPICINFO:
            case EVENT_LOG:
                // Whole-table queries pass the caller's projection, selection and sort order
                // through unchanged, with no grouping or having clause.
                c = db.query(TABLES[table], projection, selection, selectionArgs, null, null,
                        sortOrder);
                break;
            case FAVORITE_JOIN_ARTICLE:
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables(FAVORITE_JOIN_ARTICLE_QUERY);
                builder.setProjectionMap(sArticleProjectionMap);
                // Only the projection is rewritten through the map. Selection and sortOrder go in
                // as written, so a column present in both tables, such as article_id, must be
                // qualified there.
                c = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case MAGAZINE_ID:
                // The number from magazine/# is bound as a parameter against _id, and the caller's
                // selection is ignored.
                String magazineId = uri.getLastPathSegment();
                c = db.query(TABLES[table], projection,
                        "_id" + " = ?",
                        new String[] {
                            magazineId
                        },
                        null, null, sortOrder);
                break;
        }

        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = sURIMatcher.match(uri);
        int table = code >> TABLE_OFFSET;

        SQLiteDatabase db = getDatabase(getContext());
        Uri result = null;

        switch (code) {
            case MAGAZINE:
            case AD:
            case ARTICLE_PICTURE:
            case ARTICLE:
            case COMMENT:
            case GROUP_ARTICLE:
            case VOTE:
            case VOTE_DETAIL:
            case FAVORITE:
            case USERINFO:
            case SPLASHPICINFO:
            case EVENT_LOG:
            // A MAGAZINE_ID URI also inserts into the magazine table; the number in the URI is not
            // used as the row id.
            case MAGAZINE_ID:
                // db.insert returns -1 on failure; the result then stays null and nobody is
                // notified.
                long id = db.insert(TABLES[table], "foo", values);
                if (id != -1) {
                    result = ContentUris.withAppendedId(uri, id);
                }
                break;
        }
        // Only magazine inserts notify observers, and they do so on the magazine content URI
        // rather than on the URI passed in.
        if(result != null && (code == MAGAZINE || code == MAGAZINE_ID)){
            getContext().getContentResolver().notifyChange(MagazineContent.Magazine.CONTENT_URI, null);
        }
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Stays -1 for codes with no case, including an unmatched URI, so callers can tell that
        // apart from zero rows deleted.
        int result = -1;

        int code = sURIMatcher.match(uri);
        int table = code >> TABLE_OFFSET;

        SQLiteDatabase db = getDatabase(getContext());

        switch (code) {
            case MAGAZINE:
            case AD:
            case ARTICLE_PICTURE:
            case ARTICLE:
            case COMMENT:
            case GROUP_ARTICLE:
            case VOTE:
            case VOTE_DETAIL:
            case FAVORITE:
            case USERINFO:
            case SPLASHPICINFO:
            case EVENT_LOG:
                // A null selection makes SQLiteDatabase.delete remove every row of the table.
                result = db.delete(TABLES[table], selection, selectionArgs);
                break;
            case MAGAZINE_ID:
                String magazineId = uri.getLastPathSegment();
                result = db.delete(TABLES[table], "_id" + " = ?",
                        new String[] {
                            magazineId
                        });
                break;

            // event_log/# deletes one row by _id; EVENT_LOG_ID has no case in query, insert or
            // update.
            case EVENT_LOG_ID:
                String eventLogId = uri.getLastPathSegment();
                result = db.delete(TABLES[table], "_id" + " = ?",
                        new String[] {
                            eventLogId
                        });
                break;
        }

        // result > 0 means at least one row was removed; a delete that matches nothing sends no
        // notification.
        if(result > 0 && (code == MAGAZINE || code == MAGAZINE_ID)){
            getContext().getContentResolver().notifyChange(MagazineContent.Magazine.CONTENT_URI, null);
        }
        
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
        String[] selectionArgs) {
        // Stays -1 for codes this method does not handle, which here include FAVORITE, EVENT_LOG
        // and the row paths other than magazine and articles.
        int result = -1;

        int code = sURIMatcher.match(uri);
        int table = code >> TABLE_OFFSET;

        SQLiteDatabase db = getDatabase(getContext());
        
        boolean skipNotify = false;
        if(code == MAGAZINE || code == MAGAZINE_ID){
            // Boolean.valueOf gives true only for the text "true" in any letter case. An absent
            // parameter gives null and so false, which keeps notification on by default.
            skipNotify = Boolean.valueOf(uri.getQueryParameter("skip_notify"));
        }

        switch (code) {
            case MAGAZINE:
            case AD:
            case ARTICLE_PICTURE:
            case ARTICLE:
            case COMMENT:
            case GROUP_ARTICLE:
            case VOTE:
            case VOTE_DETAIL:
            case USERINFO:
            case SPLASHPICINFO:
                result = db.update(TABLES[table], values, selection, selectionArgs);
                break;
            case MAGAZINE_ID:
                String magazineId = uri.getLastPathSegment();
                result = db.update(TABLES[table], values, "_id" + " = ?",
                        new String[] {
                            magazineId
                        });
                break;
            // articles/# updates the row whose _id column equals the number from the path.
            case ARTICLE_ID:
                String articleId = uri.getLastPathSegment();
                result = db.update(TABLES[table], values,
                        "_id" + " = ?",
                        new String[] {
                            articleId
                        });
                break;
        }
        
        // A magazine update notifies only when rows changed and the caller did not pass
        // skip_notify=true.
        if(result > 0 && (code == MAGAZINE || code == MAGAZINE_ID) && !skipNotify){
            getContext().getContentResolver().notifyChange(MagazineContent.Magazine.CONTENT_URI, null);
        }

        return result;
    }

    /**
     * Synchronized so that concurrent first requests open the database only once; later calls
     * return the cached instance.
     */
    private synchronized SQLiteDatabase getDatabase(Context context) {
        if (mDatabase != null) {
            return mDatabase;
        }

        // getWritableDatabase creates the file and runs DatabaseHelper.onCreate when the database
        // does not exist yet, and throws if it cannot be opened.
        DatabaseHelper helper = new DatabaseHelper(context, DATABASE_NAME);

        mDatabase = helper.getWritableDatabase();

        return mDatabase;
    }

    private class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context, String name) {
            super(context, name, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Creates all twelve tables on first open, each through its own createTable method.
            MagazineContent.Magazine.createTable(db);
            ADContent.AdInfo.createTable(db);
            ArticlePicturesContent.ArticlePictures.createTable(db);
            ArticlesContent.ArticlesInfo.createTable(db);
            CommentContent.Comment.createTable(db);
            GroupArticlesContent.GroupArticles.createTable(db);
            VoteDetailContent.VoteDetail.createTable(db);
            VoteContent.Vote.createTable(db);
            FavoriteContent.FavoriteInfo.createTable(db);
            UserInfoContent.UserInfo.createTable(db);
            SplashPicContent.SplashPicInfo.createTable(db);
            EventLogContent.EventLogInfo.createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
