// Stand-in for the core library's HTTP client, over HttpURLConnection.
package cn.thinkingdata.core.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TEHttpClient {
    private final int readTimeout;
    private final int connectTimeout;

    private TEHttpClient(Builder builder) {
        this.readTimeout = builder.readTimeout;
        this.connectTimeout = builder.connectTimeout;
    }

    public Call newCall(Request request) {
        return new Call(request);
    }

    public static class Builder {
        private int readTimeout = 15000;
        private int connectTimeout = 15000;

        public Builder readTimeout(int millis) {
            this.readTimeout = millis;
            return this;
        }

        public Builder connectTimeout(int millis) {
            this.connectTimeout = millis;
            return this;
        }

        public TEHttpClient build() {
            return new TEHttpClient(this);
        }
    }

    public class Call {
        private final Request request;

        Call(Request request) {
            this.request = request;
        }

        public TDNetResponse execute() {
            TDNetResponse response = new TDNetResponse();
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(request.url).openConnection();
                connection.setRequestMethod(request.method);
                connection.setReadTimeout(readTimeout);
                connection.setConnectTimeout(connectTimeout);
                for (Map.Entry<String, String> header : request.headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                if (request.body != null) {
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(request.body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                response.statusCode = connection.getResponseCode();
                response.msg = connection.getResponseMessage();
                Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    if (header.getKey() != null) {
                        headers.put(header.getKey(), header.getValue());
                    }
                }
                response.responseHeaders = headers;
                InputStream in = response.statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
                if (in != null) {
                    try (InputStream body = in) {
                        response.responseData = new String(body.readAllBytes(), StandardCharsets.UTF_8);
                    }
                }
            } catch (IOException e) {
                response.statusCode = -10001;
                response.msg = e.toString();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return response;
        }

        /** Runs the call on a new thread: onSuccess with an HTTP 200 answer, else onFailure. */
        public void enqueue(final TEHttpCallback callback) {
            new Thread(() -> {
                TDNetResponse response = execute();
                if (response.statusCode == 200) {
                    callback.onSuccess(response);
                } else {
                    callback.onFailure(response.statusCode, response.msg);
                }
            }, "TEHttpClient").start();
        }
    }
}
