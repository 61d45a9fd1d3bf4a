package org.renvano.grid.kernal.processors.mongo.doc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.renvano.grid.kernal.processors.mongo.index.GridMongoSearchKey;
import org.renvano.grid.kernal.processors.mongo.parser.GridMongoParseManager;
import org.renvano.grid.typedef.F;
import org.renvano.grid.typedef.internal.S;
import org.renvano.grid.util.tostring.GridToStringExclude;

/**
 * Key definition for composite (multi-field) index.
 */
public class GridMongoCompositeKeyDefinition {
    /** String description of paths. */
    private String paths;

    /** Root node. */
    @GridToStringExclude
    private Node rootNode = new Node(null);

    /** All nodes. */
    @GridToStringExclude
    private Node[] allNodes;

    /** Number of key fields. */
    private int keySize;

    /** Number of nodes. */
    private int size;

    /** Deepest path - deepest composite object length. */
    private int maxDepth;

    /**
     * Constructor.
     *
     * @param fieldPaths Field paths.
     */
    public GridMongoCompositeKeyDefinition(Collection<GridMongoByteBuffer> fieldPaths) {
        // Key fields take ids 0..n-1 in the given order. Intermediate nodes get higher ids later
        // in assignIds, so keyPart(id) reduces to id < keySize. Example: paths a.b and c give b=0,
        // c=1, a=2.
        allNodes = new Node[fieldPaths.size()];

        Collection<String> pathsCol = new ArrayList<>(fieldPaths.size());

        int childId = 0;

        for (GridMongoByteBuffer fieldPath : fieldPaths) {
            Node keyNode = rootNode.addPath(fieldPath, 0, childId);

            pathsCol.add(new String(fieldPath.toArray()));

            allNodes[childId++] = keyNode;
        }

        size = childId;

        keySize = childId;

        // Subtracting 1 drops the root level. Example: a.b gives 2.
        maxDepth = assignIds(rootNode, 0, 0) - 1;

        paths = pathsCol.toString();
    }

    /**
     * @param node Start node.
     * @param curDepth Current depth.
     * @param maxDepth Max depth.
     * @return Max depth.
     */
    private int assignIds(Node node, int curDepth, int maxDepth) {
        curDepth++;

        if (!F.isEmpty(node.children)) {
            for (Node n : node.children) {
                if (n != null) {
                    if (n.id == -1) {
                        // The array was sized for key fields only, so it grows as intermediate
                        // nodes receive ids.
                        if (allNodes.length == size) {
                            allNodes = Arrays.copyOf(allNodes, allNodes.length + 6);
                        }

                        // Only nodes without an id get one, so key-field ids from the constructor
                        // are kept.
                        n.id = size++;

                        allNodes[n.id] = n;
                    }

                    maxDepth = assignIds(n, curDepth, maxDepth);
                }
            }
        }

        return Math.max(curDepth, maxDepth);
    }

    /**
     * @return Minimum key.
     */
    public GridMongoSearchKey minKey() {
        return new GridMongoCompositeKey(this, GridMongoValueAdapter.VALUE_MIN);
    }

    /**
     * @return Max key.
     */
    public GridMongoSearchKey maxKey() {
        return new GridMongoCompositeKey(this, GridMongoValueAdapter.VALUE_MAX);
    }

    /**
     * @return Deepest path.
     */
    public int maxDepth() {
        return maxDepth;
    }

    /**
     * @return Amount of keys.
     */
    public int keySize() {
        return keySize;
    }

    /**
     * @param childId Child int.
     * @param fieldName Field name.
     * @return Child id.
     */
    public int indexOf(int childId, GridMongoByteBuffer fieldName) {
        // -1 stands for the root, where lookups start before any field has matched.
        Node[] check = childId == -1 ? rootNode.children : allNodes[childId].children;

        if (!F.isEmpty(check)) {
            for (Node node : check) {
                // Equal size plus a match at offset 0 means the names are equal.
                if (node != null && node.fieldName.size() == fieldName.size() &&
                    fieldName.contains(node.fieldName, 0)) {
                    return node.id;
                }
            }
        }

        return -1;
    }

    /**
     * @param childId Child id.
     * @return {@code True} if child is terminal node.
     */
    public boolean terminal(int childId) {
        // A node has a children array only once addPath has continued below it.
        return allNodes[childId].children == null;
    }

    /**
     * @param childId Child id.
     * @return {@code True} if this node is key part.
     */
    public boolean keyPart(int childId) {
        // Holds because key fields received the lowest ids.
        return childId < keySize;
    }

    /**
     * @return Nodes size.
     */
    int nodesSize() {
        return size;
    }

    /** Path tree node. */
    private static class Node {
        /** ID. */
        private int id = -1;

        /** Field name. */
        private GridMongoByteBuffer fieldName;

        /** Child nodes. */
        private Node[] children;

        /** Child count. */
        private int childCnt;

        /**
         * @param fieldName Field name.
         */
        private Node(GridMongoByteBuffer fieldName) {
            this.fieldName = fieldName;
        }

        /**
         * @param path Path.
         * @param startOff Start offset to scan from.
         * @param childId Child id.
         * @return Node, corresponding to this path.
         */
        private Node addPath(GridMongoByteBuffer path, int startOff, int childId) {
            if (children == null) {
                children = new Node[4];
            }

            // Per the checks below, end equals path.size() at the last name; otherwise the next
            // name starts at end + 1.
            int end = GridMongoParseManager.findFieldNameEnd(path, startOff);

            int len = end - startOff;

            int idx = childCnt;
            Node child = null;

            // Search in children.
            while (--idx >= 0) {
                child = children[idx];

                if (child.fieldName.size() == len && path.contains(child.fieldName, startOff))
                    break;
            }

            // This means that we have to create new child.
            if (idx == -1) {
                if (children.length == childCnt) {
                    // Resize children.
                    children = Arrays.copyOf(children, childCnt + 6);
                }

                // sub shares the path's bytes; the new node's id stays -1 until a path ends here
                // or assignIds runs.
                children[childCnt++] = child = new Node(path.sub(startOff, len));
            }

            if (end == path.size()) {
                // Corresponding node found.

                if (child.id != -1)
                    throw new IllegalStateException("Failed to add path to key definition (duplicate path found): " +
                        path);

                child.id = childId;

                return child;
            }
            else
                return child.addPath(path, end + 1, childId);
        }
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoCompositeKeyDefinition.class, this);
    }
}
