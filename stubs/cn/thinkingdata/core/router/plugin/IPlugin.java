// Stand-in for the core library's plug-in interface, implemented by the host-facing plug-in.
package cn.thinkingdata.core.router.plugin;

public interface IPlugin {
    void onMethodCall(MethodCall call);
}
