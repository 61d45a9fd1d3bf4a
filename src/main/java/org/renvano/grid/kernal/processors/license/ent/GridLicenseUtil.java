package org.renvano.grid.kernal.processors.license.ent;

/**
 * License utilities (those of the parent package).
 */
public class GridLicenseUtil extends org.renvano.grid.kernal.processors.license.GridLicenseUtil {
    /**
     * Ensures singleton.
     */
    private GridLicenseUtil() {
        // No-op.
    }
}
