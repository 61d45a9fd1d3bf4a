/*
 * Stand-in for the grid kernel's GridTopic (the kernel is not shipped with this project):
 * only the members the built classes call, as a plain in-process implementation.
 */
package org.renvano.grid.kernal;

import java.util.UUID;

/** Communication topics. */
public enum GridTopic {
    TOPIC_MONGO;

    /**
     * @param id Topic name.
     * @param nodeId Node ID.
     * @param lId Local ID.
     * @return Topic of this kind made unique by the given values.
     */
    public Object topic(String id, UUID nodeId, long lId) {
        return new T(this, id, nodeId, lId);
    }

    /** Compound topic. */
    private static class T implements java.io.Serializable {
        private final GridTopic topic;

        private final String id;

        private final UUID nodeId;

        private final long lId;

        private T(GridTopic topic, String id, UUID nodeId, long lId) {
            this.topic = topic;
            this.id = id;
            this.nodeId = nodeId;
            this.lId = lId;
        }

        @Override public boolean equals(Object o) {
            if (!(o instanceof T))
                return false;

            T t = (T)o;

            return topic == t.topic && lId == t.lId && id.equals(t.id) && nodeId.equals(t.nodeId);
        }

        @Override public int hashCode() {
            return 31 * (31 * topic.hashCode() + id.hashCode()) + nodeId.hashCode() + (int)(lId ^ (lId >>> 32));
        }

        @Override public String toString() {
            return topic + "-" + id + "-" + nodeId + "-" + lId;
        }
    }
}
