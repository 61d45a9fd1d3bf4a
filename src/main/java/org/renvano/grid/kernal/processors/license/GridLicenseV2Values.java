/*
 * Holds the values of a version 2.0 license that JAXB fills from the elements of a license XML
 * document. Field access binds each private field straight to its named element, so the getters
 * play no part in reading. @XmlTransient keeps this class out of the XML mapping, and a subclass
 * carrying @XmlRootElement supplies the root. Every getter returns its field as read, except
 * getId, which turns the id text into a UUID.
 */
package org.renvano.grid.kernal.processors.license;

import java.util.Date;
import java.util.UUID;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import org.renvano.grid.typedef.internal.S;

/**
 * Values of a version 2.0 license, as the elements of the {@code <license>} XML of a license file name them. The
 * JAXB root classes of the license processors extend it.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class GridLicenseV2Values implements GridLicenseV2 {
    @XmlElement(name = "version") private String ver;
    @XmlElement(name = "id") private String id;
    @XmlElement(name = "type") private String type;
    @XmlElement(name = "issue-date") private Date issueDate;
    /**
     * Primitive fields keep 0 when their element is absent, so a missing value and an explicit 0
     * cannot be told apart. This holds here and for the max-* and grace-period fields below.
     */
    @XmlElement(name = "maintenance-time") private int maintenanceTime;
    @XmlElement(name = "issue-org") private String issueOrg;
    @XmlElement(name = "user-org") private String userOrg;
    @XmlElement(name = "user-www") private String userWww;
    @XmlElement(name = "user-email") private String userEmail;
    @XmlElement(name = "user-name") private String userName;
    @XmlElement(name = "note") private String note;
    @XmlElement(name = "expire-date") private Date expireDate;
    @XmlElement(name = "max-nodes") private int maxNodes;
    @XmlElement(name = "max-computers") private int maxComputers;
    @XmlElement(name = "max-cpus") private int maxCpus;
    @XmlElement(name = "max-uptime") private long maxUpTime;
    @XmlElement(name = "grace-period") private long gracePeriod;
    @XmlElement(name = "version-regexp") private String verRegexp;
    @XmlElement(name = "disabled-subsystems") private String disabledSubsys;
    @XmlElement(name = "attr-name") private String attrName;
    @XmlElement(name = "attr-value") private String attrVal;
    @XmlElement(name = "cache-distribution-modes") private String cacheDistModes;
    @XmlElement(name = "signature") private String sig;

    @Override public String getVersion() { return ver; }
    /**
     * Parses on each call. A null id yields null, and surrounding whitespace such as indentation
     * inside the id element is trimmed first. Text that is not a UUID makes UUID.fromString throw
     * IllegalArgumentException.
     */
    @Override public UUID getId() { return id == null ? null : UUID.fromString(id.trim()); }
    @Override public String getType() { return type; }
    @Override public Date getIssueDate() { return issueDate; }
    @Override public int getMaintenanceTime() { return maintenanceTime; }
    @Override public String getIssueOrganization() { return issueOrg; }
    @Override public String getUserOrganization() { return userOrg; }
    @Override public String getUserWww() { return userWww; }
    @Override public String getUserEmail() { return userEmail; }
    @Override public String getUserName() { return userName; }
    @Override public String getLicenseNote() { return note; }
    @Override public Date getExpireDate() { return expireDate; }
    @Override public int getMaxNodes() { return maxNodes; }
    @Override public int getMaxComputers() { return maxComputers; }
    @Override public int getMaxCpus() { return maxCpus; }
    @Override public long getMaxUpTime() { return maxUpTime; }
    @Override public long getGracePeriod() { return gracePeriod; }
    @Override public String getVersionRegexp() { return verRegexp; }
    @Override public String getDisabledSubsystems() { return disabledSubsys; }
    @Override public String getAttributeName() { return attrName; }
    @Override public String getAttributeValue() { return attrVal; }
    @Override public String getCacheDistributionModes() { return cacheDistModes; }
    @Override public String getSignature() { return sig; }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridLicenseV2Values.class, this);
    }
}
