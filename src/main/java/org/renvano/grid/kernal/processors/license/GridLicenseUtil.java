package org.renvano.grid.kernal.processors.license;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Date;

/**
 * License utilities.
 */
public class GridLicenseUtil {
    /**
     * Ensures singleton.
     */
    protected GridLicenseUtil() {
        // No-op.
    }

    /**
     * Verifies the signature of a version 2.0 license: the Base64 signature must be the issuer's signature (SHA-256
     * with the key's algorithm) of the license values, as {@link #dataV2(GridLicenseV2)} lists them.
     *
     * @param key Public key of the issuer's certificate.
     * @param lic License.
     * @return {@code True} if the license carries a valid signature of that key.
     * @throws GeneralSecurityException If the signature cannot be checked.
     */
    public static boolean verifySignatureV2(PublicKey key, GridLicenseV2 lic) throws GeneralSecurityException {
        String sig = lic.getSignature();

        if (sig == null || sig.trim().isEmpty())
            return false;

        byte[] sigBytes;

        try {
            sigBytes = Base64.getMimeDecoder().decode(sig.trim());
        }
        catch (IllegalArgumentException ignored) {
            return false;
        }

        Signature s = Signature.getInstance("SHA256with" + key.getAlgorithm());

        s.initVerify(key);
        s.update(dataV2(lic).getBytes(StandardCharsets.UTF_8));

        return s.verify(sigBytes);
    }

    /**
     * @param lic License.
     * @return Signed data: each value on its own line as {@code name=value}, in a fixed order.
     */
    public static String dataV2(GridLicenseV2 lic) {
        StringBuilder sb = new StringBuilder();

        line(sb, "version", lic.getVersion());
        line(sb, "id", lic.getId());
        line(sb, "type", lic.getType());
        line(sb, "issue-date", time(lic.getIssueDate()));
        line(sb, "maintenance-time", lic.getMaintenanceTime());
        line(sb, "issue-org", lic.getIssueOrganization());
        line(sb, "user-org", lic.getUserOrganization());
        line(sb, "user-www", lic.getUserWww());
        line(sb, "user-email", lic.getUserEmail());
        line(sb, "user-name", lic.getUserName());
        line(sb, "note", lic.getLicenseNote());
        line(sb, "expire-date", time(lic.getExpireDate()));
        line(sb, "max-nodes", lic.getMaxNodes());
        line(sb, "max-computers", lic.getMaxComputers());
        line(sb, "max-cpus", lic.getMaxCpus());
        line(sb, "max-uptime", lic.getMaxUpTime());
        line(sb, "grace-period", lic.getGracePeriod());
        line(sb, "version-regexp", lic.getVersionRegexp());
        line(sb, "disabled-subsystems", lic.getDisabledSubsystems());
        line(sb, "attr-name", lic.getAttributeName());
        line(sb, "attr-value", lic.getAttributeValue());
        line(sb, "cache-distribution-modes", lic.getCacheDistributionModes());

        return sb.toString();
    }

    /**
     * @param d Date.
     * @return Milliseconds or {@code null}.
     */
    private static Long time(Date d) {
        return d == null ? null : d.getTime();
    }

    /**
     * @param sb Builder.
     * @param name Name.
     * @param val Value ({@code null} gives an empty value).
     */
    private static void line(StringBuilder sb, String name, Object val) {
        sb.append(name).append('=').append(val == null ? "" : val).append('\n');
    }
}
