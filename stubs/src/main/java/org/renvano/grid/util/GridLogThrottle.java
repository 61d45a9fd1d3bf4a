/* Stand-in for the grid kernel's log throttle: the same message is logged at most once in a period. */
package org.renvano.grid.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import org.renvano.grid.logger.GridLogger;
import org.jetbrains.annotations.Nullable;

public class GridLogThrottle {
    /** Period in which a message is not repeated. */
    private static final long TIMEOUT = 5000;

    private static final ConcurrentMap<String, Long> lastLogged = new ConcurrentHashMap<>();

    protected GridLogThrottle() {
        // No-op.
    }

    public static void error(@Nullable GridLogger log, @Nullable Throwable e, String msg) {
        if (pass(msg))
            GridUtils.error(log, msg, e);
    }

    public static void warn(@Nullable GridLogger log, @Nullable Throwable e, String msg) {
        if (pass(msg))
            GridUtils.warn(log, e == null ? msg : msg + " [err=" + e + ']');
    }

    public static void info(@Nullable GridLogger log, String msg) {
        if (pass(msg))
            GridUtils.log(log, msg);
    }

    private static boolean pass(String msg) {
        long now = System.currentTimeMillis();

        Long last = lastLogged.get(msg);

        if (last != null && now - last < TIMEOUT)
            return false;

        lastLogged.put(msg, now);

        return true;
    }
}
