/*
 * Loads a signed license XML file, checks it against the running grid, and enforces its limits
 * with an optional grace period. At start, a JAXB context shared across instances is built once.
 * The license file is then resolved from configuration or a default name, unmarshalled, checked
 * for a valid signature against a bundled X509 certificate and for an exact version string, and
 * kept in the volatile lic field. checkLicense, first called from onKernalStart after startTime is
 * set, reloads the file when its modification time advances, tests the limits, and tracks
 * violation state in violating, graceEnd and graceLeft, recording events, logging and scheduling
 * emails. updateLicense verifies new license text the same way, backs up the current file, then
 * overwrites it; file reloads and rewrites synchronize on this processor.
 */
package org.renvano.grid.kernal.processors.license.ent;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.renvano.grid.GridException;
import org.renvano.grid.GridNode;
import org.renvano.grid.GridProjection;
import org.renvano.grid.cache.GridCacheConfiguration;
import org.renvano.grid.events.GridEvent;
import org.renvano.grid.events.GridLicenseEvent;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.kernal.processors.GridProcessorAdapter;
import org.renvano.grid.kernal.processors.license.GridLicenseUseRegistry;
import org.renvano.grid.product.GridProductEdition;
import org.renvano.grid.product.GridProductLicense;
import org.renvano.grid.product.GridProductLicenseException;
import org.renvano.grid.util.typedef.F;
import org.renvano.grid.util.typedef.internal.CU;
import org.renvano.grid.util.typedef.internal.S;
import org.renvano.grid.util.typedef.internal.SB;
import org.renvano.grid.util.typedef.internal.U;

/**
 * License processor for <b>enterprise-only</b> features.
 */
public class GridEntLicenseProcessor extends GridProcessorAdapter implements GridLicenseProcessor {

    /** UTF-8 charset. */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /** Name of the X509 certificate. */
    private static final String CERT_FILE_NAME = "gglicense.cer";

    /** License version. */
    private static final String LIC_VER = "2.0";

    /** Platform new line. */
    private static final String NL = System.getProperty("line.separator");

    /** Date format. */
    private static DateFormat fmt = new SimpleDateFormat("MM/dd/yy");

    /** JAXB context, shared by all processor instances. */
    private static final AtomicReference<JAXBContext> jaxbCtx = new AtomicReference<>();

    /** Current license. */
    private volatile GridLicenseV2 lic;

    /** Time (in milliseconds) when file with the RenvaNo license was last modified. */
    private long licLastMod = Long.MIN_VALUE;

    /** Start time of the grid. */
    private long startTime;

    /** Time when grace/burst period ends, 0 if no grace period is running. */
    private long graceEnd;

    /** Flag indicating whether license is currently violated. */
    private boolean violating;

    /** Grace period left in minutes. -1 if not violating. */
    private volatile long graceLeft = -1;


    /**
     * @param ctx Kernal context.
     */
    public GridEntLicenseProcessor(GridKernalContext ctx) {
        // Only stores the kernal context; no license is read until start runs.
        super(ctx);
    }

    /** {@inheritDoc} */
    @Override public void start() throws GridException {
        // The adapter's own start runs before the JAXB context and license are prepared.
        super.start();

        try {
            // The context is static, so only the first processor started in this JVM builds it;
            // later instances reuse it.
            if (jaxbCtx.get() == null) {
                JAXBContext ctx = JAXBContext.newInstance(GridLicenseV2Adapter.class);

                // compareAndSet keeps whichever context was published first when two processors
                // race here; a losing instance drops its own and later reads the winner through
                // jaxbCtx.get.
                jaxbCtx.compareAndSet(null, ctx);
            }
        }
        catch (JAXBException e) {
            // Start is aborted because every later unmarshal asserts that the shared context
            // exists.
            throw new GridException("Failed to create JAXB context for " + GridLicenseV2Adapter.class.getSimpleName(),
                e);
        }

        // Check license immediately on startup.
        reloadLicense();
    }

    /**
     * @throws GridProductLicenseException Thrown if license cannot be loaded or parsed.
     */
    private void reloadLicense() throws GridProductLicenseException {
        // ctx here is the kernal context from the superclass, needed by getFileWithLicense for
        // configuration.
        assert ctx != null;

        // Watch only the file change.
        synchronized (this) {
            // Resolved on every call. A missing or non-regular file throws, and when called from
            // checkLicense that is handled as a license violation.
            File file = getFileWithLicense();

            // licLastMod starts at Long.MIN_VALUE, so the first file read always passes the change
            // test below.
            long lastMod = file.lastModified();

            // Check if license has changed.
            if (lastMod > licLastMod || lic == null) {
                // Holds the parsed license so the field is replaced only after signature and
                // version checks pass; a failing check leaves the previous license in use.
                GridLicenseV2 tmp;

                try {
                    JAXBContext ctx = jaxbCtx.get();

                    assert ctx != null : "Missing JAXB context in reloadLicence.";

                    // A new unmarshaller is created per call because JAXB unmarshallers are not
                    // thread-safe, while the shared context is.
                    tmp = (GridLicenseV2)ctx.createUnmarshaller().unmarshal(file);

                    // Recorded before verification, so if a changed file fails verification while
                    // an earlier license is held, later calls see no newer timestamp and keep the
                    // earlier license without re-parsing.
                    licLastMod = lastMod;
                }
                catch (JAXBException e) {
                    // Parse failures become license exceptions, which checkLicense handles like
                    // any other violation.
                    throw new GridProductLicenseException("Failed to load or parse license: " + e.getMessage(), null, e);
                }

                assert tmp != null;

                // The field is still the old value here, which is how first load is told apart
                // from reload in the log.
                if (log.isDebugEnabled())
                    log.debug("License is " + (lic == null ? "loaded: " : "reloaded: ") + tmp);

                // Throws on a bad signature or wrong version before the field is assigned.
                verifyLicenseIntegrity(tmp);

                // The volatile write publishes the license to readers such as license() and
                // enabled() that take no lock.
                lic = tmp;
            }
        }
    }

    /**
     * @return License file.
     * @throws GridProductLicenseException If license file not found.
     */
    @SuppressWarnings("ConstantConditions")
    private File getFileWithLicense() throws GridProductLicenseException {
        // An explicitly configured URL takes precedence over the default file lookup.
        String licUrl = ctx.config().getLicenseUrl();

        if (licUrl == null) {
            // Fallback: the default license file name is resolved to a URL; null means it could
            // not be found.
            URL url = U.resolveRenvaNoUrl("renvano-license.xml");

            if (url != null)
                try {
                    // toASCIIString percent-encodes non-ASCII characters so the string parses back
                    // with new URL below; a syntax error leaves licUrl null, which is reported
                    // just after.
                    licUrl = url.toURI().toASCIIString();
                }
                catch (URISyntaxException ignore) {
                    // No-op.
                }

            if (licUrl == null)
                throw new GridProductLicenseException("License URL is not provided and cannot be determined.", null);
        }

        URL url;

        try {
            // Any well-formed URL passes here; the File(URI) conversion below accepts only
            // file-scheme URIs.
            url = new URL(licUrl);
        }
        catch (MalformedURLException e) {
            throw new GridProductLicenseException("Malformed license URL [url=" + licUrl + ", err=" +
                e.getMessage() + ']', null, e);
        }

        assert url != null;

        File file;

        try {
            file = new File(url.toURI());
        }
        catch (URISyntaxException e) {
            // Raised when the URL cannot be turned into a URI for the file conversion.
            throw new GridProductLicenseException("Failed to load license.", null, e);
        }

        // Separate existence and regular-file checks give distinct messages, so a directory path
        // is told apart from a missing one.
        if (!file.exists())
            throw new GridProductLicenseException("License file not found: " + file.getAbsolutePath(), null);

        if (!file.isFile())
            throw new GridProductLicenseException("License file is invalid: " + file.getAbsolutePath(), null);

        return file;
    }

    /** {@inheritDoc} */
    @SuppressWarnings("ConstantConditions")
    @Override public void updateLicense(String licTxt) throws GridProductLicenseException {
        // This local shadows the field; this.lic below still refers to the license currently in
        // force.
        GridLicenseV2 lic;

        try {
            JAXBContext ctx = jaxbCtx.get();

            assert ctx != null : "Missing JAXB context in updateLicence.";

            // The whole text is parsed in memory from its UTF-8 bytes; nothing touches the disk
            // until all checks pass.
            lic = (GridLicenseV2)ctx.createUnmarshaller().unmarshal(new ByteArrayInputStream(licTxt.getBytes(UTF_8)));
        }
        catch (JAXBException e) {
            // The message carries the full submitted text to help find the parse error.
            throw new GridProductLicenseException("Failed to load or parse license: " + licTxt, null, e);
        }

        // Applies the same signature and version checks used for the file.
        verifyLicenseIntegrity(lic);

        // Don't allow new license if it doesn't fix the current error.
        verifyLicenseViolation(lic);

        // Resolved outside the lock; the same file is first backed up and then overwritten.
        File licFile = getFileWithLicense();

        synchronized (this) {
            // The backup name embeds U.id8 of the current license ID, so each replaced license
            // gets its own backup file; this.lic must be non-null, which a successful start
            // ensures.
            File licBakFile = new File(licFile.getParentFile(), "renvano-license.bak." + U.id8(this.lic.getId()) + ".xml");

            // If a backup for the current license ID already exists, the method returns without
            // writing the new text or changing the field.
            if (licBakFile.exists())
                return;

            try {
                // The backup is taken before overwriting, so a failure here leaves the old license
                // file untouched.
                U.copy(licFile, licBakFile, true);
            }
            catch (IOException e) {
                throw new GridProductLicenseException("Failed to backup old license to " + licBakFile + " " +
                    e.getMessage(), "Backup problem.", e);
            }

            try {
                // append=false makes the writer replace the whole file contents with licTxt.
                BufferedWriter writer = new BufferedWriter(new FileWriter(licFile, false));

                writer.write(licTxt);
                writer.flush();

                writer.close();

                // Update saved license.
                this.lic = lic;
                // Stores the new file's modification time so the next reloadLicense sees no newer
                // timestamp and does not parse the file just written; if writing fails, the field
                // keeps the old license.
                licLastMod = new File(licFile.getAbsolutePath()).lastModified();
            }
            catch (IOException e) {
                throw new GridProductLicenseException("Failed to write the new license: "+ e.getMessage(),
                    "Write to disk problem.", e);
            }
        }
    }

    /**
     * Check X509 certificate integrity, license validity and integrity.
     *
     * @param licV2 Parsed license to check.
     * @throws GridProductLicenseException Thrown any time when there is a problem with the license or with its integrity.
     */
    @SuppressWarnings("ConstantConditions")
    private void verifyLicenseIntegrity(GridLicenseV2 licV2) throws GridProductLicenseException {
        assert licV2 != null;

        // No leading slash, so the certificate is looked up relative to this class's package on
        // the classpath.
        InputStream in = getClass().getResourceAsStream(CERT_FILE_NAME);

        if (in == null)
            throw new GridProductLicenseException("License X509 certificate not found: " + CERT_FILE_NAME,
                "Certificate not found.");

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            // The whole stream is buffered because X509Certificate.getInstance takes a byte array.
            U.copy(in, out);
        }
        catch (IOException e) {
            throw new GridProductLicenseException("Failed to read license X509 certificate.",
                "Problem reading certificate.", e);
        }
        finally {
            // The resource stream is closed whether or not copying succeeded.
            U.close(in, log);
        }

        byte[] cert = out.toByteArray();

        U.close(out, log);

        PublicKey key;

        try {
            // Only the public key is taken from the certificate; its validity dates are not
            // checked here.
            key = X509Certificate.getInstance(cert).getPublicKey();
        }
        catch (CertificateException e) {
            throw new GridProductLicenseException("Invalid license X509 certificate.", "Invalid X509 certificate.", e);
        }

        try {
            // A false result and a thrown security error both give the same tamper message.
            if (!GridLicenseUtil.verifySignatureV2(key, licV2))
                throw new GridProductLicenseException("License is invalid or has been tempered with.", null);
        }
        catch (GeneralSecurityException e) {
            throw new GridProductLicenseException("License is invalid or has been tempered with.", null, e);
        }

        // Checked after the signature, so only signed content is compared; the version must equal
        // LIC_VER exactly.
        if (!LIC_VER.equals(licV2.getVersion()))
            throw new GridProductLicenseException("Wrong license version (" + licV2.getVersion() + ").", "Wrong version.");

        if (log.isDebugEnabled())
            log.debug("License is verified.");
    }

    /** {@inheritDoc} */
    @Override public void onKernalStart() throws GridException {
        // Base time for the uptime limit, set before the first check so uptime counts from kernal
        // start.
        startTime = U.currentTimeMillis();

        if (log.isDebugEnabled())
            log.debug("License processor started.");

        // A violation with no running grace period propagates out and fails kernal start.
        checkLicense();
    }

    /** {@inheritDoc} */
    @Override public void onKernalStop(boolean cancel) {
        if (log != null && log.isDebugEnabled())
            log.debug("License processor stopped.");
    }

    /** {@inheritDoc} */
    @Override public void ackLicense() {
        // The summary is only built when info logging is on.
        if (log.isInfoEnabled()) {
            GridLicenseV2 lic = this.lic;

            assert lic != null;

            String note = lic.getLicenseNote();

            // An empty or missing note is replaced by one built from the organization and the
            // issue date in the default locale's date format.
            if (note == null || note.isEmpty()) // Make up the note.
                note = "Licensed to '" + lic.getUserOrganization() + "' on " +
                    DateFormat.getDateInstance().format(lic.getIssueDate());

            String txt1 = "License [ID=" + lic.getId().toString().toUpperCase() + ", type=" + lic.getType() + ']';

            SB sb = new SB();

            // A missing expire date is printed as never; the numeric limits below are printed only
            // when positive and the strings only when non-null, matching how
            // verifyLicenseViolation treats them as unset.
            if (lic.getExpireDate() != null)
                sb.a("expire-date: ").a(fmt.format(lic.getExpireDate())).a(", ");
            else
                sb.a("expire-date: never, ");

            if (lic.getGracePeriod() > 0)
                sb.a("grace-burst-period: ").a(lic.getGracePeriod()).a("min., ");

            if (lic.getMaxComputers() > 0)
                sb.a("max-hosts: ").a(lic.getMaxComputers()).a(", ");

            if (lic.getMaxCpus() > 0)
                sb.a("max-cpus: ").a(lic.getMaxCpus()).a(", ");

            if (lic.getMaxNodes() > 0)
                sb.a("max-nodes: ").a(lic.getMaxNodes()).a(", ");

            if (lic.getMaxUpTime() > 0)
                sb.a("max-uptime: ").a(lic.getMaxUpTime()).a("min., ");

            if (lic.getVersionRegexp() != null)
                sb.a("ver-regexp: ").a(lic.getVersionRegexp()).a(", ");

            if (lic.getDisabledSubsystems() != null)
                sb.a("disabled: <").a(lic.getDisabledSubsystems()).a(">, ");

            if (lic.getCacheDistributionModes() != null)
                sb.a("cache-distribution-modes: <").a(lic.getCacheDistributionModes()).a(">, ");

            String attrName = lic.getAttributeName();
            String attrVal = lic.getAttributeValue();

            if (attrName != null && attrVal != null)
                sb.a("attr: " + attrName + "=" + attrVal + ", ");

            String txt2 = "License limits [" + (sb.length() > 2 ? sb.d(sb.length() - 2, sb.length()).toString() : "<none>") + ']';

            log.info(note);
            log.info(txt1);
            log.info(txt2);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @throws GridProductLicenseException If license was violated and grace/burst
     *      period, if any, is over.
     */
    @Override public void checkLicense() throws GridProductLicenseException {
        // One timestamp is used for all grace arithmetic in this call.
        long now = U.currentTimeMillis();

        try {
            // Reload failures, such as a missing file, a parse error or a bad signature, reach the
            // catch below just like limit violations.
            reloadLicense();

            GridLicenseV2 lic = this.lic;

            assert lic != null;

            // Reaching the next line means no violation, so any running grace period is dropped.
            verifyLicenseViolation(lic);

            // Stop grace period.
            graceEnd = 0;
            graceLeft = -1;

            // License violation is cleared with new license.
            if (violating) {
                // The cleared path runs only on the first clean check after a violation: event
                // type 109, a log line, the license summary and an email.
                violating = false;

                String msg = "License violation cleared with new license.";

                // Record license cleared event.
                if (ctx.event().isRecordable(109))
                    ctx.event().record(mkEvent(109, msg, lic.getId()));

                U.log(log, msg);

                // The license terms are logged again so the log shows the new limits.
                ackLicense();

                sendViolationClearedEmail(lic);
            }
        }
        catch (GridProductLicenseException e) {
            // Inside this block, lic is the field, because the local variable belongs to the try
            // block.
            violating = true;

            boolean firstViolation = false;

            // graceEnd of 0 means this is the first failure since the last clean check, so the
            // grace timer starts now; for example, a 30-minute grace gives now + 30*60*1000 = now
            // + 1,800,000 ms. With no grace period graceEnd stays 0, so every later failure is
            // again treated as a first one.
            if (graceEnd == 0) {
                if (lic.getGracePeriod() > 0)
                    graceEnd = now + lic.getGracePeriod() * 60 * 1000;

                firstViolation = true;
            }

            // Bursting holds only while a grace end has been set and not yet reached.
            boolean isBursting = graceEnd > 0 && now < graceEnd;

            // The event, error log and contact hint are emitted once per run of failures, not on
            // every later check during it.
            if (firstViolation) {
                // Record license violation event.
                if (ctx.event().isRecordable(108))
                    ctx.event().record(mkEvent(108, e.getMessage(), lic.getId()));

                if (isBursting)
                    U.error(log, "License bursting ==> " + e.getMessage());
                else
                    U.error(log, "License violation ==> " + e.getMessage());

                String logMsg = "  ^-- Contact sales@vendor.example for further assistance.";

                if (lic != null)
                    logMsg += " Make sure to include your license ID: " + lic.getId().toString().toUpperCase();

                U.error(log, logMsg);

                // The hint appears when the SMTP host is unset or the admin email list is null or
                // empty.
                if (ctx.config().getSmtpHost() == null || ctx.config().getAdminEmails() == null ||
                    ctx.config().getAdminEmails().length == 0)
                    U.error(log, "Make sure to configure SMTP and admin emails for future notifications.");
            }

            // With no grace period, or after it has passed, graceLeft is reset and the original
            // exception is rethrown to the caller.
            if (!isBursting) {
                graceLeft = -1;

                // The expiry message only appears when a grace period had started; graceEnd stays
                // set afterwards, so it repeats on each later failing check.
                if (graceEnd > 0) {
                    String msg = "License grace/burst period **expired**.";

                    // Record license grace expiration.
                    if (ctx.event().isRecordable(110))
                        ctx.event().record(mkEvent(110, msg, lic.getId()));

                    U.error(log, msg);
                }

                throw e;
            }

            // Whole minutes by integer division: 1,000,000 ms remaining gives 1000 s, then 16
            // minutes.
            graceLeft = (graceEnd - now) / 1000 / 60;

            String msg = "License grace/burst period - left " + U.formatMins(graceLeft) + '.';

            U.error(log, msg);

            // Also record the bursting event.
            if (ctx.event().isRecordable(108))
                ctx.event().record(mkEvent(108, msg, lic.getId()));

            // Because the no-grace case already rethrew, the detected email is sent only when a
            // grace period is running, and only on the first failure.
            if (firstViolation)
                sendViolationDetectedEmail(lic, e.getMessage());
        }
    }

    /** {@inheritDoc} */
    @Override public boolean enabled(GridProductEdition ed) {
        // Reads the volatile field without a lock; the disabled list is a plain string matched by
        // substring, so "datagrid,hadoop" disables DATA_GRID and HADOOP and leaves the rest
        // enabled.
        String disabled = lic.getDisabledSubsystems();

        if (disabled == null)
            return true;

        // Each edition maps to a lowercase token, and matching is case-sensitive.
        switch (ed) {
            case HPC:
                return !disabled.contains("hpc");

            case DATA_GRID:
                return !disabled.contains("datagrid");

            case HADOOP:
                return !disabled.contains("hadoop");

            case STREAMING:
                return !disabled.contains("streaming");

            case MONGO:
                return !disabled.contains("mongo");

            case PLATFORM:
                return !disabled.contains("platform");
        }

        // Reached only for an edition not listed above; with assertions off it is reported as
        // disabled.
        assert false : "Should never be reached.";

        return false;
    }

    /**
     * Verify license violation.
     *
     * @param lic License to verify.
     * @throws GridProductLicenseException Thrown if license is violated.
     */
    @SuppressWarnings("ConstantConditions")
    private void verifyLicenseViolation(GridLicenseV2 lic) throws GridProductLicenseException {
        // Daemon nodes skip every check, including the version pattern.
        if (ctx.isDaemon())
            return;

        long now = U.currentTimeMillis();

        // Whole minutes since start, truncated: 150,000 ms gives 2.
        long upTimeMin = (now - startTime) / 1000 / 60;

        // When the license names an attribute, the projection is narrowed to nodes carrying it, so
        // only those count toward CPU, node and host limits.
        GridProjection p = ctx.grid();

        String attrName = lic.getAttributeName();
        String attrVal = lic.getAttributeValue();

        if (attrName != null && attrVal != null)
            p = p.forAttribute(attrName, attrVal);

        // Both stay null when all checks pass. The cascade below is else-if, so only the first
        // failing check is reported.
        String errMsg = null;
        String shortMsg = null;

        // Check attribute first.
        if (attrName != null && attrVal != null && !attrVal.equals(ctx.grid().localNode().attribute(attrName))) {
            // The local node must carry the attribute with exactly this value; a missing attribute
            // fails the equals test.
            errMsg = "No '" + attrName + '=' + attrVal + "' local node attribute.";
            shortMsg = "No " + attrName + " local node attribute.";
        }
        else
            // Check expiration and maintenance period.
            if (lic.getExpireDate() != null && lic.getExpireDate().getTime() <= now) {
                // An expire date at or before now counts as expired.
                errMsg = "License expired.";
                shortMsg = "License expired.";
            }
            else
                if (lic.getMaintenanceTime() > 0 && ctx.product().version().releaseDate().after(maintenanceEndDate(lic))) {
                    // Fails when the product release date is after the issue date plus the
                    // maintenance months; for example, 12 months of maintenance rejects a release
                    // dated later than 12 months after issue.
                    errMsg = "Release date is outside of maintenance period.";
                    shortMsg = "Release date is outside of maintenance period.";
                }
                else
                    if (lic.getMaxCpus() > 0 && lic.getMaxCpus() < getTotalCpus(p)) {
                        // Limits use strict less-than: with max 8 CPUs, a count of 8 passes and 9
                        // fails; nodes and hosts work the same way.
                        errMsg = "Maximum number of CPUs (" + lic.getMaxCpus() + ") is exceeded.";
                        shortMsg = "Number of CPUs is exceeded.";
                    }
                    else
                        if (lic.getMaxNodes() > 0 && lic.getMaxNodes() < getTotalNodes(p)) {
                            errMsg = "Maximum number of nodes (" + lic.getMaxNodes() + ") is exceeded.";
                            shortMsg = "Number of nodes is exceeded.";
                        }
                        else
                            if (lic.getMaxComputers() > 0 && lic.getMaxComputers() < getTotalComputers(p)) {
                                errMsg = "Maximum number of hosts (" + lic.getMaxComputers() + ") is exceeded.";
                                shortMsg = "Number of hosts is exceeded.";
                            }
                            else
                                if (lic.getMaxUpTime() > 0 && lic.getMaxUpTime() <= upTimeMin) {
                                    // Uptime uses less-or-equal, so reaching exactly the maximum
                                    // minutes already fails.
                                    errMsg = "Maximum uptime (" + U.formatMins(lic.getMaxUpTime()) + ") is exceeded.";
                                    shortMsg = "Uptime is exceeded.";
                                }
                                else
                                    if (lic.getDisabledSubsystems() != null && lic.getDisabledSubsystems().contains("datagrid") &&
                                        GridLicenseUseRegistry.used(GridProductEdition.DATA_GRID)) {
                                        // A disabled edition is a violation only when
                                        // GridLicenseUseRegistry reports that the edition was
                                        // used; HPC and PLATFORM are not checked in this cascade.
                                        errMsg = "Usage of 'datagrid' edition is disabled by this license.";
                                        shortMsg = "'datagrid' edition is disabled.";
                                    }
                                    else
                                        if (lic.getDisabledSubsystems() != null && lic.getDisabledSubsystems().contains("hadoop") &&
                                            GridLicenseUseRegistry.used(GridProductEdition.HADOOP)) {
                                            errMsg = "Usage of 'hadoop' edition is disabled by this license.";
                                            shortMsg = "'hadoop' edition is disabled.";
                                        }
                                        else
                                            if (lic.getDisabledSubsystems() != null && lic.getDisabledSubsystems().contains("streaming") &&
                                                GridLicenseUseRegistry.used(GridProductEdition.STREAMING)) {
                                                errMsg = "Usage of 'streaming' edition is disabled by this license.";
                                                shortMsg = "'streaming' edition is disabled.";
                                            }
                                            else
                                                if (lic.getDisabledSubsystems() != null && lic.getDisabledSubsystems().contains("mongo") &&
                                                    GridLicenseUseRegistry.used(GridProductEdition.MONGO)) {
                                                    errMsg = "Usage of 'mongo' edition is disabled by this license.";
                                                    shortMsg = "'mongo' edition is disabled.";
                                                }
                                                else
                                                    if (lic.getCacheDistributionModes() != null &&
                                                        ctx.config().getCacheConfiguration() != null) {
                                                        // The allowed modes are a plain string; each cache's
                                                        // mode name must occur in it as a substring.
                                                        String cacheDistModes = lic.getCacheDistributionModes();

                                                        // Every configured cache is checked and the loop
                                                        // does not stop, so the last disallowed mode found
                                                        // is the one reported; caches that CU.isGgfsCache
                                                        // identifies are skipped.
                                                        for (GridCacheConfiguration cfg : ctx.config().getCacheConfiguration()) {
                                                            String mode = cfg.getDistributionMode().toString();

                                                            if (!CU.isGgfsCache(ctx.config(), cfg.getName()) &&
                                                                !cacheDistModes.contains(mode)) {
                                                                errMsg = '\'' + mode + "' cache distribution mode is not allowed by this license.";
                                                                shortMsg = '\'' + mode + "' mode is not allowed.";
                                                            }
                                                        }
                                                    }

        // The version pattern is tested only when no earlier check failed, and it must match the
        // whole version string.
        if (errMsg == null && lic.getVersionRegexp() != null) {
            try {
                if (!Pattern.compile(lic.getVersionRegexp()).matcher(ctx.version()).matches()) {
                    errMsg = "RenvaNo version (" + ctx.version() + ") does not match ('" +
                        lic.getVersionRegexp() + "').";
                    shortMsg = "Invalid version.";
                }
            }
            catch (PatternSyntaxException e) {
                // An unparsable pattern is also reported as a violation.
                errMsg = "Invalid license version regexp: " + e.getMessage();
                shortMsg = "Invalid version.";
            }
        }

        // A single exception carries both the long and the short message.
        if (errMsg != null)
            throw new GridProductLicenseException(errMsg, shortMsg);
    }

    /**
     * @param type Event type.
     * @param msg Message.
     * @param licId License ID.
     * @return Constructed event.
     */
    private GridEvent mkEvent(int type, String msg, UUID licId) {
        assert msg != null;

        // The event is attributed to the local discovery node; the type is passed through
        // unchanged.
        GridLicenseEvent evt = new GridLicenseEvent(ctx.discovery().localNode(), msg, type);

        // The license ID is attached so listeners can tell which license triggered the event.
        evt.licenseId(licId);

        return evt;
    }

    /**
     * @param lic License to calculate date for.
     * @return Maintenance end date for the given license.
     */
    private Date maintenanceEndDate(GridLicenseV2 lic) {
        // Uses the default time zone and locale calendar.
        Calendar cal = Calendar.getInstance();

        cal.setTime(lic.getIssueDate());
        // Calendar month arithmetic clamps the day: the 31st plus one month in a 30-day month
        // becomes the 30th.
        cal.add(Calendar.MONTH, lic.getMaintenanceTime());

        return cal.getTime();
    }

    /**
     * @param lic Invalid license.
     * @param errMsg Error message.
     */
    @SuppressWarnings("ConstantConditions")
    private void sendViolationDetectedEmail(GridLicenseV2 lic, String errMsg) {
        assert lic != null;
        assert errMsg != null;

        GridNode loc = ctx.discovery().localNode();

        String body = "RenvaNo license violation is DETECTED:" + NL + NL +
            ">> " + errMsg + " <<" + NL;

        // Notes either the grace minutes remaining before shutdown or an immediate shutdown,
        // depending on whether the license has a grace period.
        body += lic.getGracePeriod() > 0 ?
            NL + "NOTE:" + NL + "Node will shutdown in " + lic.getGracePeriod() + " min." + NL +
            "Replace current license file with new one to avoid shutdown." + NL :
            NL + "NOTE: node will shutdown immediately." + NL;

        // A diagnostic block naming the version, build, grid, node and license, for support use.
        body += NL + "----" + NL +
            "RenvaNo ver. " + ctx.version() + '-' + ctx.build() + NL +
            "Grid name: " + ctx.gridName() + NL +
            "Node ID: " + loc.id() + NL +
            "Node addresses: " + U.addressesAsString(loc) + NL +
            "License ID: "+ lic.getId().toString().toUpperCase() + NL +
            "Licensed to: " + lic.getUserOrganization() + NL;

        // Limits are listed only when set, using the same rules as ackLicense.
        if (lic.getExpireDate() != null)
            body += "Expire date: " + fmt.format(lic.getExpireDate()) + NL;

        if (lic.getMaintenanceTime() > 0)
            body += "Maintenance time: " + lic.getMaintenanceTime() + " months" + NL;

        if (lic.getGracePeriod() > 0)
            body += "Grace/burst period: " + lic.getGracePeriod() + " min." + NL;

        if (lic.getMaxComputers() > 0)
            body += "Max hosts: " + lic.getMaxComputers() + NL;

        if (lic.getMaxCpus() > 0)
            body += "Max CPUs: " + lic.getMaxCpus() + NL;

        if (lic.getMaxNodes() > 0)
            body += "Max nodes: " + lic.getMaxNodes() + NL;

        if (lic.getMaxUpTime() > 0)
            body += "Max uptime: " + lic.getMaxUpTime() + " min." + NL;

        if (lic.getVersionRegexp() != null)
            body += "Version regexp: " + lic.getVersionRegexp() + NL;

        String attrName = lic.getAttributeName();
        String attrVal = lic.getAttributeValue();

        if (attrName != null && attrVal != null)
            body += "Attribute: " + attrName + '=' + attrVal + NL;

        // Host and JVM details; the OS user comes from the user.name system property.
        body += "----" + NL +
            "OS name: " + U.osString() + NL +
            "OS user: " + System.getProperty("user.name") + NL +
            "CPU(s): " + loc.metrics().getTotalCpus() + NL +
            "JVM name: " + U.jvmName() + NL +
            "JVM vendor: " + U.jvmVendor() + NL +
            "JVM version: " + U.jvmVersion() + NL +
            "----" + NL +
            NL +
            "NOTE:" + NL +
            "Contact your support or sales@vendor.example for immediate assistance (!)" + NL +
            NL +
            "| www.vendor.example" + NL +
            "| support@vendor.example" + NL;

        // Handed to the email processor as plain text, not HTML.
        ctx.email().schedule("RenvaNo license violation DETECTED (!)", body, false /*HTML.*/);
    }

    /**
     * @param lic Invalid license.
     */
    @SuppressWarnings("ConstantConditions")
    private void sendViolationClearedEmail(GridLicenseV2 lic) {
        // Same detail block as the detected mail, but for the new license and without the shutdown
        // or contact notes.
        assert lic != null;

        GridNode loc = ctx.discovery().localNode();

        String body = "RenvaNo license violation is CLEARED:" + NL + NL +
            "New license details:" + NL +
            "----" + NL +
            "RenvaNo ver. " + ctx.version() + '-' + ctx.build() + NL +
            "Grid name: " + ctx.gridName() + NL +
            "Node ID: " + loc.id() + NL +
            "Node addresses: " + U.addressesAsString(loc) + NL +
            "License ID: "+ lic.getId().toString().toUpperCase() + NL +
            "Licensed to: " + lic.getUserOrganization() + NL;

        if (lic.getExpireDate() != null)
            body += "Expire date: " + fmt.format(lic.getExpireDate()) + NL;

        if (lic.getMaintenanceTime() > 0)
            body += "Maintenance time: " + lic.getMaintenanceTime() + " months" + NL;

        if (lic.getGracePeriod() > 0)
            body += "Grace/burst period: " + lic.getGracePeriod() + " min." + NL;

        if (lic.getMaxComputers() > 0)
            body += "Max hosts: " + lic.getMaxComputers() + NL;

        if (lic.getMaxCpus() > 0)
            body += "Max CPUs: " + lic.getMaxCpus() + NL;

        if (lic.getMaxNodes() > 0)
            body += "Max nodes: " + lic.getMaxNodes() + NL;

        if (lic.getMaxUpTime() > 0)
            body += "Max uptime: " + lic.getMaxUpTime() + " min." + NL;

        if (lic.getVersionRegexp() != null)
            body += "Version regexp: " + lic.getVersionRegexp() + NL;

        String attrName = lic.getAttributeName();
        String attrVal = lic.getAttributeValue();

        if (attrName != null && attrVal != null)
            body += "Attribute: " + attrName + '=' + attrVal + NL;

        body += "----" + NL +
            "OS name: " + U.osString() + NL +
            "OS user: " + System.getProperty("user.name") + NL +
            "CPU(s): " + loc.metrics().getTotalCpus() + NL +
            "JVM name: " + U.jvmName() + NL +
            "JVM vendor: " + U.jvmVendor() + NL +
            "JVM version: " + U.jvmVersion() + NL +
            "----" + NL +
            NL +
            "| www.vendor.example" + NL +
            "| support@vendor.example" + NL;

        // Scheduled as plain text, like the detected mail.
        ctx.email().schedule("RenvaNo license violation CLEARED", body, false /*HTML.*/);
    }

    /**
     * Gets total number of nodes on which the task is running.
     *
     * @param p Grid projection.
     * @return Total number of nodes on which the task is running.
     */
    private int getTotalNodes(GridProjection p) {
        assert p != null;

        // Counts every node in the projection, including the local node when it is in it.
        return p.nodes().size();
    }

    /**
     * Gets total number of physical computers on which the task is running.
     *
     * @param p Grid projection.
     * @return Total number of physical computers on which the task is running.
     */
    private int getTotalComputers(GridProjection p) {
        assert p != null;

        // The number of groups returned by U.neighborhood is taken as the host count.
        return U.neighborhood(p.nodes()).size();
    }

    /**
     * Gets total number of CPUs machines on which the task is running.
     *
     * @param p Grid projection.
     * @return Total number of CPUs on which the task is running.
     */
    private int getTotalCpus(GridProjection p) {
        assert p != null;

        int sum = 0;

        // Takes one node per group, so several nodes on one host count that host's CPUs once; for
        // example, two nodes on an 8-CPU host plus one on a 4-CPU host sum to 12.
        for (Collection<GridNode> hood : U.neighborhood(p.nodes()).values()) {
            GridNode first = F.first(hood);

            // An empty group adds nothing.
            sum += first == null ? 0 : first.metrics().getTotalCpus();
        }

        return sum;
    }

    /** {@inheritDoc} */
    @Override public GridProductLicense license() {
        GridLicenseV2 lic = this.lic;

        assert lic != null;

        // Returns a snapshot of the fields at call time; a later reload does not change an
        // instance already handed out.
        return new LicenseImpl(lic);
    }

    /** {@inheritDoc} */
    @Override public long gracePeriodLeft() {
        // -1 when no grace period is running; otherwise the minutes left as of the latest
        // checkLicense call.
        return graceLeft;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridEntLicenseProcessor.class, this);
    }

    /**
     * Product license implementation.
     */
    private static class LicenseImpl implements GridProductLicense {
        private UUID id;

        private String ver;

        /**
         * Substring-matched list of disabled editions, as used by enabled().
         */
        private String disabledSubsys;

        private String verRegexp;

        private Date issueDate;

        /**
         * Months added to the issue date to get the maintenance end.
         */
        private int maintenanceTime;

        private String issueOrg;

        private String userOrg;

        private String note;

        private String usrWww;

        private String usrEmail;

        private String usrName;

        private Date expireDate;

        private int maxNodes;

        private int maxComps;

        private int maxCpus;

        /**
         * In minutes, compared with uptime minutes in verifyLicenseViolation.
         */
        private long maxUpTime;

        /**
         * In minutes; 0 or less means a violation fails at once.
         */
        private long gracePeriod;

        private String attrName;

        private String attrVal;

        /**
         * Allowed cache distribution mode names, matched by substring.
         */
        private String cacheDistModes;

        /**
         * @param lic Source license.
         */
        private LicenseImpl(GridLicenseV2 lic) {
            // Copies each field from the parsed license, so this object no longer depends on the
            // processor's field.
            assert lic != null;

            id = lic.getId();
            ver = lic.getVersion();
            disabledSubsys = lic.getDisabledSubsystems();
            verRegexp = lic.getVersionRegexp();
            issueDate = lic.getIssueDate();
            maintenanceTime = lic.getMaintenanceTime();
            issueOrg = lic.getIssueOrganization();
            userOrg = lic.getUserOrganization();
            note = lic.getLicenseNote();
            usrWww = lic.getUserWww();
            usrEmail = lic.getUserEmail();
            usrName = lic.getUserName();
            expireDate = lic.getExpireDate();
            maxNodes = lic.getMaxNodes();
            maxComps = lic.getMaxComputers();
            maxCpus = lic.getMaxCpus();
            maxUpTime = lic.getMaxUpTime();
            gracePeriod = lic.getGracePeriod();
            attrName = lic.getAttributeName();
            attrVal = lic.getAttributeValue();
            cacheDistModes = lic.getCacheDistributionModes();
        }

        /** {@inheritDoc} */
        @Override public String version() {
            return ver;
        }

        /** {@inheritDoc} */
        @Override public String disabledSubsystems() {
            return disabledSubsys;
        }

        /** {@inheritDoc} */
        @Override public UUID id() {
            return id;
        }

        /** {@inheritDoc} */
        @Override public String versionRegexp() {
            return verRegexp;
        }

        /** {@inheritDoc} */
        @Override public Date issueDate() {
            return issueDate;
        }

        /** {@inheritDoc} */
        @Override public int maintenanceTime() {
            return maintenanceTime;
        }

        /** {@inheritDoc} */
        @Override public String issueOrganization() {
            return issueOrg;
        }

        /** {@inheritDoc} */
        @Override public String userOrganization() {
            return userOrg;
        }

        /** {@inheritDoc} */
        @Override public String licenseNote() {
            return note;
        }

        /** {@inheritDoc} */
        @Override public String userWww() {
            return usrWww;
        }

        /** {@inheritDoc} */
        @Override public String userEmail() {
            return usrEmail;
        }

        /** {@inheritDoc} */
        @Override public String userName() {
            return usrName;
        }

        /** {@inheritDoc} */
        @Override public Date expireDate() {
            return expireDate;
        }

        /** {@inheritDoc} */
        @Override public int maxNodes() {
            return maxNodes;
        }

        /** {@inheritDoc} */
        @Override public int maxComputers() {
            return maxComps;
        }

        /** {@inheritDoc} */
        @Override public int maxCpus() {
            return maxCpus;
        }

        /** {@inheritDoc} */
        @Override public long maxUpTime() {
            return maxUpTime;
        }

        /** {@inheritDoc} */
        @Override public long gracePeriod() {
            return gracePeriod;
        }

        /** {@inheritDoc} */
        @Override public String attributeName() {
            return attrName;
        }

        /** {@inheritDoc} */
        @Override public String attributeValue() {
            return attrVal;
        }

        /** {@inheritDoc} */
        @Override public String getCacheDistributionModes() {
            return cacheDistModes;
        }

        /** {@inheritDoc} */
        @Override public String toString() {
            return S.toString(LicenseImpl.class, this);
        }
    }

}
