/* Stand-in for the grid kernel's event type numbers. */
package org.renvano.grid;

public final class GridEventType {
    public static final int EVT_NODE_JOINED = 10;
    public static final int EVT_NODE_LEFT = 11;
    public static final int EVT_NODE_FAILED = 12;
    public static final int EVT_NODE_METRICS_UPDATED = 13;
    public static final int EVT_NODE_SEGMENTED = 14;
    public static final int EVT_NODE_RECONNECTED = 16;

    public static final int EVT_TASK_STARTED = 20;
    public static final int EVT_TASK_FINISHED = 21;
    public static final int EVT_TASK_FAILED = 22;
    public static final int EVT_TASK_TIMEDOUT = 23;
    public static final int EVT_TASK_SESSION_ATTR_SET = 24;
    public static final int EVT_TASK_REDUCED = 25;

    public static final int EVT_TASK_DEPLOYED = 30;
    public static final int EVT_CLASS_DEPLOYED = 31;
    public static final int EVT_TASK_UNDEPLOYED = 32;
    public static final int EVT_CLASS_UNDEPLOYED = 33;
    public static final int EVT_TASK_DEPLOY_FAILED = 34;
    public static final int EVT_CLASS_DEPLOY_FAILED = 35;

    public static final int EVT_JOB_MAPPED = 40;
    public static final int EVT_JOB_RESULTED = 41;
    public static final int EVT_JOB_FAILED_OVER = 43;
    public static final int EVT_JOB_STARTED = 44;
    public static final int EVT_JOB_FINISHED = 45;
    public static final int EVT_JOB_FAILED = 47;
    public static final int EVT_JOB_TIMEDOUT = 46;
    public static final int EVT_JOB_REJECTED = 48;
    public static final int EVT_JOB_QUEUED = 49;
    public static final int EVT_JOB_CANCELLED = 50;

    public static final int EVT_CACHE_ENTRY_CREATED = 60;
    public static final int EVT_CACHE_OBJECT_PUT = 63;
    public static final int EVT_CACHE_OBJECT_READ = 64;
    public static final int EVT_CACHE_OBJECT_REMOVED = 65;

    public static final int EVT_CACHE_PRELOAD_STARTED = 80;
    public static final int EVT_CACHE_PRELOAD_STOPPED = 81;

    public static final int EVT_LIC_VIOLATION = 108;
    public static final int EVT_LIC_CLEARED = 109;
    public static final int EVT_LIC_GRACE_EXPIRED = 110;

    public static final int[] EVTS_DISCOVERY = {EVT_NODE_JOINED, EVT_NODE_LEFT, EVT_NODE_FAILED};

    public static final int[] EVTS_TASK_EXECUTION = {EVT_TASK_STARTED, EVT_TASK_FINISHED, EVT_TASK_FAILED,
        EVT_TASK_TIMEDOUT, EVT_TASK_REDUCED};

    public static final int[] EVTS_JOB_EXECUTION = {EVT_JOB_MAPPED, EVT_JOB_RESULTED, EVT_JOB_STARTED,
        EVT_JOB_FINISHED, EVT_JOB_FAILED};

    public static final int[] EVTS_CACHE = {EVT_CACHE_ENTRY_CREATED, EVT_CACHE_OBJECT_PUT, EVT_CACHE_OBJECT_READ,
        EVT_CACHE_OBJECT_REMOVED};

    private GridEventType() {
        // No-op.
    }

    /** @return Name of the event type. */
    public static String name(int type) {
        for (java.lang.reflect.Field f : GridEventType.class.getFields())
            try {
                if (f.getType() == int.class && f.getInt(null) == type)
                    return f.getName();
            }
            catch (IllegalAccessException ignored) {
                // No-op.
            }

        return "EVT_" + type;
    }
}
