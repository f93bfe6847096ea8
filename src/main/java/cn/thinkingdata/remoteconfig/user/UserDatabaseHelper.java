/*
 * Owns the SQLite database that stores client user rows and answers lookups by app ID and distinct
 * ID. getInstance hands out a shared helper and builds a new one when the database file it
 * recorded has gone missing. A newly built helper recreates the table through onCreate on its next
 * open.
 */
package cn.thinkingdata.remoteconfig.user;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.thinkingdata.remoteconfig.utils.RemoteConfigLog;

import java.io.File;

public final class UserDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Path recorded by the latest constructor call; getInstance checks it to notice a deleted
     * database.
     */
    public static File dbFile;

    static final String TABLE_USER = "t_users";
    static final String FIELD_APP_ID = "app_id";
    static final String FIELD_ACCOUNT_ID = "account_id";
    static final String FIELD_DISTINCT_ID = "distinct_id";
    static final String FIELD_CLIENT_UID = "client_uid";
    static final String FIELD_UPDATE_TIME = "update_time";
    /**
     * Only app_id is required; the auto-incrementing id column is not read by the code here.
     */
    public static final String CREATE_TABLE_SQL = String.format(
            "CREATE TABLE %s (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "%s TEXT NOT NULL," +
                    "%s TEXT NULL," +
                    "%s TEXT NULL, " +
                    "%s TEXT NULL, " +
                    "%s INTEGER NULL)", TABLE_USER, FIELD_APP_ID, FIELD_ACCOUNT_ID, FIELD_DISTINCT_ID, FIELD_CLIENT_UID, FIELD_UPDATE_TIME);

    public static UserDatabaseHelper instance;

    /**
     * Returns the cached helper unless none exists or the recorded file is gone, in which case a
     * new helper replaces it.
     */
    public static UserDatabaseHelper getInstance(Context context) {
        if (instance != null && (dbFile == null || dbFile.exists())) {
            return instance;
        }

        instance = new UserDatabaseHelper(context);
        return instance;
    }

    public UserDatabaseHelper(Context context) {
        super(context, "td_remote_config.db", null, 1);
        dbFile = context.getDatabasePath("td_remote_config.db");
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    /**
     * Returns the first row matching app ID and distinct ID, or null when none matches or the
     * query throws; the error is only logged and the cursor is closed in every case.
     */
    public UserRecord queryUser(String appId, String distinctId) {
        String selection = FIELD_APP_ID + "=? AND " + FIELD_DISTINCT_ID + "=?";
        UserRecord record = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.query(TABLE_USER, null, selection, new String[]{appId, distinctId}, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                String accountId = cursor.getString(cursor.getColumnIndex(FIELD_ACCOUNT_ID));
                String recordDistinctId = cursor.getString(cursor.getColumnIndex(FIELD_DISTINCT_ID));
                String clientUid = cursor.getString(cursor.getColumnIndex(FIELD_CLIENT_UID));
                long updateTime = cursor.getLong(cursor.getColumnIndex(FIELD_UPDATE_TIME));
                record = new UserRecord(accountId, recordDistinctId, clientUid, updateTime);
            }
        } catch (Exception e) {
            RemoteConfigLog.logError(e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return record;
    }
}
