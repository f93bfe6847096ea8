/*
 * Checks how a client user id is derived and sent. ClientUserManager maps account and distinct ids
 * to an id through a local user table. The id goes out as #client_user_id in request_params, next
 * to #distinct_id and #account_id once there is a login, and a login event triggers a refetch. The
 * local user id from the server's answer is stored with an expiry and sent back until it expires.
 * init trims t_users to the newest 900 rows, and a stopped app ignores identity events.
 */
package cn.thinkingdata.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.thinkingdata.core.receiver.TDAnalyticsObservable;
import cn.thinkingdata.remoteconfig.core.RemoteConfigClient;
import cn.thinkingdata.remoteconfig.sysconfig.SystemConfigManager;
import cn.thinkingdata.remoteconfig.user.ClientUserManager;
import cn.thinkingdata.remoteconfig.user.UserDatabaseHelper;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class UserIdentityTest extends RemoteConfigTestBase {

    @Test
    public void loginResolvesTheClientUserIdAndFetchesAgainWithIt() throws Exception {
        Provider provider = new Provider().register();
        // Set before init, so the first fetch is expected to carry this distinct id.
        provider.distinctId = "device-1";
        String appId = app("identity");
        RemoteConfigClient client = initAndFetch(appId, "default", null);
        JSONObject params = lastRequest(appId).getJSONObject("request_params");
        String clientUserId = params.getString("#client_user_id");
        assertEquals("device-1", params.getString("#distinct_id"));
        // Before any login, the key is left out rather than sent empty.
        assertFalse(params.has("#account_id"));
        // The client keeps the same id that it sent.
        assertEquals(clientUserId, client.store.userId);

        // The login id must be set before the event fires, since the refetch it triggers is
        // expected to send it.
        provider.loginId = "account-1";
        CountDownLatch refetched = applied(appId, "default");
        // The stub observable calls every registered observer on this thread.
        TDAnalyticsObservable.getInstance().onLogin("account-1", "device-1", appId);
        await(refetched);
        params = lastRequest(appId).getJSONObject("request_params");
        assertEquals("account-1", params.getString("#account_id"));
        // The id does not change on login: the known distinct id keeps its user.
        assertEquals(clientUserId, params.getString("#client_user_id"));
    }

    @Test
    public void clientUserIdsFollowTheUserTable() {
        ClientUserManager users = ClientUserManager.getInstance(RuntimeEnvironment.getApplication());
        // A new app id, so the table has no rows for it yet; arguments run app id, account id,
        // then distinct id, with "" for no account.
        String appId = "users-" + System.nanoTime();
        String first = users.getClientUserIdSync(appId, "", "d1");
        assertEquals(first, users.getClientUserIdSync(appId, "", "d1"));
        // An unknown distinct id with no account gets a fresh id.
        assertNotEquals(first, users.getClientUserIdSync(appId, "", "d2"));
        // a known distinct id gets the account written in and keeps its id
        assertEquals(first, users.getClientUserIdSync(appId, "a1", "d1"));
        // a known account keeps its id on a new device
        assertEquals(first, users.getClientUserIdSync(appId, "a1", "d3"));
        // a distinct id already bound to another account gives a new user
        assertNotEquals(first, users.getClientUserIdSync(appId, "a2", "d1"));
        // logout: back to the distinct id alone
        assertEquals(first, users.getClientUserIdSync(appId, "", "d1"));
    }

    @Test
    public void theServersLocalUserIdIsKeptSentAndDroppedOnExpiry() throws Exception {
        String appId = app("local-user");
        RemoteConfigClient client = initAndFetch(appId, "default", null);
        // The first request has no local user id to send back yet.
        assertFalse(lastRequest(appId).has("local_user_id"));
        // Storage ids 1006 and 1007 hold the values kept from the first answer.
        long localUserId = (Long) client.store.storage.get(1006);
        long expiry = (Long) client.store.storage.get(1007);
        assertTrue(localUserId > 0);
        // The expiry is in seconds: now + 2592000, that is 30 × 86400, allowing 5 seconds of
        // drift.
        assertEquals(System.currentTimeMillis() / 1000 + 2592000, expiry, 5);

        client.fetchConfig("default", 1, false);
        assertEquals(localUserId, lastRequest(appId).getLong("local_user_id"));

        // Moves the expiry one second into the past, so the next request must leave the id out.
        client.store.storage.save(1007, System.currentTimeMillis() / 1000 - 1);
        client.fetchConfig("default", 1, false);
        assertFalse(lastRequest(appId).has("local_user_id"));
    }

    @Test
    public void initCutsTheUserTableToTheNewest900() throws Exception {
        SQLiteDatabase db = UserDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Starts from an empty table, so every row counted below comes from this test or from
        // init.
        db.delete("t_users", null, null);
        // 1005 rows for app "old" with update_time 1 to 1005; only app_id and update_time are set.
        for (int i = 1; i <= 1005; i++) {
            ContentValues values = new ContentValues();
            values.put("app_id", "old");
            values.put("update_time", i);
            db.insert("t_users", null, values);
        }
        initAndFetch(app("prune"), "default", null);
        // Cutting to the newest 900 removes update_time 1 to 105 (105 rows), leaving 106 to 1005.
        assertEquals(0, count(db, "update_time <= 105"));
        // Counts only "old" rows, so any row that init adds for its own app does not affect the
        // 900.
        assertEquals(900, count(db, "app_id = 'old'"));
    }

    @Test
    public void aStoppedAppIgnoresIdentityEvents() throws Exception {
        String appId = app("stopped-identity");
        server.apps.put(appId, new JSONObject(server.apps.get(appId).toString())
                .put("system", new JSONObject("{\"rcc_client\":{\"disabled\":true}}")));
        TDRemoteConfig.init(RuntimeEnvironment.getApplication(), appId, server.url());
        RemoteConfigClient client = RemoteConfigClient.getInstance(appId);
        until(() -> SystemConfigManager.getInstance().isRCCStop(appId));
        // Gives the start time to settle before the user id and request count are sampled.
        Thread.sleep(500);
        String userId = client.store.userId;
        int before = requests(appId).size();
        TDAnalyticsObservable.getInstance().onLogin("account-9", "device-9", appId);
        // Allows time for any refetch or id change the login might trigger, so the equalities
        // below mean nothing happened.
        Thread.sleep(1500);
        assertEquals(userId, client.store.userId);
        assertEquals(before, requests(appId).size());
    }

    /**
     * Builds the SQL by appending the given WHERE text. COUNT(*) always returns one row, so
     * moveToFirst finds a row even when nothing matches. try-with-resources closes the cursor.
     */
    private static int count(SQLiteDatabase db, String where) {
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM t_users WHERE " + where, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }
}
