package org.renvano.grid.kernal;

import org.renvano.grid.kernal.processors.license.ent.GridLicenseProcessor;
import org.renvano.grid.lang.GridClosure;
import org.renvano.grid.product.GridProductEdition;
import org.renvano.grid.product.GridProductLicense;
import org.renvano.grid.product.GridProductLicenseException;

/**
 * Test code only: lets tests start nodes behind the licence check. {@link #install()} makes the nodes started
 * afterwards in this JVM use a licence step that is already done (no licence is loaded or granted: the node's
 * product has no licence, and updating one is refused); {@link #uninstall()} puts the licence processor back.
 */
public class GridTestLicence implements GridLicenseProcessor {
    /** The kernel's own factory. */
    private static final GridClosure<GridKernalContext, GridLicenseProcessor> orig = GridKernal.licProcFactory;

    /** Nodes started after this call pass the licence step. */
    public static void install() {
        GridKernal.licProcFactory = new GridClosure<GridKernalContext, GridLicenseProcessor>() {
            @Override public GridLicenseProcessor apply(GridKernalContext ctx) {
                return new GridTestLicence();
            }
        };
    }

    /** Nodes started after this call run the licence processor again. */
    public static void uninstall() {
        GridKernal.licProcFactory = orig;
    }

    @Override public void updateLicense(String licTxt) throws GridProductLicenseException {
        throw new GridProductLicenseException("Test licence step: no licence file to update.", null);
    }

    @Override public void ackLicense() {
        // No-op.
    }

    @Override public void checkLicense() {
        // No-op.
    }

    @Override public boolean enabled(GridProductEdition ed) {
        return true;
    }

    @Override public GridProductLicense license() {
        return null;
    }

    @Override public long gracePeriodLeft() {
        return -1;
    }
}
