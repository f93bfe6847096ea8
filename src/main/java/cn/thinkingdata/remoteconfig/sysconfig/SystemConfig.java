package cn.thinkingdata.remoteconfig.sysconfig;

import java.util.List;

/**
 * One system switch of an app, such as "rcc_client".
 */
public final class SystemConfig {

    /**
     * Plain holder; fields stay null or false until set.
     */
    public String appId;

    public String configKey;

    public boolean disabled;

    public List<String> disabledVersionList;
}
