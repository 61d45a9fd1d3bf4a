/* Stand-in for the grid kernel's busy lock: many may enter, block() waits for them and shuts the door (kernel API). */
package org.renvano.grid.util;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class GridSpinBusyLock {
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private volatile boolean blocked;

    public boolean enterBusy() {
        if (blocked || !lock.readLock().tryLock())
            return false;
        if (blocked) {
            lock.readLock().unlock();
            return false;
        }
        return true;
    }

    public void leaveBusy() { lock.readLock().unlock(); }

    public void block() {
        blocked = true;
        lock.writeLock().lock();
    }
}
