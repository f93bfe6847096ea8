package cn.thinkingdata.remoteconfig.model;

import org.json.JSONObject;

/**
 * Code and message of a server answer, with data set only on success.
 */
public final class ConfigResponse {

    /**
     * 返回码，0 为成功
     */
    public int code;

    /**
     * 返回信息
     */
    public String msg;

    /**
     * The unpacked data of a successful answer; null otherwise.
     */
    public JSONObject data;

}
