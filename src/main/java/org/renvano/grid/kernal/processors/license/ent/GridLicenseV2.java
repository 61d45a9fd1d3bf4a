package org.renvano.grid.kernal.processors.license.ent;

/**
 * License of version 2.0 (the same format the license processor of the parent package reads).
 */
public interface GridLicenseV2 extends org.renvano.grid.kernal.processors.license.GridLicenseV2 {
}
