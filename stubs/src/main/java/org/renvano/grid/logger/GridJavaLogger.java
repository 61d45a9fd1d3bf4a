/* Stand-in for the grid kernel's default logger: writes through java.util.logging. */
package org.renvano.grid.logger;

import java.util.logging.Level;
import java.util.logging.Logger;
import org.jetbrains.annotations.Nullable;

public class GridJavaLogger implements GridLogger {
    private final Logger impl;

    public GridJavaLogger() {
        this(Logger.getLogger("org.renvano.grid"));
    }

    public GridJavaLogger(Logger impl) {
        this.impl = impl;
    }

    @Override public GridLogger getLogger(Object ctgr) {
        String name = ctgr instanceof Class ? ((Class<?>)ctgr).getName() : String.valueOf(ctgr);

        return new GridJavaLogger(Logger.getLogger(name));
    }

    @Override public void trace(String msg) {
        impl.finest(msg);
    }

    @Override public void debug(String msg) {
        impl.fine(msg);
    }

    @Override public void info(String msg) {
        impl.info(msg);
    }

    @Override public void warning(String msg) {
        impl.warning(msg);
    }

    @Override public void warning(String msg, @Nullable Throwable e) {
        impl.log(Level.WARNING, msg, e);
    }

    @Override public void error(String msg) {
        impl.severe(msg);
    }

    @Override public void error(String msg, @Nullable Throwable e) {
        impl.log(Level.SEVERE, msg, e);
    }

    @Override public boolean isTraceEnabled() {
        return impl.isLoggable(Level.FINEST);
    }

    @Override public boolean isDebugEnabled() {
        return impl.isLoggable(Level.FINE);
    }

    @Override public boolean isInfoEnabled() {
        return impl.isLoggable(Level.INFO);
    }

    @Override public boolean isQuiet() {
        return false;
    }
}
