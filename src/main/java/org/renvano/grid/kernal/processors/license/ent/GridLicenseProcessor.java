package org.renvano.grid.kernal.processors.license.ent;

import org.renvano.grid.product.GridProductEdition;
import org.renvano.grid.product.GridProductLicense;
import org.renvano.grid.product.GridProductLicenseException;

/**
 * License processor as the kernel and the product facade call it. (The older, single-class processor of the same
 * simple name is {@code org.renvano.grid.kernal.processors.license.GridLicenseProcessor}.)
 */
public interface GridLicenseProcessor {
    /**
     * Checks the license text and, if it is valid, replaces the license file with it (keeping a backup).
     *
     * @param licTxt License text.
     * @throws GridProductLicenseException If the text is not a valid license or cannot be stored.
     */
    public void updateLicense(String licTxt) throws GridProductLicenseException;

    /**
     * Logs the license.
     */
    public void ackLicense();

    /**
     * Checks the license.
     *
     * @throws GridProductLicenseException If the license is violated and no grace period is left.
     */
    public void checkLicense() throws GridProductLicenseException;

    /**
     * @param ed Edition.
     * @return {@code True} if the license enables the edition.
     */
    public boolean enabled(GridProductEdition ed);

    /**
     * @return Current license.
     */
    public GridProductLicense license();

    /**
     * @return Grace period left in minutes, -1 if the license is not violated.
     */
    public long gracePeriodLeft();
}
