/* Stand-in for the grid kernel's event manager: records local events and calls local listeners. */
package org.renvano.grid.kernal.managers.eventstorage;

import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import org.renvano.grid.GridEvent;
import org.renvano.grid.GridLocalEventListener;
import org.renvano.grid.lang.GridPredicate;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.logger.GridLogger;

public class GridEventStorageManager {
    /** Events kept for queries. */
    private static final int MAX_EVTS = 10000;

    private final GridKernalContext ctx;

    private final GridLogger log;

    private final Map<Integer, Collection<GridLocalEventListener>> lsnrs = new ConcurrentHashMap<>();

    private final ConcurrentLinkedDeque<GridEvent> evts = new ConcurrentLinkedDeque<>();

    public GridEventStorageManager(GridKernalContext ctx) {
        this.ctx = ctx;

        log = ctx.log(getClass());
    }

    /** Types switched on and off on this node after start. */
    private final Set<Integer> enabled = new ConcurrentSkipListSet<>();

    private final Set<Integer> disabled = new ConcurrentSkipListSet<>();

    /** Starts recording the given types on this node. */
    public void enableLocal(int... types) {
        for (int t : types) {
            disabled.remove(t);
            enabled.add(t);
        }
    }

    /** Stops recording the given types on this node. */
    public void disableLocal(int... types) {
        for (int t : types) {
            enabled.remove(t);
            disabled.add(t);
        }
    }

    public boolean isRecordable(int type) {
        if (enabled.contains(type))
            return true;

        if (disabled.contains(type))
            return false;

        int[] incl = ctx.config().getIncludeEventTypes();

        if (incl == null)
            return true;

        for (int t : incl)
            if (t == type)
                return true;

        return false;
    }

    /** Records an event and notifies the listeners of its type. */
    public void record(GridEvent evt) {
        if (!isRecordable(evt.type()))
            return;

        evts.add(evt);

        while (evts.size() > MAX_EVTS)
            evts.poll();

        Collection<GridLocalEventListener> c = lsnrs.get(evt.type());

        if (c != null)
            for (GridLocalEventListener l : c)
                try {
                    l.onEvent(evt);
                }
                catch (RuntimeException e) {
                    log.error("Unexpected exception in local event listener: " + l, e);
                }
    }

    public void addLocalEventListener(GridLocalEventListener lsnr, int... types) {
        for (int t : types) {
            Collection<GridLocalEventListener> c = lsnrs.get(t);

            if (c == null) {
                lsnrs.putIfAbsent(t, new CopyOnWriteArrayList<GridLocalEventListener>());

                c = lsnrs.get(t);
            }

            c.add(lsnr);
        }
    }

    public boolean removeLocalEventListener(GridLocalEventListener lsnr, int... types) {
        boolean found = false;

        for (Map.Entry<Integer, Collection<GridLocalEventListener>> e : lsnrs.entrySet())
            if (types == null || types.length == 0 || contains(types, e.getKey()))
                found |= e.getValue().remove(lsnr);

        return found;
    }

    /** @return Recorded events that pass the filter. */
    public Collection<GridEvent> localEvents(GridPredicate<? super GridEvent> p) {
        Collection<GridEvent> res = new ArrayList<>();

        for (GridEvent e : evts)
            if (p == null || p.apply(e))
                res.add(e);

        return res;
    }

    private static boolean contains(int[] arr, int v) {
        for (int i : arr)
            if (i == v)
                return true;

        return false;
    }
}
