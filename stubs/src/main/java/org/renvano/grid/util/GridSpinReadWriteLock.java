/* Stand-in for the grid kernel's spin read-write lock (kernel API). */
package org.renvano.grid.util;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class GridSpinReadWriteLock {
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public boolean tryReadLock() { return lock.readLock().tryLock(); }

    public void readLock() { lock.readLock().lock(); }

    public void readUnlock() { lock.readLock().unlock(); }

    /** Takes the write lock (not reentrant use). */
    public void writeLock0() { lock.writeLock().lock(); }

    public void writeLock() { lock.writeLock().lock(); }

    public void writeUnlock() { lock.writeLock().unlock(); }

    public boolean writeLockedByCurrentThread() { return lock.isWriteLockedByCurrentThread(); }
}
