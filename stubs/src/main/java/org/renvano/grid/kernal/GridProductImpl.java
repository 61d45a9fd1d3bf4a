/* Stand-in for the grid kernel's product facade: version constants, and the licence through the licence processor. */
package org.renvano.grid.kernal;

import java.util.Date;
import org.renvano.grid.product.GridProduct;
import org.renvano.grid.product.GridProductLicense;
import org.renvano.grid.product.GridProductLicenseException;
import org.renvano.grid.product.GridProductVersion;
import org.jetbrains.annotations.Nullable;

public class GridProductImpl implements GridProduct {
    public static final String EDITION = "ent";

    public static final String VER = "6.2.0";

    /** Build time stamp. */
    public static final long BUILD = 1418601600000L;

    public static final Date RELEASE_DATE = new Date(BUILD);

    private final GridKernalContext ctx;

    GridProductImpl(GridKernalContext ctx) {
        this.ctx = ctx;
    }

    @Override public GridProductVersion version() {
        return new GridProductVersion(VER, BUILD, RELEASE_DATE);
    }

    @Nullable @Override public GridProductLicense license() {
        return ctx.license() == null ? null : ctx.license().license();
    }

    @Override public void updateLicense(String lic) throws GridProductLicenseException {
        ctx.license().updateLicense(lic);
    }

    @Override public long gracePeriodLeft() {
        return ctx.license().gracePeriodLeft();
    }

    /** The stand-in asks no update server: the latest version is not known. */
    @Override public String latestVersion() {
        return null;
    }
}
