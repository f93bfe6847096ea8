// Stand-in for the core library's HTTP response.
package cn.thinkingdata.core.network;

import java.util.List;
import java.util.Map;

public class TDNetResponse {
    /** The HTTP status, or -10001 when no HTTP answer came. */
    public int statusCode;
    public String responseData;
    /** Looked up whatever the case of the name. */
    public Map<String, List<String>> responseHeaders;
    public String msg;
}
