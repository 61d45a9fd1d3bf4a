package org.renvano.grid.kernal.processors.mongo.parser;

import org.renvano.grid.GridException;

/**
 * Parsing context.
 */
public class GridMongoParsingContext {
    private int id;

    private boolean has$Operator;

    /**
     * @param failOnSecond {@code true} to fail if the operator was already found.
     * @throws GridException If failed.
     */
    public void found$Operator(boolean failOnSecond) throws GridException {
        // A first occurrence never fails. With failOnSecond false, repeats are only recorded.
        if (has$Operator && failOnSecond)
            throw new GridMongoParserException("Can have only one '.$' operator.");

        has$Operator = true;
    }

    /**
     * @return Next ID.
     */
    public int nextId() {
        // Returns the value before incrementing, so the first call gives 0.
        return id++;
    }
}
