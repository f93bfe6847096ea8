// Stand-in for the core library's observer of analytics identity events.
package cn.thinkingdata.core.receiver;

public interface TDObserver {
    void onLoginReceived(String accountId, String distinctId, String appId);

    void onDistinctIdReceived(String accountId, String distinctId, String appId);

    void onLogoutReceived(String distinctId, String appId);
}
