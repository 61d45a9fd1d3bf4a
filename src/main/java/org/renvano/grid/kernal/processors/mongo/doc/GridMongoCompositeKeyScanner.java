package org.renvano.grid.kernal.processors.mongo.doc;

/**
 * Scans a document for composite key fields.
 */
public class GridMongoCompositeKeyScanner {
    /** Document scanner. */
    private GridMongoDocumentScanner sc;

    /** Composite key definition. */
    private GridMongoCompositeKeyDefinition keyDef;

    /** IDs stack. */
    private int[] idStack;

    /** Positions stack. */
    private int[] posStack;

    /** Current depth. */
    private int curDepth;

    /** Target. */
    private Consumer target;

    /**
     * @param sc Document scanner.
     * @param keyDef Key definition.
     * @param target Target.
     */
    public GridMongoCompositeKeyScanner(GridMongoDocumentScanner sc, GridMongoCompositeKeyDefinition keyDef,
        Consumer target) {
        this.sc = sc;
        this.keyDef = keyDef;
        this.target = target;

        // Each descent into a non-terminal key node pushes one entry, so maxDepth entries bound
        // the nesting.
        idStack = new int[keyDef.maxDepth()];
        posStack = new int[keyDef.maxDepth()];
    }

    /**
     * @return Document.
     */
    public GridMongoByteBuffer document() {
        return sc.document();
    }

    /**
     * @param targetChildId Target child ID.
     * @return Number of key parts found.
     */
    public int scanToField(int targetChildId) {
        // cnt counts only key parts found during this call. The stacks and curDepth persist, so
        // the next call resumes where this one stopped.
        int cnt = 0;

        while (true) {
            if (sc.next()) {
                GridMongoByteBuffer fName = sc.fieldNameBytes();

                // Scope is the id of the enclosing key node, or -1 at the root level.
                int scope = curDepth == 0 ? -1 : idStack[curDepth - 1];

                int childId = keyDef.indexOf(scope, fName);

                if (childId != -1) {
                    if (keyDef.keyPart(childId)) {
                        target.setValue(childId, sc);

                        cnt++;
                    }

                    if (!keyDef.terminal(childId)) {
                        int pos = sc.position();

                        // Pushes only when down() succeeds, keeping the stack depth equal to the
                        // scanner's nesting.
                        if (sc.down()) {
                            posStack[curDepth] = pos;
                            idStack[curDepth] = childId;

                            curDepth++;
                        }
                    }

                    // Returns right after reaching the target, already inside its nested document
                    // when one exists.
                    if (targetChildId == childId)
                        return cnt;
                }
            }
            else {
                // End of the root document means the whole document has been scanned.
                if (curDepth == 0)
                    return cnt;

                curDepth--;

                // Returns the scanner to the parent level, just after the field it descended from.
                sc.position(posStack[curDepth], false);
            }
        }
    }

    /**
     * Receives found key values.
     */
    public static interface Consumer {
        /**
         * @param childId Child ID.
         * @param sc Document scanner.
         */
        public void setValue(int childId, GridMongoDocumentScanner sc);
    }
}
