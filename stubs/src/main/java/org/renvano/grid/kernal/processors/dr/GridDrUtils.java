/* Stand-in for the grid kernel's DR utilities: the wire form of a DR entry and the DR system cache's global key (kernel API). */
package org.renvano.grid.kernal.processors.dr;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import org.renvano.grid.kernal.processors.cache.GridCacheVersion;

public class GridDrUtils {
    /** Key of the global pause record in a DR system cache. */
    public static final String DR_GLOBAL_SYNC = "DR_GLOBAL_SYNC";

    public static void writeDrEntry(DataOutput out, GridDrRawEntry<?, ?> e) throws IOException {
        writeBytes(out, e.keyBytes());
        writeBytes(out, e.valueBytes());
        out.writeLong(e.ttl());
        out.writeLong(e.expireTime());
        GridCacheVersion ver = e.version();
        out.writeInt(ver.topologyVersion());
        out.writeLong(ver.order());
        out.writeByte(ver.dataCenterId());
    }

    public static <K, V> GridDrRawEntry<K, V> readDrEntry(DataInput in) throws IOException {
        byte[] keyBytes = readBytes(in);
        byte[] valBytes = readBytes(in);
        long ttl = in.readLong();
        long expireTime = in.readLong();
        GridCacheVersion ver = new GridCacheVersion(in.readInt(), in.readLong(), in.readByte());
        return new GridDrRawEntry<>(null, keyBytes, null, valBytes, ttl, expireTime, ver);
    }

    private static void writeBytes(DataOutput out, byte[] arr) throws IOException {
        out.writeInt(arr == null ? -1 : arr.length);
        if (arr != null)
            out.write(arr);
    }

    private static byte[] readBytes(DataInput in) throws IOException {
        int len = in.readInt();
        if (len < 0)
            return null;
        byte[] arr = new byte[len];
        in.readFully(arr);
        return arr;
    }
}
