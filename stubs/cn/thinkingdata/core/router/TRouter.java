// Stand-in for the core library's router: paths map to what the host registered there.
package cn.thinkingdata.core.router;

import cn.thinkingdata.core.router.plugin.IPlugin;
import cn.thinkingdata.core.router.plugin.MethodCall;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TRouter {
    private static final TRouter INSTANCE = new TRouter();
    private final Map<String, Object> targets = new ConcurrentHashMap<>();

    public static TRouter getInstance() {
        return INSTANCE;
    }

    /** Called by the host: a provider or an IPlugin to serve the path; null removes it. */
    public void register(String path, Object target) {
        if (target == null) {
            targets.remove(path);
        } else {
            targets.put(path, target);
        }
    }

    public Route build(String path) {
        return new Route(path);
    }

    public class Route {
        private final String path;
        private String action;
        private final Map<String, Object> arguments = new HashMap<>();

        Route(String path) {
            this.path = path;
        }

        public Route withAction(String action) {
            this.action = action;
            return this;
        }

        public Route withString(String key, String value) {
            arguments.put(key, value);
            return this;
        }

        public Route withInt(String key, int value) {
            arguments.put(key, value);
            return this;
        }

        public Route withObject(String key, Object value) {
            arguments.put(key, value);
            return this;
        }

        /** The registered target, after handing an IPlugin the action and arguments; null when none is registered. */
        public Object navigation() {
            Object target = targets.get(path);
            if (target instanceof IPlugin) {
                ((IPlugin) target).onMethodCall(new MethodCall(action, arguments));
            }
            return target;
        }
    }
}
