/* Stand-in for the grid kernel's node metrics: read from java.lang.management at each call. */
package org.renvano.grid.kernal;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import org.renvano.grid.GridNodeMetrics;

public class GridNodeMetricsImpl implements GridNodeMetrics {
    private final long startTime;

    GridNodeMetricsImpl(long startTime) {
        this.startTime = startTime;
    }

    @Override public int getTotalCpus() {
        return Runtime.getRuntime().availableProcessors();
    }

    /** @return CPU load of this JVM from 0 to 1, or the system load average per CPU where the JVM gives none. */
    @Override public double getCurrentCpuLoad() {
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();

        if (os instanceof com.sun.management.OperatingSystemMXBean) {
            double load = ((com.sun.management.OperatingSystemMXBean)os).getProcessCpuLoad();

            if (load >= 0)
                return load;
        }

        double avg = os.getSystemLoadAverage();

        return avg < 0 ? 0 : avg / os.getAvailableProcessors();
    }

    private static MemoryUsage heap() {
        return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
    }

    @Override public long getHeapMemoryUsed() {
        return heap().getUsed();
    }

    @Override public long getHeapMemoryCommitted() {
        return heap().getCommitted();
    }

    @Override public long getHeapMemoryMaximum() {
        return heap().getMax();
    }

    @Override public long getNonHeapMemoryUsed() {
        return ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage().getUsed();
    }

    @Override public int getCurrentThreadCount() {
        return ManagementFactory.getThreadMXBean().getThreadCount();
    }

    @Override public long getUpTime() {
        return System.currentTimeMillis() - startTime;
    }

    @Override public long getStartTime() {
        return startTime;
    }

    @Override public long getLastUpdateTime() {
        return System.currentTimeMillis();
    }
}
