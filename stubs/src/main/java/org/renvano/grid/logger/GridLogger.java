/* Stand-in for the grid kernel's logger. */
package org.renvano.grid.logger;

import org.jetbrains.annotations.Nullable;

public interface GridLogger {
    /** @return Logger for the given category (a class or a name). */
    public GridLogger getLogger(Object ctgr);

    public void trace(String msg);

    public void debug(String msg);

    public void info(String msg);

    public void warning(String msg);

    public void warning(String msg, @Nullable Throwable e);

    public void error(String msg);

    public void error(String msg, @Nullable Throwable e);

    public boolean isTraceEnabled();

    public boolean isDebugEnabled();

    public boolean isInfoEnabled();

    public boolean isQuiet();
}
