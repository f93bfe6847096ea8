package cn.thinkingdata.remoteconfig.adapter;

import cn.thinkingdata.core.receiver.TDNetWorkObservable;

/**
 * Turns the core library's network notice into onNetworkAvailable.
 */
public abstract class NetworkAdapter implements TDNetWorkObservable.TDNetWorkObserver {

    /**
     * The core library calls this when a network becomes available; subclasses react in
     * onNetworkAvailable.
     */
    @Override
    public void onAvailable() {
        onNetworkAvailable();
    }

    public abstract void onNetworkAvailable();
}
