/* Stand-in for the grid kernel's product licence exception (the newer name of GridLicenseException). */
package org.renvano.grid.product;

import org.renvano.grid.GridLicenseException;
import org.jetbrains.annotations.Nullable;

public class GridProductLicenseException extends GridLicenseException {
    public GridProductLicenseException(String msg, @Nullable String shortMsg) {
        super(msg, shortMsg);
    }

    public GridProductLicenseException(String msg, @Nullable String shortMsg, @Nullable Throwable cause) {
        super(msg, shortMsg, cause);
    }
}
