/* Stand-in for the grid kernel's product facade: version, edition and the node's licence. */
package org.renvano.grid.product;

import org.jetbrains.annotations.Nullable;

public interface GridProduct {
    public GridProductVersion version();

    /** @return Licence of this node, {@code null} if none is loaded. */
    @Nullable public GridProductLicense license();

    /** Replaces the node's licence file with the given text after the licence processor has checked it. */
    public void updateLicense(String lic) throws GridProductLicenseException;

    /** @return Time left in the licence grace period, -1 if none runs. */
    public long gracePeriodLeft();

    /** @return Latest version available for download, {@code null} if unknown (the stand-in checks no server). */
    @Nullable public String latestVersion();
}
