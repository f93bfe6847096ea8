/*
 * Plain holder for one user row: the two identifiers, the client user ID, and the update_time
 * stored with it.
 */
package cn.thinkingdata.remoteconfig.user;

public final class UserRecord {

    public String accountId;
    public String distinctId;
    public String clientUid;
    public long updateTime;

    public UserRecord(String accountId, String distinctId, String clientUid, long updateTime) {
        this.accountId = accountId;
        this.distinctId = distinctId;
        this.clientUid = clientUid;
        this.updateTime = updateTime;
    }
}
