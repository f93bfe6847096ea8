/*
 * Maps an app ID plus an account ID and/or distinct ID to a stable client user ID stored in a
 * local SQLite table. getClientUserIdSync does the lookup, creating or linking rows through
 * UserDatabaseHelper. The getClientUserId overloads run that lookup on this class's executor and
 * either return a Future or pass the result to a callback task on ThreadPoolManager. The
 * constructor is private and getInstance hands out one instance, so all callers share one executor
 * and one database helper.
 */
package cn.thinkingdata.remoteconfig.user;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.thinkingdata.remoteconfig.core.CallbackTask;
import cn.thinkingdata.remoteconfig.core.ClientUserCallback;
import cn.thinkingdata.remoteconfig.task.ThreadPoolManager;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigLog;
import cn.thinkingdata.remoteconfig.utils.TrackUtils;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ClientUserManager {

    private final Context mContext;
    /**
     * Core size 0 with an unbounded queue means new tasks are queued instead of adding threads, so
     * in practice lookups run one at a time on a worker that is released after 10 idle seconds.
     */
    private final ExecutorService mPool;

    /**
     * Volatile so the double-checked lazy creation in getInstance publishes a fully built object
     * to other threads.
     */
    private static volatile ClientUserManager instance;

    private ClientUserManager(Context context) {
        this.mContext = context;
        mPool = new ThreadPoolExecutor(
                0, Integer.MAX_VALUE,    // 允许创建最多 Integer.MAX_VALUE 个线程
                10L, TimeUnit.SECONDS,   // 线程空闲时间 (超过10秒将被回收)
                new LinkedBlockingQueue<>(), // 无界任务队列
                new RejectedTaskHandler() // 自定义拒绝策略
        );
    }

    /**
     * Only the context from the first call is kept; later calls return the existing instance and
     * ignore their argument.
     */
    public static ClientUserManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ClientUserManager.class) {
                if (instance == null) {
                    instance = new ClientUserManager(context);
                }
            }
        }
        return instance;
    }

    public interface ClientUserListener {
    }

    // 自定义任务拒绝策略
    private static class RejectedTaskHandler implements RejectedExecutionHandler {
        /**
         * An unbounded queue accepts every task while the executor runs, so this is reached only
         * once the executor refuses work, and the task is then dropped after logging.
         */
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            // 当线程池过载时：记录日志
            RemoteConfigLog.logError("Task rejected: " + r.toString() +
                    " - Active threads: " + executor.getPoolSize() +
                    ", Queue size: " + executor.getQueue().size());
        }
    }


    /**
     * Failures are logged and swallowed, so callers still return the ID they generated even if no
     * row was stored; empty IDs leave their columns NULL.
     */
    private void createNewUser(String appId, String accountId, String distinctId, String clientId) {
        UserDatabaseHelper userDatabaseHelper = UserDatabaseHelper.getInstance(mContext);
        try {
            ContentValues values = new ContentValues();
            values.put(UserDatabaseHelper.FIELD_APP_ID, appId);
            if (!TextUtils.isEmpty(accountId)) {
                values.put(UserDatabaseHelper.FIELD_ACCOUNT_ID, accountId);
            }
            if (!TextUtils.isEmpty(distinctId)) {
                values.put(UserDatabaseHelper.FIELD_DISTINCT_ID, distinctId);
            }
            if (!TextUtils.isEmpty(clientId)) {
                values.put(UserDatabaseHelper.FIELD_CLIENT_UID, clientId);
            }
            values.put(UserDatabaseHelper.FIELD_UPDATE_TIME, TrackUtils.currentTimeMillis());
            SQLiteDatabase db = userDatabaseHelper.getWritableDatabase();
            db.insert(UserDatabaseHelper.TABLE_USER, null, values);
        } catch (Exception e) {
            RemoteConfigLog.logError(e.getMessage());
        }
    }

    private String generateClientUserId() {
        return UUID.randomUUID().toString();
    }

    /**
     * With no account, the row for appId plus distinctId is reused or created; with an account,
     * the account row and the distinct row are both fetched and combined. Example: ("a1", "",
     * "d1") stores d1 with new ID U1; ("a1", "acc", "d1") finds no acc row but an account-less d1
     * row, sets its account and returns U1; ("a1", "acc", "d2") then finds acc, no d2, and adds a
     * d2 row under U1.
     */
    public String getClientUserIdSync(String appId, String accountId, String distinctId) {
        if (TextUtils.isEmpty(accountId)) {
            //account id is empty,just use distinct id
            UserRecord userRecord = UserDatabaseHelper.getInstance(mContext).queryUser(appId, distinctId);
            if (userRecord == null) {
                //new user
                String clientUserId = generateClientUserId();
                createNewUser(appId, "", distinctId, clientUserId);
                return clientUserId;
            }
            return userRecord.clientUid;
        }

        //account not empty, just use account_id, distinct_id to query
        UserDatabaseHelper accountHelper = UserDatabaseHelper.getInstance(mContext);
        UserRecord userRecordWithAccount = null;
        Cursor cursor = null;
        try {
            // Queried inline because queryUser filters only by distinct ID.
            String selection = UserDatabaseHelper.FIELD_APP_ID + "=? AND " + UserDatabaseHelper.FIELD_ACCOUNT_ID + "=?";
            cursor = accountHelper.getReadableDatabase().query(UserDatabaseHelper.TABLE_USER, null, selection, new String[]{appId, accountId}, null, null, null);
            // Only the first matching row is read; an account can own several rows once further
            // distinct IDs are linked below.
            if (cursor != null && cursor.moveToNext()) {
                String recordAccountId = cursor.getString(cursor.getColumnIndex(UserDatabaseHelper.FIELD_ACCOUNT_ID));
                String recordDistinctId = cursor.getString(cursor.getColumnIndex(UserDatabaseHelper.FIELD_DISTINCT_ID));
                String recordClientUid = cursor.getString(cursor.getColumnIndex(UserDatabaseHelper.FIELD_CLIENT_UID));
                long recordUpdateTime = cursor.getLong(cursor.getColumnIndex(UserDatabaseHelper.FIELD_UPDATE_TIME));
                userRecordWithAccount = new UserRecord(recordAccountId, recordDistinctId, recordClientUid, recordUpdateTime);
            }
        } catch (Exception e) {
            RemoteConfigLog.logError(e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        UserRecord userRecordWithDistinct = UserDatabaseHelper.getInstance(mContext).queryUser(appId, distinctId);
        if (userRecordWithAccount == null) {
            if (userRecordWithDistinct == null) {
                // Neither identifier is known, so one new row holds both.
                String clientUserId = generateClientUserId();
                createNewUser(appId, accountId, distinctId, clientUserId);
                return clientUserId;
            } else {
                // The distinct ID was seen only without an account, so the account is written onto
                // its rows and their existing ID is kept.
                if (TextUtils.isEmpty(userRecordWithDistinct.accountId)) {
                    UserDatabaseHelper userDatabaseHelper = UserDatabaseHelper.getInstance(mContext);
                    try {
                        SQLiteDatabase db = userDatabaseHelper.getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.put(UserDatabaseHelper.FIELD_ACCOUNT_ID, accountId);
                        String selection = UserDatabaseHelper.FIELD_APP_ID + "=? AND " + UserDatabaseHelper.FIELD_DISTINCT_ID + "=?";
                        db.update(UserDatabaseHelper.TABLE_USER, values, selection, new String[]{appId, distinctId});
                    } catch (Exception e) {
                        RemoteConfigLog.logError(e.getMessage());
                    }
                    return userRecordWithDistinct.clientUid;
                } else {
                    // That distinct ID already belongs to another account, so this account gets a
                    // new ID in a row with no distinct ID.
                    String clientUserId = generateClientUserId();
                    createNewUser(appId, accountId, "", clientUserId);
                    return clientUserId;
                }
            }
        } else {
            if (userRecordWithDistinct == null) {
                // The account row has no distinct ID yet, so the current one is written onto the
                // account's rows.
                if (TextUtils.isEmpty(userRecordWithAccount.distinctId)) {
                    UserDatabaseHelper userDatabaseHelper = UserDatabaseHelper.getInstance(mContext);
                    try {
                        SQLiteDatabase db = userDatabaseHelper.getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.put(UserDatabaseHelper.FIELD_DISTINCT_ID, distinctId);
                        String selection = UserDatabaseHelper.FIELD_APP_ID + "=? AND " + UserDatabaseHelper.FIELD_ACCOUNT_ID + "=?";
                        db.update(UserDatabaseHelper.TABLE_USER, values, selection, new String[]{appId, accountId});
                    } catch (Exception e) {
                        RemoteConfigLog.logError(e.getMessage());
                    }
                    return userRecordWithAccount.clientUid;
                } else {
                    // The account already carries another distinct ID, so an extra row links this
                    // distinct ID to the same client ID.
                    createNewUser(appId, userRecordWithAccount.accountId, distinctId, userRecordWithAccount.clientUid);
                    return userRecordWithAccount.clientUid;
                }
            } else {
                // Both rows exist; the account row's ID is returned even if the distinct row holds
                // a different one.
                return userRecordWithAccount.clientUid;
            }
        }
    }

    /**
     * The callback must be a ClientUserCallback, as it is cast; it runs as a CallbackTask on
     * ThreadPoolManager, not on this executor. With a null callback the lookup still runs for its
     * side effects.
     */
    public void getClientUserId(String appId, String accountId, String distinctId, ClientUserListener callback) {
        mPool.execute(() -> {
            String clientUserId = getClientUserIdSync(appId, accountId, distinctId);
            if (callback != null) {
                ClientUserCallback callbackImpl = (ClientUserCallback) callback;
                ThreadPoolManager.getInstance().execute(new CallbackTask(callbackImpl, clientUserId));
            }
        });
    }

    /**
     * get() blocks until the queued lookup has run.
     */
    public Future<String> getClientUserId(String appId, String accountId, String distinctId) {
        return mPool.submit(() -> getClientUserIdSync(appId, accountId, distinctId));
    }
}
