/*
 * Keeps one process-wide list of observers and passes each apply or expiry notice to all of them,
 * in registration order, on the calling thread. Observers are only ever added, and each receives
 * notices for every app and template, so it must filter by appId and templateCode itself.
 */
package cn.thinkingdata.remoteconfig.receiver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells registered observers when a template's remote values are applied or have expired.
 */
public final class TDRemoteConfigObservable {

    private static final TDRemoteConfigObservable instance = new TDRemoteConfigObservable();
    /**
     * A copy-on-write list lets registration happen while a notify loop is running; that loop
     * keeps seeing the list as it was when it began.
     */
    private final List<Observer> observers = new CopyOnWriteArrayList<>();

    public interface Observer {
        void onConfigApplySuccess(String appId, String templateCode, String userId);

        void onConfigExpired(String appId, String templateCode, String userId);
    }

    public static TDRemoteConfigObservable getInstance() {
        return instance;
    }

    public void registerObserver(Observer observer) {
        observers.add(observer);
    }

    public void notifyOnConfigApplySuccess(String appId, String templateCode, String userId) {
        for (Observer observer : observers) {
            observer.onConfigApplySuccess(appId, templateCode, userId);
        }
    }

    public void notifyOnConfigExpired(String appId, String templateCode, String userId) {
        for (Observer observer : observers) {
            observer.onConfigExpired(appId, templateCode, userId);
        }
    }
}
