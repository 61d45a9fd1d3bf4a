package org.renvano.grid.kernal.processors.mongo.doc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.renvano.grid.kernal.processors.mongo.GridMongoRuntimeException;
import org.renvano.grid.kernal.processors.mongo.parser.GridMongoParseManager;
import org.renvano.grid.typedef.F;
import org.renvano.grid.typedef.internal.S;
import org.renvano.grid.util.tostring.GridToStringExclude;

/**
 * Prefix tree of field paths. Ids 0..keySize-1 are the paths' end nodes in input order;
 * intermediate nodes get higher ids in assignIds.
 */
public class GridMongoCompositeKeyDefinition {
    /** Field paths as string. */
    private String paths;

    /** Root node. */
    @GridToStringExclude
    private Node rootNode = new Node(null);

    /** Nodes array. */
    @GridToStringExclude
    private Node[] allNodes;

    /** Key size. */
    private int keySize;

    /** Nodes size. */
    private int size;

    /** Maximum depth. */
    private int maxDepth;

    /**
     * @param fieldPaths Field paths.
     */
    public GridMongoCompositeKeyDefinition(Collection<GridMongoByteBuffer> fieldPaths) {
        allNodes = new Node[fieldPaths.size()];

        Collection<String> pathsCol = new ArrayList<>(fieldPaths.size());

        int childId = 0;

        for (GridMongoByteBuffer fieldPath : fieldPaths) {
            // The path's end node takes the path's index as its id. A repeated path throws
            // GridMongoRuntimeException.
            Node keyNode = rootNode.addPath(fieldPath, 0, childId);

            // Decoded with the platform default charset; used only for toString.
            pathsCol.add(new String(fieldPath.toArray()));

            allNodes[childId++] = keyNode;
        }

        size = childId;

        keySize = childId;

        // assignIds counts the root as depth 1. For paths "a.b" and "c" it returns 3, so maxDepth
        // is 2.
        maxDepth = assignIds(rootNode, 0, 0) - 1;

        paths = pathsCol.toString();
    }

    /**
     * @param node Node.
     * @param curDepth Current depth.
     * @param maxDepth Max depth.
     * @return Maximum depth.
     */
    private int assignIds(Node node, int curDepth, int maxDepth) {
        curDepth++;

        if (!F.isEmpty(node.children)) {
            for (Node n : node.children) {
                // Children arrays have spare null slots beyond childCnt.
                if (n != null) {
                    if (n.id == -1) {
                        // allNodes starts sized to the key paths and grows by 6 when an
                        // intermediate node needs room.
                        if (allNodes.length == size)
                            allNodes = Arrays.copyOf(allNodes, allNodes.length + 6);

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
     * @return Maximum depth.
     */
    public int maxDepth() {
        return maxDepth;
    }

    /**
     * @return Key size.
     */
    public int keySize() {
        return keySize;
    }

    /**
     * @param childId Child ID.
     * @param fieldName Field name.
     * @return Child ID.
     */
    public int indexOf(int childId, GridMongoByteBuffer fieldName) {
        // -1 selects the root's children; any other id indexes allNodes.
        Node[] check = childId == -1 ? rootNode.children : allNodes[childId].children;

        if (!F.isEmpty(check)) {
            for (Node node : check) {
                // The size check plus contains at offset 0 make this an exact byte match.
                if (node != null && node.fieldName.size() == fieldName.size()
                    && fieldName.contains(node.fieldName, 0))
                    return node.id;
            }
        }

        return -1;
    }

    /**
     * @param childId Child ID.
     * @return {@code True} if terminal.
     */
    public boolean terminal(int childId) {
        // Only nodes that some longer path continues through get a children array.
        return allNodes[childId].children == null;
    }

    /**
     * @param childId Child ID.
     * @return {@code True} if key part.
     */
    public boolean keyPart(int childId) {
        // Ids below keySize are path end nodes, which are exactly the key parts.
        return childId < keySize;
    }

    /**
     * @return Size.
     */
    int nodesSize() {
        return size;
    }

    /**
     * Field path tree node.
     */
    private static class Node {
        /** ID. */
        private int id = -1;

        /** Field name. */
        private GridMongoByteBuffer fieldName;

        /** Children. */
        private Node[] children;

        /** Children count. */
        private int childCnt;

        /**
         * @param fieldName Field name.
         */
        private Node(GridMongoByteBuffer fieldName) {
            this.fieldName = fieldName;
        }

        /**
         * @param path Path.
         * @param startOff Start offset.
         * @param childId Child ID.
         * @return Node for the end of the path.
         */
        private Node addPath(GridMongoByteBuffer path, int startOff, int childId) {
            if (children == null)
                children = new Node[4];

            // end + 1 is later used as the next start, so names are split by a one-byte separator.
            int end = GridMongoParseManager.findFieldNameEnd(path, startOff);

            int len = end - startOff;

            int idx = childCnt;

            Node child = null;

            // Searches existing children newest first; idx ends at -1 when none match.
            while (--idx >= 0) {
               child = children[idx];

                if (child.fieldName.size() == len && path.contains(child.fieldName, startOff))
                    break;
            }

            // A new node keeps id -1 unless it ends this path; otherwise assignIds numbers it.
            if (idx == -1) {
                if (children.length == childCnt) {
                    children = Arrays.copyOf(children, childCnt + 6);
                }

                children[childCnt++] = child = new Node(path.sub(startOff, len));
            }

            if (end == path.size()) {
                // The node already ends an earlier path, such as "a.b" given twice. Order like
                // "a.b" then "a" is accepted, because intermediate ids are still -1 at this point.
                if (child.id != -1)
                    throw new GridMongoRuntimeException("Failed to add path to key definition " +
                        "(duplicate path found): " + path);

                child.id = childId;

                return child;
            }

            return child.addPath(path, end + 1, childId);
        }
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoCompositeKeyDefinition.class, this);
    }
}
