/* Stand-in for the grid kernel's node metrics: read from java.lang.management at each call. */
package org.renvano.grid.kernal;

import java.io.File;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import org.renvano.grid.util.GridUtils;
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

    /** CPU load samples taken on each read, for the average. */
    private final AtomicLong cpuSamples = new AtomicLong();

    /** Sum of CPU load samples, in millionths. */
    private final AtomicLong cpuSum = new AtomicLong();

    /** GC time and wall time at the last GC load read. */
    private long lastGcTime;

    private long lastGcWall = System.currentTimeMillis();

    /** Jobs running now and their peak. */
    private final AtomicInteger activeJobs = new AtomicInteger();

    private final AtomicInteger maxActiveJobs = new AtomicInteger();

    private final AtomicInteger execJobs = new AtomicInteger();

    private final AtomicInteger cancelledJobs = new AtomicInteger();

    private final AtomicInteger execTasks = new AtomicInteger();

    /** Last, longest and total job execution time. */
    private volatile long lastExecTime;

    private final AtomicLong maxExecTime = new AtomicLong();

    private final AtomicLong totalExecTime = new AtomicLong();

    /** A job starts on this node. */
    public void onJobStarted() {
        int a = activeJobs.incrementAndGet();

        for (int m; (m = maxActiveJobs.get()) < a && !maxActiveJobs.compareAndSet(m, a); )
            ; // Retry.
    }

    /**
     * A job ends on this node.
     *
     * @param execTime Its execution time.
     * @param cancelled Whether it was cancelled.
     */
    public void onJobFinished(long execTime, boolean cancelled) {
        activeJobs.decrementAndGet();

        if (cancelled)
            cancelledJobs.incrementAndGet();
        else
            execJobs.incrementAndGet();

        lastExecTime = execTime;
        totalExecTime.addAndGet(execTime);

        for (long m; (m = maxExecTime.get()) < execTime && !maxExecTime.compareAndSet(m, execTime); )
            ; // Retry.
    }

    /** Resets the job and task counters. */
    public void reset() {
        maxActiveJobs.set(activeJobs.get());
        execJobs.set(0);
        cancelledJobs.set(0);
        execTasks.set(0);
        lastExecTime = 0;
        maxExecTime.set(0);
        totalExecTime.set(0);
    }

    /** A task that this node started has ended. */
    public void onTaskFinished() {
        execTasks.incrementAndGet();
    }

    @Override public double getAverageCpuLoad() {
        long n = cpuSamples.incrementAndGet();

        long sum = cpuSum.addAndGet((long)(getCurrentCpuLoad() * 1000000));

        return sum / 1000000.0 / n;
    }

    /** @return Share of wall time spent in GC since the previous read, from 0 to 1. */
    @Override public synchronized double getCurrentGcCpuLoad() {
        long gc = 0;

        for (GarbageCollectorMXBean b : ManagementFactory.getGarbageCollectorMXBeans())
            gc += Math.max(0, b.getCollectionTime());

        long now = System.currentTimeMillis();

        double load = now > lastGcWall ? (double)(gc - lastGcTime) / (now - lastGcWall) : 0;

        lastGcTime = gc;
        lastGcWall = now;

        return Math.max(0, Math.min(1, load));
    }

    @Override public long getHeapMemoryInitialized() {
        return heap().getInit();
    }

    private static MemoryUsage nonHeap() {
        return ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
    }

    @Override public long getNonHeapMemoryInitialized() {
        return nonHeap().getInit();
    }

    @Override public long getNonHeapMemoryCommitted() {
        return nonHeap().getCommitted();
    }

    @Override public long getNonHeapMemoryMaximum() {
        return nonHeap().getMax();
    }

    @Override public int getMaximumThreadCount() {
        return ManagementFactory.getThreadMXBean().getPeakThreadCount();
    }

    @Override public long getTotalStartedThreadCount() {
        return ManagementFactory.getThreadMXBean().getTotalStartedThreadCount();
    }

    @Override public int getCurrentDaemonThreadCount() {
        return ManagementFactory.getThreadMXBean().getDaemonThreadCount();
    }

    /** The file system of the node's home folder. */
    private static File home() {
        return new File(GridUtils.getRenvanoHome());
    }

    @Override public long getFileSystemFreeSpace() {
        return home().getFreeSpace();
    }

    @Override public long getFileSystemTotalSpace() {
        return home().getTotalSpace();
    }

    @Override public long getFileSystemUsableSpace() {
        return home().getUsableSpace();
    }

    /** @return The stand-in keeps no cache data versions. */
    @Override public long getLastDataVersion() {
        return 0;
    }

    /* Nodes of the stand-in talk in this JVM: no messages go over a network. */

    @Override public int getSentMessagesCount() {
        return 0;
    }

    @Override public long getSentBytesCount() {
        return 0;
    }

    @Override public int getReceivedMessagesCount() {
        return 0;
    }

    @Override public long getReceivedBytesCount() {
        return 0;
    }

    @Override public int getCurrentActiveJobs() {
        return activeJobs.get();
    }

    @Override public int getMaximumActiveJobs() {
        return maxActiveJobs.get();
    }

    @Override public float getAverageActiveJobs() {
        return activeJobs.get();
    }

    /* Jobs start at once on the node's pool: none waits or is rejected. */

    @Override public int getCurrentWaitingJobs() {
        return 0;
    }

    @Override public int getMaximumWaitingJobs() {
        return 0;
    }

    @Override public float getAverageWaitingJobs() {
        return 0;
    }

    @Override public int getCurrentRejectedJobs() {
        return 0;
    }

    @Override public int getMaximumRejectedJobs() {
        return 0;
    }

    @Override public float getAverageRejectedJobs() {
        return 0;
    }

    @Override public int getTotalRejectedJobs() {
        return 0;
    }

    @Override public int getCurrentCancelledJobs() {
        return cancelledJobs.get();
    }

    @Override public int getMaximumCancelledJobs() {
        return cancelledJobs.get();
    }

    @Override public float getAverageCancelledJobs() {
        return cancelledJobs.get();
    }

    @Override public int getTotalCancelledJobs() {
        return cancelledJobs.get();
    }

    @Override public int getTotalExecutedJobs() {
        return execJobs.get();
    }

    @Override public long getCurrentJobWaitTime() {
        return 0;
    }

    @Override public long getMaximumJobWaitTime() {
        return 0;
    }

    @Override public double getAverageJobWaitTime() {
        return 0;
    }

    @Override public long getCurrentJobExecuteTime() {
        return lastExecTime;
    }

    @Override public long getMaximumJobExecuteTime() {
        return maxExecTime.get();
    }

    @Override public double getAverageJobExecuteTime() {
        int n = execJobs.get() + cancelledJobs.get();

        return n == 0 ? 0 : (double)totalExecTime.get() / n;
    }

    @Override public int getTotalExecutedTasks() {
        return execTasks.get();
    }
}
