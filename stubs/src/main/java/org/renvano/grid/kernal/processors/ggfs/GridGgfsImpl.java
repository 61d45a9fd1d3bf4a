/*
 * Stand-in for the grid kernel's GGFS instance: a file system held in memory (folders and files by
 * path) that the nodes of one grid share, with this node's metrics (of the folders and files it
 * made), format, global sampling flag and profiler log. While
 * sampling is on, every write and read is logged to the profiler log of the client log folder,
 * in the columns the console's profiler reads.
 */
package org.renvano.grid.kernal.processors.ggfs;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.renvano.grid.GridException;
import org.renvano.grid.GridFuture;
import org.renvano.grid.ggfs.GridGgfsConfiguration;
import org.renvano.grid.ggfs.GridGgfsFileNotFoundException;
import org.renvano.grid.ggfs.GridGgfsMetrics;
import org.renvano.grid.util.future.GridFinishedFuture;
import org.jetbrains.annotations.Nullable;

/** GGFS of one node, in memory, its folders and files shared with the grid's other nodes. */
public class GridGgfsImpl implements GridGgfsEx {
    /** Configuration. */
    private final GridGgfsConfiguration cfg;

    /** Client log folder of the profiler. */
    private final String logDir;

    /** Folders by path ("/" always there), with the node's GGFS that made each; shared by the grid's nodes. */
    private final Map<String, GridGgfsImpl> dirs;

    /** Files' data by path; shared likewise, and the lock of the file system. */
    private final Map<String, byte[]> files;

    /** The node's GGFS that wrote each file; shared likewise. */
    private final Map<String, GridGgfsImpl> writers;

    /** Global sampling flag, {@code null} when not set; shared likewise. */
    private final AtomicReference<Boolean> sampling;

    /** Counters since the last reset. */
    private final AtomicLong blocksRead = new AtomicLong(), blocksWritten = new AtomicLong(),
        bytesRead = new AtomicLong(), bytesReadTime = new AtomicLong(), bytesWritten = new AtomicLong(),
        bytesWriteTime = new AtomicLong();

    /** Stream ids of the profiler log, of all nodes of this JVM, as they log to one file. */
    private static final AtomicLong streamIds = new AtomicLong();

    /**
     * @param cfg Configuration.
     * @param logDir Client log folder of the profiler.
     * @param peer GGFS of this name that another node of the grid runs, {@code null} if none.
     */
    public GridGgfsImpl(GridGgfsConfiguration cfg, String logDir, @Nullable GridGgfsImpl peer) {
        this.cfg = cfg;
        this.logDir = logDir;

        dirs = peer != null ? peer.dirs : new TreeMap<String, GridGgfsImpl>(Collections.singletonMap("/", null));
        files = peer != null ? peer.files : new TreeMap<String, byte[]>();
        writers = peer != null ? peer.writers : new TreeMap<String, GridGgfsImpl>();
        sampling = peer != null ? peer.sampling : new AtomicReference<Boolean>();
    }

    @Override public String name() {
        return cfg.getName();
    }

    @Override public GridGgfsConfiguration configuration() {
        return cfg;
    }

    /** @param path Folder to make, with its parents. */
    public void mkdirs(String path) {
        synchronized (files) {
            for (String p = norm(path); p != null; p = parent(p))
                if (!dirs.containsKey(p))
                    dirs.put(p, this);
        }
    }

    /**
     * Writes a file whole (its folder made as needed).
     *
     * @param path File path.
     * @param data File data.
     */
    public void write(String path, byte[] data) {
        long start = System.nanoTime();

        String p = norm(path);

        synchronized (files) {
            mkdirs(parent(p));

            files.put(p, data.clone());
            writers.put(p, this);
        }

        long time = System.nanoTime() - start;

        blocksWritten.addAndGet(blocks(data.length));
        bytesWritten.addAndGet(data.length);
        bytesWriteTime.addAndGet(time);

        if (Boolean.TRUE.equals(sampling.get())) {
            long id = streamIds.incrementAndGet();

            log(1, p, id, 0, false, true, 0, 0, 0, 0, 0);
            log(8, p, id, 0, false, false, 0, 0, time, time, data.length);
        }
    }

    /**
     * @param path File path.
     * @return File data.
     * @throws GridGgfsFileNotFoundException If there is no such file.
     */
    public byte[] read(String path) throws GridGgfsFileNotFoundException {
        long start = System.nanoTime();

        String p = norm(path);

        byte[] data;

        synchronized (files) {
            data = files.get(p);
        }

        if (data == null)
            throw new GridGgfsFileNotFoundException("File not found: " + path);

        long time = System.nanoTime() - start;

        blocksRead.addAndGet(blocks(data.length));
        bytesRead.addAndGet(data.length);
        bytesReadTime.addAndGet(time);

        if (Boolean.TRUE.equals(sampling.get())) {
            long id = streamIds.incrementAndGet();

            log(0, p, id, data.length, false, false, 0, 0, 0, 0, 0);
            log(7, p, id, 0, false, false, 0, data.length, time, time, data.length);
        }

        return data.clone();
    }

    /** @return Whether the path is a file or a folder of this GGFS. */
    public boolean exists(String path) {
        String p = norm(path);

        synchronized (files) {
            return files.containsKey(p) || dirs.containsKey(p);
        }
    }

    @Override public GridGgfsMetrics metrics() {
        final long used;
        final int dirCnt, fileCnt;

        synchronized (files) {
            long sz = 0;
            int d = 0, n = 0;

            for (Map.Entry<String, byte[]> f : files.entrySet())
                if (writers.get(f.getKey()) == this) {
                    sz += f.getValue().length;
                    n++;
                }

            for (GridGgfsImpl maker : dirs.values())
                if (maker == this) // The root is made by none.
                    d++;

            used = sz;
            dirCnt = d;
            fileCnt = n;
        }

        final long bRead = blocksRead.get(), bWritten = blocksWritten.get(), read = bytesRead.get(),
            readTime = bytesReadTime.get(), written = bytesWritten.get(), writeTime = bytesWriteTime.get();

        return new GridGgfsMetrics() {
            @Override public long maxSpaceSize() {
                return cfg.getMaxSpaceSize() > 0 ? cfg.getMaxSpaceSize() : Runtime.getRuntime().maxMemory();
            }

            @Override public long localSpaceSize() {
                return used;
            }

            @Override public int directoriesCount() {
                return dirCnt;
            }

            @Override public int filesCount() {
                return fileCnt;
            }

            @Override public int filesOpenedForRead() {
                return 0; // Files are read whole, no stream stays open.
            }

            @Override public int filesOpenedForWrite() {
                return 0;
            }

            @Override public long blocksReadTotal() {
                return bRead;
            }

            @Override public long blocksReadRemote() {
                return 0; // All blocks are local.
            }

            @Override public long blocksWrittenTotal() {
                return bWritten;
            }

            @Override public long blocksWrittenRemote() {
                return 0;
            }

            @Override public long bytesRead() {
                return read;
            }

            @Override public long bytesReadTime() {
                return readTime;
            }

            @Override public long bytesWritten() {
                return written;
            }

            @Override public long bytesWriteTime() {
                return writeTime;
            }
        };
    }

    @Override public void resetMetrics() {
        for (AtomicLong c : new AtomicLong[] {blocksRead, blocksWritten, bytesRead, bytesReadTime, bytesWritten,
            bytesWriteTime})
            c.set(0);
    }

    /** Removes all files and folders. */
    @Override public GridFuture<?> format() {
        synchronized (files) {
            files.clear();
            writers.clear();
            dirs.clear();
            dirs.put("/", null);
        }

        return new GridFinishedFuture<>();
    }

    @Override public Boolean globalSampling() {
        return sampling.get();
    }

    @Override public void globalSampling(Boolean val) throws GridException {
        sampling.set(val);
    }

    @Override public String clientLogDirectory() {
        return logDir;
    }

    /** @return Number of blocks that many bytes take. */
    private long blocks(long len) {
        int bs = Math.max(cfg.getBlockSize(), 1);

        return (len + bs - 1) / bs;
    }

    /** Appends one line to the profiler log (columns as the console's profiler reads them). */
    private void log(int type, String path, long streamId, long dataLen, boolean append, boolean overwrite,
        long pos, long readLen, long userTime, long sysTime, long totalBytes) {
        String[] col = new String[20];

        java.util.Arrays.fill(col, "");

        col[0] = String.valueOf(System.currentTimeMillis());
        col[1] = String.valueOf(Thread.currentThread().getId());
        col[3] = String.valueOf(type);
        col[4] = path;
        col[5] = cfg.getDefaultMode() == null ? "" : cfg.getDefaultMode().toString();
        col[6] = String.valueOf(streamId);
        col[8] = String.valueOf(dataLen);
        col[9] = append ? "1" : "0";
        col[10] = overwrite ? "1" : "0";
        col[13] = String.valueOf(pos);
        col[14] = String.valueOf(readLen);
        col[17] = String.valueOf(userTime);
        col[18] = String.valueOf(sysTime);
        col[19] = String.valueOf(totalBytes);

        File dir = new File(logDir);

        dir.mkdirs();

        File f = new File(dir, "ggfs-log-" + name() + "-" + ProcessHandle.current().pid() + ".csv");

        synchronized (GridGgfsImpl.class) {
            try (Writer w = new FileWriter(f, true)) {
                w.write(String.join(";", col));
                w.write(System.lineSeparator());
            }
            catch (IOException ignored) {
                // The log is the profiler's only; the file operation stands.
            }
        }
    }

    /** @return Path with a leading slash and no trailing one. */
    private static String norm(String path) {
        String p = path == null || path.isEmpty() ? "/" : path.startsWith("/") ? path : "/" + path;

        while (p.length() > 1 && p.endsWith("/"))
            p = p.substring(0, p.length() - 1);

        return p;
    }

    /** @return Parent folder, {@code null} for the root. */
    private static String parent(String p) {
        if ("/".equals(p))
            return null;

        int i = p.lastIndexOf('/');

        return i <= 0 ? "/" : p.substring(0, i);
    }
}
