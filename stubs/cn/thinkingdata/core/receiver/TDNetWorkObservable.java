// Stand-in for the core library's network observable: tells its observers when Android reports a network available.
package cn.thinkingdata.core.receiver;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TDNetWorkObservable {
    private static TDNetWorkObservable instance;
    private final List<TDNetWorkObserver> observers = new CopyOnWriteArrayList<>();

    public interface TDNetWorkObserver {
        void onAvailable();
    }

    private TDNetWorkObservable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                for (TDNetWorkObserver observer : observers) {
                    observer.onAvailable();
                }
            }
        });
    }

    public static synchronized TDNetWorkObservable getInstance(Context context) {
        if (instance == null) {
            instance = new TDNetWorkObservable(context.getApplicationContext());
        }
        return instance;
    }

    public void addNetWorkObserver(TDNetWorkObserver observer) {
        observers.add(observer);
    }
}
