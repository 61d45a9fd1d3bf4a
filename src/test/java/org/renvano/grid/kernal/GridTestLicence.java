package org.renvano.grid.kernal;

import java.util.Date;
import java.util.UUID;
import org.renvano.grid.kernal.processors.license.ent.GridLicenseProcessor;
import org.renvano.grid.lang.GridClosure;
import org.renvano.grid.product.GridProductEdition;
import org.renvano.grid.product.GridProductLicense;
import org.renvano.grid.product.GridProductLicenseException;

/**
 * Test code only: lets tests start nodes behind the licence check. {@link #install()} makes the nodes started
 * afterwards in this JVM use a licence step that is already done (no licence file is loaded or granted: the nodes
 * carry the test licence {@link #LICENCE}, and updating one is refused); {@link #uninstall()} puts the licence
 * processor back.
 */
public class GridTestLicence implements GridLicenseProcessor {
    /** Licence that the nodes started behind this step carry. */
    public static final GridProductLicense LICENCE = new GridProductLicense() {
        private final UUID id = UUID.randomUUID();

        private final Date issueDate = new Date();

        @Override public String version() { return "test"; }
        @Override public String disabledSubsystems() { return null; }
        @Override public UUID id() { return id; }
        @Override public String versionRegexp() { return ".*"; }
        @Override public Date issueDate() { return issueDate; }
        @Override public int maintenanceTime() { return 0; }
        @Override public String issueOrganization() { return "test"; }
        @Override public String userOrganization() { return "test"; }
        @Override public String licenseNote() { return "Licence step of the tests"; }
        @Override public String userWww() { return ""; }
        @Override public String userEmail() { return ""; }
        @Override public String userName() { return "test"; }
        @Override public Date expireDate() { return null; }
        @Override public int maxNodes() { return 0; }
        @Override public int maxComputers() { return 0; }
        @Override public int maxCpus() { return 0; }
        @Override public long maxUpTime() { return 0; }
        @Override public long gracePeriod() { return 0; }
        @Override public String attributeName() { return null; }
        @Override public String attributeValue() { return null; }
        @Override public String getCacheDistributionModes() { return null; }
    };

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
        return LICENCE;
    }

    @Override public long gracePeriodLeft() {
        return -1;
    }
}
