package org.renvano.grid.kernal.processors.license;

import java.util.Date;
import java.util.UUID;
import org.jetbrains.annotations.Nullable;

/**
 * License of version 2.0, as read from the license file. Values are what the issuer wrote; the signature covers
 * all of them (see {@link GridLicenseUtil#verifySignatureV2}).
 */
public interface GridLicenseV2 {
    /** @return License format version ("2.0"). */
    public String getVersion();

    /** @return License ID. */
    public UUID getId();

    /** @return License type. */
    public String getType();

    /** @return Issue date. */
    public Date getIssueDate();

    /** @return Maintenance time in months after the issue date, 0 for none. */
    public int getMaintenanceTime();

    /** @return Issuing organization. */
    public String getIssueOrganization();

    /** @return User organization. */
    public String getUserOrganization();

    /** @return User web site. */
    public String getUserWww();

    /** @return User e-mail. */
    public String getUserEmail();

    /** @return User name. */
    public String getUserName();

    /** @return License note. */
    @Nullable public String getLicenseNote();

    /** @return Expire date or {@code null} if the license never expires. */
    @Nullable public Date getExpireDate();

    /** @return Maximum number of nodes, 0 for no limit. */
    public int getMaxNodes();

    /** @return Maximum number of hosts, 0 for no limit. */
    public int getMaxComputers();

    /** @return Maximum number of CPUs, 0 for no limit. */
    public int getMaxCpus();

    /** @return Maximum uptime in minutes, 0 for no limit. */
    public long getMaxUpTime();

    /** @return Grace (burst) period in minutes, 0 for none. */
    public long getGracePeriod();

    /** @return Regular expression the product version must match, or {@code null}. */
    @Nullable public String getVersionRegexp();

    /** @return Comma separated disabled subsystems, or {@code null}. */
    @Nullable public String getDisabledSubsystems();

    /** @return Node attribute name the license is tied to, or {@code null}. */
    @Nullable public String getAttributeName();

    /** @return Node attribute value the license is tied to, or {@code null}. */
    @Nullable public String getAttributeValue();

    /** @return Allowed cache distribution modes, or {@code null} for all. */
    @Nullable public String getCacheDistributionModes();

    /** @return Base64 signature of the license values, or {@code null} if unsigned. */
    @Nullable public String getSignature();
}
