/* Stand-in for the grid kernel's product licence view (the newer name of GridLicense). */
package org.renvano.grid.product;

import org.renvano.grid.GridLicense;

public interface GridProductLicense extends GridLicense {
    /** @return Allowed cache distribution modes or {@code null}. */
    public String getCacheDistributionModes();
}
