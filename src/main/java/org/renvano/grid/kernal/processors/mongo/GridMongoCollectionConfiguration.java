/*
 * Maps a document to a cache key and a key to an affinity hash, giving null and 0 for every input.
 */
package org.renvano.grid.kernal.processors.mongo;

import org.renvano.grid.kernal.processors.mongo.cache.GridMongoCacheKey;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;

public class GridMongoCollectionConfiguration {
	
	public GridMongoCacheKey key(GridMongoDocument doc) {
		return null;
	}
	
	public int affinityHash(GridMongoCacheKey key) {
		return 0;
	}

}
