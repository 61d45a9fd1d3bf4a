/* Stand-in for the grid kernel's licence view (read by the licence processor's snapshot). */
package org.renvano.grid;

import java.util.Date;
import java.util.UUID;
import org.jetbrains.annotations.Nullable;

public interface GridLicense {
    public String version();

    public String disabledSubsystems();

    public UUID id();

    public String versionRegexp();

    public Date issueDate();

    public int maintenanceTime();

    public String issueOrganization();

    public String userOrganization();

    public String licenseNote();

    public String userWww();

    public String userEmail();

    public String userName();

    @Nullable public Date expireDate();

    public int maxNodes();

    public int maxComputers();

    public int maxCpus();

    public long maxUpTime();

    public long gracePeriod();

    @Nullable public String attributeName();

    @Nullable public String attributeValue();
}
