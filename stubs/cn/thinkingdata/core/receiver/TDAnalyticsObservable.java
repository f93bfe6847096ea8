// Stand-in for the core library's analytics observable: the analytics host tells every registered observer.
package cn.thinkingdata.core.receiver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TDAnalyticsObservable {
    private static final TDAnalyticsObservable INSTANCE = new TDAnalyticsObservable();
    private final List<TDObserver> observers = new CopyOnWriteArrayList<>();

    public static TDAnalyticsObservable getInstance() {
        return INSTANCE;
    }

    public void registerObserver(TDObserver observer) {
        observers.add(observer);
    }

    public void onLogin(String accountId, String distinctId, String appId) {
        for (TDObserver observer : observers) {
            observer.onLoginReceived(accountId, distinctId, appId);
        }
    }

    public void onDistinctId(String accountId, String distinctId, String appId) {
        for (TDObserver observer : observers) {
            observer.onDistinctIdReceived(accountId, distinctId, appId);
        }
    }

    public void onLogout(String distinctId, String appId) {
        for (TDObserver observer : observers) {
            observer.onLogoutReceived(distinctId, appId);
        }
    }
}
