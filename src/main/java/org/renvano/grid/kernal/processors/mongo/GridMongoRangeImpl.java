package org.renvano.grid.kernal.processors.mongo;

import org.renvano.grid.mongo.GridMongoRange;

/**
 * 
 * Implementation of GridMongoRange
 *
 */
public class GridMongoRangeImpl implements GridMongoRange {
    /** Database Name */
    private String dbName;
    
    /** Collection Name */
    private String colName;
    
    /** Range Id */
    private long id;
    
    /** Range size */
    private int size;
    
    /**
     * Create GridMongoRangeImpl
     * 
     * @param dbName - Database Name
     * @param colName - Collection Name
     * @param id - Range Id
     * @param size - Range size
     */
    public GridMongoRangeImpl(String dbName, String colName, long id,
        int size) {
        // Values are stored exactly as given, with no validation; null names and any id or size
        // are accepted.
        this.dbName = dbName;
        this.colName = colName;
        this.id = id;
        this.size = size;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String database() {
        // Each getter returns the constructor argument unchanged.
        return dbName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String collection() {
        return colName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long id() {
        return id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int size() {
        return size;
    }

}
