/*
 * Stand-in for the grid kernel's streamer: runs its stages in the thread that adds the events, on
 * this node only, and keeps per-stage and pipeline metrics (times in milliseconds).
 */
package org.renvano.grid.kernal.processors.streamer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.renvano.grid.GridException;
import org.renvano.grid.streamer.GridStreamer;
import org.renvano.grid.streamer.GridStreamerConfiguration;
import org.renvano.grid.streamer.GridStreamerContext;
import org.renvano.grid.streamer.GridStreamerMetrics;
import org.renvano.grid.streamer.GridStreamerStage;
import org.renvano.grid.streamer.GridStreamerStageMetrics;
import org.renvano.grid.streamer.GridStreamerWindow;
import org.renvano.grid.streamer.GridStreamerWindowMetrics;

/** Streamer of one node. */
public class GridStreamerImpl implements GridStreamer, GridStreamerContext {
    /** Configuration. */
    private final GridStreamerConfiguration cfg;

    /** Stages by name, in pipeline order. */
    private final Map<String, GridStreamerStage> stages = new LinkedHashMap<>();

    /** Windows by name. */
    private final Map<String, GridStreamerWindow> windows = new LinkedHashMap<>();

    /** Stage counters by stage name. */
    private final Map<String, Counter> stageCntrs = new LinkedHashMap<>();

    /** Pipeline counter. */
    private Counter pipeline = new Counter();

    /** Stages executing now. */
    private int active;

    /** @param cfg Configuration. */
    public GridStreamerImpl(GridStreamerConfiguration cfg) {
        this.cfg = cfg;

        if (cfg.getStages() != null)
            for (GridStreamerStage s : cfg.getStages()) {
                stages.put(s.name(), s);
                stageCntrs.put(s.name(), new Counter());
            }

        if (cfg.getWindows() != null)
            for (GridStreamerWindow w : cfg.getWindows())
                windows.put(w.name(), w);
    }

    @Override public String name() {
        return cfg.getName();
    }

    @Override public GridStreamerConfiguration configuration() {
        return cfg;
    }

    @Override public void addEvent(Object evt) throws GridException {
        addEvents(Collections.singletonList(evt));
    }

    @SuppressWarnings("unchecked")
    @Override public void addEvents(Collection<?> evts) throws GridException {
        if (stages.isEmpty())
            throw new GridException("Streamer has no stages: " + name());

        long start = System.currentTimeMillis();

        // Stages to run, each with its events.
        List<Map.Entry<String, Collection<?>>> todo = new ArrayList<>();

        todo.add(new java.util.AbstractMap.SimpleEntry<String, Collection<?>>(stages.keySet().iterator().next(), evts));

        try {
            while (!todo.isEmpty()) {
                Map.Entry<String, Collection<?>> e = todo.remove(0);

                GridStreamerStage stage = stages.get(e.getKey());

                if (stage == null)
                    throw new GridException("Streamer has no stage: " + e.getKey());

                long s = System.currentTimeMillis();

                synchronized (this) {
                    active++;
                    stageCntrs.get(e.getKey()).active++;
                }

                Map<String, Collection<?>> next;

                try {
                    next = stage.run(this, (Collection)e.getValue());
                }
                catch (GridException | RuntimeException ex) {
                    synchronized (this) {
                        stageCntrs.get(e.getKey()).failures++;
                    }

                    throw ex;
                }
                finally {
                    synchronized (this) {
                        active--;
                        stageCntrs.get(e.getKey()).active--;

                        stageCntrs.get(e.getKey()).add(System.currentTimeMillis() - s);
                    }
                }

                if (next != null)
                    for (Map.Entry<String, Collection<?>> n : next.entrySet())
                        todo.add(new java.util.AbstractMap.SimpleEntry<String, Collection<?>>(n.getKey(), n.getValue()));
            }
        }
        finally {
            synchronized (this) {
                pipeline.add(System.currentTimeMillis() - start);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override public <E> GridStreamerWindow<E> window() {
        return windows.isEmpty() ? null : windows.values().iterator().next();
    }

    @SuppressWarnings("unchecked")
    @Override public <E> GridStreamerWindow<E> window(String name) {
        return windows.get(name);
    }

    @Override public synchronized GridStreamerMetrics metrics() {
        final List<GridStreamerStageMetrics> stageMetrics = new ArrayList<>();

        for (Map.Entry<String, Counter> e : stageCntrs.entrySet()) {
            final String name = e.getKey();
            final Counter c = e.getValue().copy();

            stageMetrics.add(new GridStreamerStageMetrics() {
                @Override public String name() {
                    return name;
                }

                @Override public long minimumExecutionTime() {
                    return c.min();
                }

                @Override public long averageExecutionTime() {
                    return c.avg();
                }

                @Override public long maximumExecutionTime() {
                    return c.max;
                }

                // Stages run at once in the adding thread: no waiting.
                @Override public long minimumWaitingTime() {
                    return 0;
                }

                @Override public long averageWaitingTime() {
                    return 0;
                }

                @Override public long maximumWaitingTime() {
                    return 0;
                }

                @Override public long totalExecutionCount() {
                    return c.cnt;
                }

                @Override public int failuresCount() {
                    return c.failures;
                }

                @Override public boolean executing() {
                    return c.active > 0;
                }
            });
        }

        final List<GridStreamerWindowMetrics> winMetrics = new ArrayList<>();

        for (final GridStreamerWindow w : windows.values()) {
            final int size = w.size();

            winMetrics.add(new GridStreamerWindowMetrics() {
                @Override public String name() {
                    return w.name();
                }

                @Override public int size() {
                    return size;
                }
            });
        }

        final Counter p = pipeline.copy();
        final int act = active;
        final int nodes = p.cnt > 0 ? 1 : 0;

        return new GridStreamerMetrics() {
            @Override public Collection<GridStreamerStageMetrics> stageMetrics() {
                return stageMetrics;
            }

            @Override public Collection<GridStreamerWindowMetrics> windowMetrics() {
                return winMetrics;
            }

            @Override public int stageActiveExecutionCount() {
                return act;
            }

            @Override public int stageWaitingExecutionCount() {
                return 0;
            }

            @Override public int executorServiceCapacity() {
                return 0; // No pool: the adding thread runs the stages.
            }

            @Override public long pipelineMinimumExecutionTime() {
                return p.min();
            }

            @Override public long pipelineAverageExecutionTime() {
                return p.avg();
            }

            @Override public long pipelineMaximumExecutionTime() {
                return p.max;
            }

            // The whole pipeline runs on this node.
            @Override public int pipelineMinimumExecutionNodes() {
                return nodes;
            }

            @Override public int pipelineAverageExecutionNodes() {
                return nodes;
            }

            @Override public int pipelineMaximumExecutionNodes() {
                return nodes;
            }

            // The stand-in's streamer runs no queries.
            @Override public long queryMinimumExecutionTime() {
                return 0;
            }

            @Override public long queryAverageExecutionTime() {
                return 0;
            }

            @Override public long queryMaximumExecutionTime() {
                return 0;
            }

            @Override public int queryMinimumExecutionNodes() {
                return 0;
            }

            @Override public int queryAverageExecutionNodes() {
                return 0;
            }

            @Override public int queryMaximumExecutionNodes() {
                return 0;
            }
        };
    }

    @Override public void reset() {
        for (GridStreamerWindow w : windows.values())
            w.reset();
    }

    @Override public synchronized void resetMetrics() {
        for (Map.Entry<String, Counter> e : stageCntrs.entrySet()) {
            Counter c = new Counter();

            c.active = e.getValue().active; // Executions under way still end.

            e.setValue(c);
        }

        pipeline = new Counter();
    }

    /** Execution count, total, minimum and maximum time, failures. */
    private static class Counter {
        long cnt, total, min = Long.MAX_VALUE, max;
        int failures, active;

        void add(long time) {
            cnt++;
            total += time;
            min = Math.min(min, time);
            max = Math.max(max, time);
        }

        long min() {
            return cnt == 0 ? 0 : min;
        }

        long avg() {
            return cnt == 0 ? 0 : total / cnt;
        }

        Counter copy() {
            Counter c = new Counter();

            c.cnt = cnt;
            c.total = total;
            c.min = min;
            c.max = max;
            c.failures = failures;
            c.active = active;

            return c;
        }
    }
}
