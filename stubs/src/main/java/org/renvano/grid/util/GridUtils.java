/*
 * Stand-in for the grid kernel's utility class (typedef.internal.U and util.typedef.internal.U name it).
 * Only members that the built files call.
 */
package org.renvano.grid.util;

import org.springframework.core.io.UrlResource;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.context.ApplicationContext;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.beans.factory.config.BeanDefinition;
import java.io.Closeable;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import org.renvano.grid.GridInterruptedException;
import org.renvano.grid.GridNode;
import org.renvano.grid.logger.GridLogger;
import org.renvano.grid.util.worker.GridWorker;
import org.jetbrains.annotations.Nullable;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.management.ManagementFactory;
import java.nio.channels.SelectionKey;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import org.renvano.grid.GridException;
import org.renvano.grid.GridUuid;
import org.renvano.grid.lifecycle.GridLifecycleAware;

/**
 * Static helpers whose only shared state is the home folder that setRenvanoHome stores;
 * getRenvanoHome falls back from it to the RENVANO_HOME system property, then the environment
 * variable, then user.dir, and the path and URL resolvers build on that. The logging helpers print
 * to System.err or System.out when the logger is null. The join, sleep and await helpers restore
 * the thread's interrupt flag when interrupted, and some of them also rethrow it as
 * GridInterruptedException. The serializers mark null either with a false flag or with a length of
 * -1. The int, long and GridUuid codecs pack bytes big-endian. The Spring and log4j helpers use
 * those libraries directly or through reflection.
 */
public class GridUtils {
    /** Node attribute: MAC addresses of the node's host (nodes with equal values share a host). */
    public static final String ATTR_MACS = "org.renvano.macs";

    /** Node attribute: the credentials the node joins a secured topology with. */
    public static final String ATTR_SECURITY_CREDENTIALS = "org.renvano.security.credentials";

    /** Node attribute: the marshalled security context a secured topology granted the node. */
    public static final String ATTR_SECURITY_SUBJECT = "org.renvano.security.subject";

    /** Home folder that the running nodes set; {@code null} means the system property or the working folder. */
    private static volatile String home;

    protected GridUtils() {
        // No-op.
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /** Logs an error, or prints it when there is no logger. */
    public static void error(@Nullable GridLogger log, String msg) {
        error(log, msg, null);
    }

    public static void error(@Nullable GridLogger log, String msg, @Nullable Throwable e) {
        if (log != null)
            log.error(msg, e);
        else {
            System.err.println("[ERROR] " + msg);

            if (e != null)
                e.printStackTrace();
        }
    }

    public static void warn(@Nullable GridLogger log, String msg) {
        if (log != null)
            log.warning(msg);
        else
            System.err.println("[WARN] " + msg);
    }

    /** Logs at info level, or prints when there is no logger. */
    public static void log(@Nullable GridLogger log, String msg) {
        if (log != null) {
            if (log.isInfoEnabled())
                log.info(msg);
        }
        else
            System.out.println("[INFO] " + msg);
    }

    public static void close(@Nullable Closeable c, @Nullable GridLogger log) {
        if (c != null)
            try {
                c.close();
            }
            catch (IOException e) {
                warn(log, "Failed to close resource: " + e.getMessage());
            }
    }

    public static void closeQuiet(@Nullable AutoCloseable c) {
        if (c != null)
            try {
                c.close();
            }
            catch (Exception ignored) {
                // No-op.
            }
    }

    /** Copies a stream; returns the number of bytes copied. */
    public static int copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];

        int cnt = 0;

        for (int n; (n = in.read(buf)) > 0; cnt += n)
            out.write(buf, 0, n);

        return cnt;
    }

    /** Copies a file. */
    public static void copy(File src, File dest, boolean overwrite) throws IOException {
        if (dest.exists() && !overwrite)
            throw new IOException("Destination file already exists: " + dest);

        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            copy(in, out);
        }
    }

    /** Formats minutes as "N min." or "H h. M min." */
    public static String formatMins(long mins) {
        long h = mins / 60;
        long m = mins % 60;

        return h > 0 ? h + "h. " + m + "min." : m + "min.";
    }

    public static String osString() {
        return System.getProperty("os.name") + ' ' + System.getProperty("os.version") + ' ' +
            System.getProperty("os.arch");
    }

    public static String jvmName() {
        return System.getProperty("java.vm.name");
    }

    public static String jvmVendor() {
        return System.getProperty("java.vm.vendor");
    }

    public static String jvmVersion() {
        return System.getProperty("java.vm.version");
    }

    /** @return Nodes grouped by host (by their MAC address attribute). */
    public static Map<String, Collection<GridNode>> neighborhood(Collection<? extends GridNode> nodes) {
        Map<String, Collection<GridNode>> res = new LinkedHashMap<>();

        for (GridNode n : nodes) {
            String macs = n.attribute(ATTR_MACS);

            Collection<GridNode> hood = res.get(macs);

            if (hood == null)
                res.put(macs, hood = new ArrayList<>());

            hood.add(n);
        }

        return res;
    }

    /** @return All addresses of the node, as one string. */
    public static String addressesAsString(GridNode node) {
        Collection<String> addrs = new TreeSet<>(node.internalAddresses());

        addrs.addAll(node.externalAddresses());

        return addrs.toString();
    }

    /** @return MAC addresses of this host, comma separated. */
    public static String allLocalMACs() {
        Collection<String> macs = new TreeSet<>();

        try {
            for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements(); ) {
                byte[] mac = e.nextElement().getHardwareAddress();

                if (mac != null && mac.length > 0) {
                    StringBuilder sb = new StringBuilder();

                    for (byte b : mac)
                        sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));

                    macs.add(sb.toString());
                }
            }
        }
        catch (IOException ignored) {
            // No-op.
        }

        return macs.isEmpty() ? "" : String.join(", ", macs);
    }

    /** @return Physical memory of this host in bytes, -1 if the JVM does not tell. */
    public static long totalPhysicalMemory() {
        java.lang.management.OperatingSystemMXBean os = java.lang.management.ManagementFactory.getOperatingSystemMXBean();

        return os instanceof com.sun.management.OperatingSystemMXBean ?
            ((com.sun.management.OperatingSystemMXBean)os).getTotalMemorySize() : -1;
    }

    public static InetAddress getLocalHost() throws IOException {
        return InetAddress.getLoopbackAddress();
    }

    /** Sets the home folder of nodes in this JVM. */
    public static void setRenvanoHome(@Nullable String home) {
        GridUtils.home = home;
    }

    /** @return Home folder: the one set by a node, else system property or variable RENVANO_HOME, else the working folder. */
    public static String getRenvanoHome() {
        String h = home;

        if (h == null)
            h = System.getProperty("RENVANO_HOME");

        if (h == null)
            h = System.getenv("RENVANO_HOME");

        return h != null ? h : System.getProperty("user.dir");
    }

    /** @return URL of an existing file given absolute or relative to the home folder, else {@code null}. */
    @Nullable public static URL resolveRenvaNoUrl(String path) {
        File f = new File(path);

        if (!f.isAbsolute())
            f = new File(getRenvanoHome(), path);

        if (!f.exists())
            return null;

        try {
            return f.toURI().toURL();
        }
        catch (MalformedURLException ignored) {
            return null;
        }
    }

    public static String id8(UUID id) {
        return id.toString().substring(0, 8).toUpperCase();
    }

    public static byte[] uuidToBytes(UUID id) {
        return java.nio.ByteBuffer.allocate(16).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
            .array();
    }

    public static void cancel(@Nullable GridWorker w) {
        if (w != null)
            w.cancel();
    }

    public static void cancel(@Nullable Iterable<? extends GridWorker> ws) {
        if (ws != null)
            for (GridWorker w : ws)
                cancel(w);
    }

    public static void join(@Nullable GridWorker w) throws GridInterruptedException {
        if (w != null)
            try {
                w.join();
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();

                throw new GridInterruptedException(e);
            }
    }

    public static void join(@Nullable GridWorker w, @Nullable GridLogger log) {
        if (w != null)
            try {
                w.join();
            }
            catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
    }

    public static void join(@Nullable Iterable<? extends GridWorker> ws, @Nullable GridLogger log) {
        if (ws != null)
            for (GridWorker w : ws)
                join(w, log);
    }

    public static void join(@Nullable Thread t, @Nullable GridLogger log) {
        if (t != null)
            try {
                t.join();
            }
            catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
    }

    public static void interrupt(@Nullable Thread t) {
        if (t != null)
            t.interrupt();
    }

    public static void sleep(long ms) throws GridInterruptedException {
        try {
            Thread.sleep(ms);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();

            throw new GridInterruptedException(e);
        }
    }

    // DR members.

    /** Bytes every grid TCP connection starts with. */
    public static final byte[] GG_HEADER = {0x00, 0x00, 0x52, 0x56};

    public static void warn(@Nullable GridLogger log, String msg, @Nullable Throwable e) {
        if (log != null)
            log.warning(msg, e);
    }

    public static boolean await(CountDownLatch latch, long timeout, TimeUnit unit) throws GridInterruptedException {
        try {
            return latch.await(timeout, unit);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();

            throw new GridInterruptedException(e);
        }
    }

    public static void interrupt(@Nullable Iterable<? extends Thread> ts) {
        if (ts != null)
            for (Thread t : ts)
                interrupt(t);
    }

    public static void joinThreads(@Nullable Iterable<? extends Thread> ts, @Nullable GridLogger log) {
        if (ts != null)
            for (Thread t : ts)
                join(t, log);
    }

    public static void closeQuiet(@Nullable SelectionKey key) {
        if (key != null)
            key.cancel();
    }

    public static void shutdownNow(Class<?> owner, @Nullable ExecutorService exec, @Nullable GridLogger log) {
        if (exec != null)
            exec.shutdownNow();
    }

    public static void startLifecycleAware(Iterable<?> objs) throws GridException {
        for (Object o : objs)
            if (o instanceof GridLifecycleAware)
                ((GridLifecycleAware)o).start();
    }

    public static void stopLifecycleAware(@Nullable GridLogger log, Iterable<?> objs) {
        for (Object o : objs)
            if (o instanceof GridLifecycleAware)
                try {
                    ((GridLifecycleAware)o).stop();
                }
                catch (GridException e) {
                    error(log, "Failed to stop component (ignoring): " + o, e);
                }
    }

    /** Registers an MBean under the grid's name (in the platform server if none is given). */
    public static <T> ObjectName registerMBean(@Nullable MBeanServer srv, @Nullable String gridName, String grp,
        String name, T impl, Class<T> itf) throws JMException {
        if (srv == null)
            srv = ManagementFactory.getPlatformMBeanServer();

        ObjectName objName = new ObjectName("org.renvano:grid=" + (gridName == null ? "default" : gridName) +
            ",group=" + grp + ",name=" + name);

        if (srv.isRegistered(objName))
            srv.unregisterMBean(objName);

        srv.registerMBean(new StandardMBean(impl, itf), objName);

        return objName;
    }

    // Big-endian byte conversion.

    public static byte[] intToBytes(int v) {
        byte[] arr = new byte[4];

        intToBytes(v, arr, 0);

        return arr;
    }

    public static int intToBytes(int v, byte[] arr, int off) {
        for (int i = 3; i >= 0; i--, v >>>= 8)
            arr[off + i] = (byte)v;

        return off + 4;
    }

    public static int bytesToInt(byte[] arr, int off) {
        int v = 0;

        for (int i = 0; i < 4; i++)
            v = (v << 8) | (arr[off + i] & 0xFF);

        return v;
    }

    public static int longToBytes(long v, byte[] arr, int off) {
        for (int i = 7; i >= 0; i--, v >>>= 8)
            arr[off + i] = (byte)v;

        return off + 8;
    }

    public static long bytesToLong(byte[] arr, int off) {
        long v = 0;

        for (int i = 0; i < 8; i++)
            v = (v << 8) | (arr[off + i] & 0xFF);

        return v;
    }

    /** Writes 24 bytes: the global UUID and the local ID. */
    public static int gridUuidToBytes(GridUuid id, byte[] arr, int off) {
        off = longToBytes(id.globalId().getMostSignificantBits(), arr, off);
        off = longToBytes(id.globalId().getLeastSignificantBits(), arr, off);

        return longToBytes(id.localId(), arr, off);
    }

    public static GridUuid bytesToGridUuid(byte[] arr, int off) {
        return new GridUuid(new UUID(bytesToLong(arr, off), bytesToLong(arr, off + 8)), bytesToLong(arr, off + 16));
    }

    public static byte[] join(byte[]... arrs) {
        int len = 0;

        for (byte[] a : arrs)
            len += a.length;

        byte[] res = new byte[len];

        int off = 0;

        for (byte[] a : arrs) {
            System.arraycopy(a, 0, res, off, a.length);

            off += a.length;
        }

        return res;
    }

    // Externalizable helpers.

    public static void writeString(ObjectOutput out, @Nullable String s) throws IOException {
        out.writeBoolean(s != null);

        if (s != null)
            out.writeUTF(s);
    }

    @Nullable public static String readString(ObjectInput in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    public static void writeUuid(ObjectOutput out, @Nullable UUID id) throws IOException {
        out.writeBoolean(id != null);

        if (id != null) {
            out.writeLong(id.getMostSignificantBits());
            out.writeLong(id.getLeastSignificantBits());
        }
    }

    @Nullable public static UUID readUuid(ObjectInput in) throws IOException {
        return in.readBoolean() ? new UUID(in.readLong(), in.readLong()) : null;
    }

    public static void writeGridUuid(ObjectOutput out, @Nullable GridUuid id) throws IOException {
        out.writeBoolean(id != null);

        if (id != null) {
            writeUuid(out, id.globalId());
            out.writeLong(id.localId());
        }
    }

    @Nullable public static GridUuid readGridUuid(ObjectInput in) throws IOException {
        return in.readBoolean() ? new GridUuid(readUuid(in), in.readLong()) : null;
    }

    public static void writeByteArray(ObjectOutput out, @Nullable byte[] arr) throws IOException {
        out.writeInt(arr == null ? -1 : arr.length);

        if (arr != null)
            out.write(arr);
    }

    @Nullable public static byte[] readByteArray(ObjectInput in) throws IOException {
        int len = in.readInt();

        if (len < 0)
            return null;

        byte[] arr = new byte[len];

        in.readFully(arr);

        return arr;
    }

    public static void writeArray(ObjectOutput out, @Nullable Object[] arr) throws IOException {
        out.writeObject(arr);
    }

    @Nullable public static Object[] readArray(ObjectInput in) throws IOException, ClassNotFoundException {
        return (Object[])in.readObject();
    }

    public static void writeCollection(ObjectOutput out, @Nullable Collection<?> c) throws IOException {
        out.writeInt(c == null ? -1 : c.size());

        if (c != null)
            for (Object o : c)
                out.writeObject(o);
    }

    @SuppressWarnings("unchecked")
    @Nullable public static <E> List<E> readCollection(ObjectInput in) throws IOException, ClassNotFoundException {
        int size = in.readInt();

        if (size < 0)
            return null;

        List<E> res = new ArrayList<>(size);

        for (int i = 0; i < size; i++)
            res.add((E)in.readObject());

        return res;
    }

    public static void writeIntCollection(ObjectOutput out, @Nullable Collection<Integer> c) throws IOException {
        out.writeInt(c == null ? -1 : c.size());

        if (c != null)
            for (Integer i : c)
                out.writeInt(i);
    }

    @Nullable public static List<Integer> readIntList(ObjectInput in) throws IOException {
        int size = in.readInt();

        if (size < 0)
            return null;

        List<Integer> res = new ArrayList<>(size);

        for (int i = 0; i < size; i++)
            res.add(in.readInt());

        return res;
    }

    @Nullable public static Collection<Integer> readIntCollection(ObjectInput in) throws IOException {
        return readIntList(in);
    }

    public static void writeByteCollection(ObjectOutput out, @Nullable Collection<Byte> c) throws IOException {
        out.writeInt(c == null ? -1 : c.size());

        if (c != null)
            for (Byte b : c)
                out.writeByte(b);
    }

    @Nullable public static List<Byte> readByteList(ObjectInput in) throws IOException {
        int size = in.readInt();

        if (size < 0)
            return null;

        List<Byte> res = new ArrayList<>(size);

        for (int i = 0; i < size; i++)
            res.add(in.readByte());

        return res;
    }

    public static void writeMap(ObjectOutput out, @Nullable Map<?, ?> map) throws IOException {
        out.writeInt(map == null ? -1 : map.size());

        if (map != null)
            for (Map.Entry<?, ?> e : map.entrySet()) {
                out.writeObject(e.getKey());
                out.writeObject(e.getValue());
            }
    }

    @SuppressWarnings("unchecked")
    @Nullable public static <K, V> Map<K, V> readMap(ObjectInput in) throws IOException, ClassNotFoundException {
        int size = in.readInt();

        if (size < 0)
            return null;

        Map<K, V> map = new HashMap<>(size);

        for (int i = 0; i < size; i++)
            map.put((K)in.readObject(), (V)in.readObject());

        return map;
    }

    public static void writeEnum0(ObjectOutput out, @Nullable Enum<?> e) throws IOException {
        out.writeByte(e == null ? -1 : e.ordinal());
    }

    public static int readEnumOrdinal0(ObjectInput in) throws IOException {
        return in.readByte();
    }

    // Mongo members.

    public static int safeAbs(int i) {
        i = Math.abs(i);

        return i < 0 ? 0 : i;
    }

    public static String getSimpleName(Class<?> cls) {
        return cls.getSimpleName();
    }

    public static <T> T[] toArray(Collection<? extends T> c, T[] arr) {
        return c.toArray(arr);
    }

    /** @return The throwable as a grid exception (wrapped when it is none). */
    public static GridException cast(Throwable t) {
        return t instanceof GridException ? (GridException)t : new GridException(t);
    }

    public static void writeString(DataOutput out, @Nullable String s) throws IOException {
        out.writeBoolean(s != null);

        if (s != null)
            out.writeUTF(s);
    }

    @Nullable public static String readString(DataInput in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    public static void writeByteArray(DataOutput out, @Nullable byte[] arr) throws IOException {
        out.writeInt(arr == null ? -1 : arr.length);

        if (arr != null)
            out.write(arr);
    }

    @Nullable public static byte[] readByteArray(DataInput in) throws IOException {
        int len = in.readInt();

        if (len < 0)
            return null;

        byte[] arr = new byte[len];

        in.readFully(arr);

        return arr;
    }

    public static void writeEnum(DataOutput out, @Nullable Enum<?> e) throws IOException {
        out.writeInt(e == null ? -1 : e.ordinal());
    }

    @Nullable public static <E extends Enum<E>> E readEnum(DataInput in, Class<E> cls) throws IOException {
        int ord = in.readInt();

        return ord < 0 ? null : cls.getEnumConstants()[ord];
    }

    public static void writeStringMap(DataOutput out, @Nullable Map<String, String> map) throws IOException {
        out.writeInt(map == null ? -1 : map.size());

        if (map != null)
            for (Map.Entry<String, String> e : map.entrySet()) {
                writeString(out, e.getKey());
                writeString(out, e.getValue());
            }
    }

    @Nullable public static Map<String, String> readStringMap(DataInput in) throws IOException {
        int size = in.readInt();

        if (size < 0)
            return null;

        Map<String, String> map = new HashMap<>(size);

        for (int i = 0; i < size; i++)
            map.put(readString(in), readString(in));

        return map;
    }

    /** @return First eight characters of the id, upper case. */
    public static String id8(GridUuid id) {
        return id.toString().substring(0, 8).toUpperCase();
    }

    /** @return Whether this JVM runs on Mac OS. */
    public static boolean isMacOs() {
        return os().contains("mac");
    }

    /** @return Whether this JVM runs on Linux. */
    public static boolean isLinux() {
        return os().contains("linux");
    }

    /** @return Whether this JVM runs on Windows. */
    public static boolean isWindows() {
        return os().contains("win");
    }

    /** @return Whether this JVM runs on Solaris. */
    public static boolean isSolaris() {
        return os().contains("sunos") || os().contains("solaris");
    }

    /** @return Whether this JVM runs on a Unix other than Linux, Solaris and Mac OS. */
    public static boolean isUnix() {
        String os = os();

        return os.contains("aix") || os.contains("bsd") || os.contains("hp-ux") || os.contains("unix");
    }

    private static String os() {
        return System.getProperty("os.name", "").toLowerCase();
    }

    /** @return Line separator. */
    public static String nl() {
        return System.lineSeparator();
    }

    /**
     * @param ver Version such as "1.7.0_40".
     * @return Whether this JVM's version ("java.version") is that version or later.
     */
    public static boolean isJavaVersionAtLeast(String ver) {
        int[] a = versionParts(System.getProperty("java.version"));
        int[] b = versionParts(ver);

        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? a[i] : 0;
            int y = i < b.length ? b[i] : 0;

            if (x != y)
                return x > y;
        }

        return true;
    }

    /** "1.7.0_40" to 1, 7, 0, 40; "17.0.2" to 17, 0, 2 (a leading "1." is kept, so 1.x orders below 9 and up). */
    private static int[] versionParts(String ver) {
        String[] parts = ver.split("[._\\-+]");
        int[] res = new int[parts.length];

        for (int i = 0; i < parts.length; i++)
            res[i] = parts[i].matches("\\d+") ? Integer.parseInt(parts[i]) : 0;

        return res;
    }

    /** @return Home folder (the GUI's name for {@link #getRenvanoHome()}). */
    public static String getRenvaNoHome() {
        return getRenvanoHome();
    }

    /** @return File of a path given absolute or relative to the home folder, {@code null} if it does not exist. */
    @Nullable public static File resolveRenvaNoPath(String path) {
        URL url = resolveRenvaNoUrl(path);

        return url == null ? null : new File(url.getPath());
    }

    /** @return Class name with its packages cut to their first letters: {@code a.b.Cls} for {@code alpha.beta.Cls}. */
    public static String compact(String clsName) {
        String[] parts = clsName.split("\\.");

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < parts.length - 1; i++)
            sb.append(parts[i].isEmpty() ? "" : parts[i].substring(0, 1)).append('.');

        return sb.append(parts[parts.length - 1]).toString();
    }

    /** @return Whether the address answers within the timeout. */
    public static boolean reachable(InetAddress addr, int timeout) {
        try {
            return addr.isReachable(timeout);
        }
        catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Loads a Spring XML application context, leaving out the named properties of every bean (a
     * client that only reads the grid configuration does not build caches and streamers).
     *
     * @param url Spring XML file.
     * @param excludedProps Bean properties to leave out.
     * @return Application context.
     */
    public static ApplicationContext applicationContext(URL url, String... excludedProps) {
        GenericApplicationContext ctx = new GenericApplicationContext();

        new XmlBeanDefinitionReader(ctx).loadBeanDefinitions(new UrlResource(url));

        for (String name : ctx.getBeanDefinitionNames()) {
            BeanDefinition def = ctx.getBeanDefinition(name);

            for (String prop : excludedProps)
                if (def.getPropertyValues().contains(prop))
                    def.getPropertyValues().removePropertyValue(prop);
        }

        ctx.refresh();

        return ctx;
    }

    /**
     * Adds a no-op appender to the log4j root logger when it has none (log4j warns about it).
     *
     * @return The logger and the appender added, for {@link #removeLog4jNoOpLogger(Object[])}; {@code null} when
     *      nothing was added.
     */
    @Nullable public static Object[] addLog4jNoOpLogger() {
        try {
            Class<?> logCls = Class.forName("org.apache.log4j.Logger");

            Object root = logCls.getMethod("getRootLogger").invoke(null);

            if (((java.util.Enumeration<?>)logCls.getMethod("getAllAppenders").invoke(root)).hasMoreElements())
                return null;

            Class<?> appCls = Class.forName("org.apache.log4j.Appender");

            Object app = Class.forName("org.apache.log4j.varia.NullAppender").getConstructor().newInstance();

            logCls.getMethod("addAppender", appCls).invoke(root, app);

            return new Object[] {root, app};
        }
        catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /** Removes the appender that {@link #addLog4jNoOpLogger()} added. */
    public static void removeLog4jNoOpLogger(@Nullable Object[] tup) {
        if (tup != null)
            try {
                Class<?> logCls = Class.forName("org.apache.log4j.Logger");

                logCls.getMethod("removeAppender", Class.forName("org.apache.log4j.Appender")).invoke(tup[0], tup[1]);
            }
            catch (ReflectiveOperationException ignored) {
                // No-op.
            }
    }

    /** @return Bytes compressed with GZIP. */
    public static byte[] zipBytes(byte[] input) throws IOException {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();

        try (java.util.zip.GZIPOutputStream out = new java.util.zip.GZIPOutputStream(bos)) {
            out.write(input);
        }

        return bos.toByteArray();
    }

    /** @return Thread MX bean of this JVM. */
    public static java.lang.management.ThreadMXBean getThreadMx() {
        return java.lang.management.ManagementFactory.getThreadMXBean();
    }
}
