// Stand-in for the core library's HTTP callback.
package cn.thinkingdata.core.network;

public interface TEHttpCallback {
    void onSuccess(TDNetResponse response);

    void onFailure(int code, String msg);
}
