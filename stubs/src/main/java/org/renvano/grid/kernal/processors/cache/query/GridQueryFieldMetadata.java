/* Stand-in for the grid kernel's result column of a fields query. */
package org.renvano.grid.kernal.processors.cache.query;

import java.io.Serializable;

public class GridQueryFieldMetadata implements Serializable {
    private final String typeName;

    private final String fieldName;

    private final String fieldTypeName;

    public GridQueryFieldMetadata(String typeName, String fieldName, String fieldTypeName) {
        this.typeName = typeName;
        this.fieldName = fieldName;
        this.fieldTypeName = fieldTypeName;
    }

    /** @return Type (table) of the column. */
    public String typeName() {
        return typeName;
    }

    public String fieldName() {
        return fieldName;
    }

    /** @return Java class name of the column's values. */
    public String fieldTypeName() {
        return fieldTypeName;
    }
}
