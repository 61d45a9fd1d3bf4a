/*
 * Stand-in for the grid kernel's GridSnapshotLock (the kernel is not shipped with this project):
 * only the members the built classes call, as a plain in-process implementation.
 */
package org.renvano.grid.util;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/** Updates run together; a snapshot waits for running updates and keeps new ones out while it is taken. */
public abstract class GridSnapshotLock<X> {
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public void beginUpdate() {
        lock.readLock().lock();
    }

    public void endUpdate() {
        lock.readLock().unlock();
    }

    public X snapshot() {
        lock.writeLock().lock();

        try {
            return doSnapshot();
        }
        finally {
            lock.writeLock().unlock();
        }
    }

    protected abstract X doSnapshot();
}
