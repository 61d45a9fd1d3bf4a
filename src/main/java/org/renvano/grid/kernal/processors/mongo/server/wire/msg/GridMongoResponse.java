package org.renvano.grid.kernal.processors.mongo.server.wire.msg;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;

import org.renvano.grid.kernal.processors.mongo.GridMongoPrimitives;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.typedef.internal.S;
import org.jetbrains.annotations.Nullable;

/**
 * Mongo wire protocol reply.
 */
public class GridMongoResponse extends GridMongoMessageAdapter {
    /** The Cursor ID was not found. */
    public static final int FLAG_CURSOR_NOT_FOUND = 0x1;

    /** The query failed. */
    public static final int FLAG_QUERY_FAILED = 0x2;

    /** Shard config is stale. */
    public static final int FLAG_SHARD_CONFIG_STALE = 0x4;

    /** Await capable. */
    public static final int FLAG_AWAIT_CAPABLE = 0x8;

    /** Bit vector of response flags. */
    private int flags;

    /** Cursor ID. */
    private long cursorId;

    /**
     * The starting position for this slice of the data.
     */
    private int startingFrom;

    /** Documents. */
    private ArrayList<GridMongoByteBuffer> docs;

    /** Keep Last Error. */
    private boolean keepLastError;

    /**
     * @param flags Flags.
     * @param cursorId Cursor ID.
     * @param startingFrom Starting position.
     */
    public GridMongoResponse(int flags, long cursorId, int startingFrom) {
        this.flags = flags;

        this.cursorId = cursorId;

        this.startingFrom = startingFrom;

        // Every reply carries OP_REPLY. The length starts at the 36-byte fixed part: 16 header
        // bytes (four ints), flags 4, cursor ID 8, starting position 4 and document count 4.
        hdr.opCode(GridMongoMessageHeader.OP_REPLY);

        // Length of the header and reply fields without documents.
        hdr.messageLength(36);
    }

    /**
     * @return Keep Last Error.
     */
    public boolean keepLastError() {
        // This flag is not part of the bytes produced by write or writeHeaderTo.
        return keepLastError;
    }

    /**
     * @param keepLastError Keep Last Error.
     */
    public void keepLastError(boolean keepLastError) {
        this.keepLastError = keepLastError;
    }

    /**
     * @return Flags.
     */
    public int flags() {
        return flags;
    }

    /**
     * @param flags Flags.
     */
    public void flags(int flags) {
        this.flags = flags;
    }

    /**
     * @return Cursor ID.
     */
    public long cursorId() {
        return cursorId;
    }

    /**
     * @param cursorId Cursor ID.
     */
    public void cursorId(long cursorId) {
        this.cursorId = cursorId;
    }

    /**
     * @return Starting position.
     */
    public int startingFrom() {
        return startingFrom;
    }

    /**
     * @param startingFrom Starting position.
     */
    public void startingFrom(int startingFrom) {
        this.startingFrom = startingFrom;
    }

    /**
     * @param doc Document.
     * @return This response.
     */
    public GridMongoResponse add(GridMongoByteBuffer doc) {
        // The length grows before the document is stored, so messageLength stays 36 plus all
        // document sizes. For example, documents of 20 and 30 bytes give 86.
        hdr.incrementLength(doc.size());

        // The list is created lazily, so documents() returns null until the first add.
        if (docs == null)
            docs = new ArrayList<>();

        docs.add(doc);

        return this;
    }

    /**
     * @return Documents. {@code null} if no documents were added.
     */
    @Nullable public Collection<GridMongoByteBuffer> documents() {
        return docs;
    }

    /**
     * @param out Output stream.
     */
    public void write(OutputStream out) throws IOException {
        // This is the fixed 36-byte prefix. A new array is zero-filled, so the count at offset 32
        // stays 0 when no documents were added.
        byte[] begin = new byte[36];

        GridMongoPrimitives.writeInt(begin, 0, hdr.messageLength());

        GridMongoPrimitives.writeInt(begin, 4, hdr.requestId());

        GridMongoPrimitives.writeInt(begin, 8, hdr.responseTo());

        GridMongoPrimitives.writeInt(begin, 12, hdr.opCode());

        GridMongoPrimitives.writeInt(begin, 16, flags);

        GridMongoPrimitives.writeLong(begin, 20, cursorId);

        GridMongoPrimitives.writeInt(begin, 28, startingFrom);

        if (docs != null)
            GridMongoPrimitives.writeInt(begin, 32, docs.size());

        out.write(begin);

        // Documents follow the prefix in insertion order. Their total size must match what add()
        // put into messageLength.
        if (docs != null)
            for (GridMongoByteBuffer doc : docs)
                out.write(doc.toArray());

        out.flush();
    }

    /**
     * @param buf Buffer to write to.
     */
    public void writeHeaderTo(ByteBuffer buf) {
        // Writes the same fields as the first 32 bytes of write(), in the same order, using the
        // buffer's own byte order. The document count at offset 32 is not written here.
        buf.putInt(hdr.messageLength());

        buf.putInt(hdr.requestId());

        buf.putInt(hdr.responseTo());

        buf.putInt(hdr.opCode());

        buf.putInt(flags);

        buf.putLong(cursorId);

        buf.putInt(startingFrom);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoResponse.class, this, super.toString());
    }
}
