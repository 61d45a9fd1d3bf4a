/*
 * Stand-in for the grid kernel's streamer configuration: the properties Visor shows, settable from Spring XML.
 */
package org.renvano.grid.streamer;

/**
 * GridStreamerConfiguration.
 */
public class GridStreamerConfiguration implements java.io.Serializable {
    private String name;
    private int maximumConcurrentSessions = 10000;
    private int maximumFailoverAttempts = 3;
    private Object router;
    private boolean atLeastOnce;
    private boolean executorServiceShutdown = true;

    /** Stages, first stage first (not sent over the network with the configuration). */
    private transient java.util.Collection<GridStreamerStage> stages;

    /** Windows (not sent over the network with the configuration). */
    private transient java.util.Collection<GridStreamerWindow> windows;

    public java.util.Collection<GridStreamerStage> getStages() {
        return stages;
    }

    public void setStages(java.util.Collection<GridStreamerStage> stages) {
        this.stages = stages;
    }

    public java.util.Collection<GridStreamerWindow> getWindows() {
        return windows;
    }

    public void setWindows(java.util.Collection<GridStreamerWindow> windows) {
        this.windows = windows;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMaximumConcurrentSessions() {
        return maximumConcurrentSessions;
    }

    public void setMaximumConcurrentSessions(int maximumConcurrentSessions) {
        this.maximumConcurrentSessions = maximumConcurrentSessions;
    }

    public int getMaximumFailoverAttempts() {
        return maximumFailoverAttempts;
    }

    public void setMaximumFailoverAttempts(int maximumFailoverAttempts) {
        this.maximumFailoverAttempts = maximumFailoverAttempts;
    }

    public Object getRouter() {
        return router;
    }

    public void setRouter(Object router) {
        this.router = router;
    }

    public boolean isAtLeastOnce() {
        return atLeastOnce;
    }

    public void setAtLeastOnce(boolean atLeastOnce) {
        this.atLeastOnce = atLeastOnce;
    }

    public boolean isExecutorServiceShutdown() {
        return executorServiceShutdown;
    }

    public void setExecutorServiceShutdown(boolean executorServiceShutdown) {
        this.executorServiceShutdown = executorServiceShutdown;
    }
}
