/*
 * Loads a signed XML license from the file named by the configured license URL and checks its
 * signature against a certificate bundled next to this class. It then enforces the license's
 * limits against the running grid. start() builds a JAXB context shared by all instances.
 * onKernalStart() records the start time and calls checkLicense(), which re-parses the file when
 * its timestamp advances and then runs verifyLicenseViolation(). A violation opens a grace period
 * when the license grants one, and events are logged and recorded until it runs out.
 * updateLicense() validates new text, backs up the old file and overwrites it; reload and update
 * both run under the write lock.
 */
package org.renvano.grid.kernal.processors.license;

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
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.renvano.grid.GridEdition;
import org.renvano.grid.GridEvent;
import org.renvano.grid.GridException;
import org.renvano.grid.GridLicense;
import org.renvano.grid.GridLicenseException;
import org.renvano.grid.GridNode;
import org.renvano.grid.GridProjection;
import org.renvano.grid.GridRichNode;
import org.renvano.grid.events.GridLicenseEvent;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.kernal.processors.GridProcessorAdapter;
import org.renvano.grid.typedef.F;
import org.renvano.grid.typedef.internal.S;
import org.renvano.grid.typedef.internal.SB;
import org.renvano.grid.typedef.internal.U;
import org.jetbrains.annotations.Nullable;

/**
 * This class defines a license processor.
 */
public class GridLicenseProcessor extends GridProcessorAdapter {
    /** Charset of license text. */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /** Resource name of the license certificate. */
    private static final String CERT_FILE_NAME = "gglicense.cer";

    /** Supported license version. */
    private static final String LIC_VER = "2.0";

    /** Platform new line. */
    private static final String NL = System.getProperty("line.separator");

    /** Date format for license dates. */
    private static DateFormat fmt = new SimpleDateFormat("MM/dd/yy");

    /** JAXB context. */
    private static final AtomicReference<JAXBContext> jaxbCtx = new AtomicReference<>();

    /** Current license. */
    private GridLicenseV2 lic;

    /** Last time license file was modified. */
    private long licLastMod = Long.MIN_VALUE;

    /** Start up time. */
    private long startTime;

    /** Grace period end. */
    private long graceEnd;

    /** License violation flag. */
    private boolean violating;

    /** Configuration read-write lock. */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();

    /**
     * @param ctx Kernal context.
     */
    public GridLicenseProcessor(GridKernalContext ctx) {
        // The kernal context passed here supplies configuration, grid topology, events and email
        // for every check below.
        super(ctx);
    }

    /** {@inheritDoc} */
    @Override public void start() throws GridException {
        // The parent start runs first so that the adapter's own state is ready before the JAXB
        // context is built.
        super.start();

        // Create static instance of JAXB context.
        try {
            // Two processors starting together may both build a context; compareAndSet keeps
            // whichever was stored first and drops the other, so every later get() sees one shared
            // context.
            if (jaxbCtx.get() == null) {
                JAXBContext ctx = JAXBContext.newInstance(GridLicenseV2Adapter.class);

                jaxbCtx.compareAndSet(null, ctx);
            }
        }
        catch (JAXBException e) {
            // Without a context no license can be parsed, so start fails here instead of failing
            // later on the asserts in reloadLicense and updateLicense.
            throw new GridException("Failed to create JAXB context for " + GridLicenseV2Adapter.class.getSimpleName(),
                e);
        }
    }

    /**
     * Reloades a license, if necessary, from configuration.
     *
     * @throws GridLicenseException Thrown in case of any errors during reloading.
     */
    private void reloadLicense() throws GridLicenseException {
        // Runs from checkLicense on each check; it is a no-op when the file has not changed since
        // the last successful parse and a license is already held.
        assert ctx != null;

        // The write lock covers finding, parsing, verifying and assigning, so lic and licLastMod
        // change together and never interleave with updateLicense.
        rwLock.writeLock().lock();

        try {
            // 1. Find the file using configuration.
            File file = getFileWithLicense();

            // File.lastModified returns 0 when the file cannot be read, which never exceeds a
            // stored timestamp, so a license that is already loaded is kept.
            long lastMod = file.lastModified();

            // 2. Check time stamp on the license file.
            if (lastMod > licLastMod || lic == null) {
                // Reload happens when the file is newer or nothing is loaded yet. licLastMod
                // starts at Long.MIN_VALUE, so the first call always parses; with lastMod and
                // licLastMod both 1000 and a license present, nothing happens.
                GridLicenseV2 tmp;

                // 3. Convert from XML to object.
                try {
                    JAXBContext ctx = jaxbCtx.get();

                    assert ctx != null : "Missing JAXB context in reloadLicence.";

                    tmp = (GridLicenseV2)ctx.createUnmarshaller().unmarshal(file);

                    // The timestamp is stored right after parsing, before the integrity check, so
                    // a file that parses but fails verification is not parsed again until it
                    // changes; the previous lic stays in force.
                    licLastMod = lastMod;
                }
                catch (JAXBException e) {
                    // The parse error is wrapped so that checkLicense can tell a failed first
                    // load, which it rethrows, from a failed reload, which it reports as a
                    // violation message.
                    throw new GridLicenseException("Failed to load or parse license: " + e.getMessage(), null, e);
                }

                assert tmp != null;

                // Logs whether this is the first load or a replacement of an existing license.
                if (log.isDebugEnabled())
                    log.debug("License is " + (lic == null ? "loaded: " : "reloaded: ") + tmp);

                // 4. Verify it.
                verifyLicenseIntegrity(tmp);

                // 5. Set the new license.
                lic = tmp;
            }
        }
        finally {
            // Released in finally so that a failed parse or verification never leaves the lock
            // held.
            rwLock.writeLock().unlock();
        }
    }

    /**
     * Gets file with the formatted license.
     *
     * @return File with the formatted license.
     * @throws GridLicenseException Thrown in case of any error finding the file.
     */
    private File getFileWithLicense() throws GridLicenseException {
        // 1. Find the file using configuration.
        String licUrl = ctx.config().getLicenseUrl();

        // The configured value must be a URL string; a file: URL is expected, because it is turned
        // into a local File below.
        assert licUrl != null;

        URL url;

        try {
            // A malformed string is reported together with the offending value so the
            // configuration can be corrected.
            url = new URL(licUrl);
        }
        catch (MalformedURLException e) {
            throw new GridLicenseException("Malformed license URL [url=" + licUrl + ", err=" +
                e.getMessage() + ']', null, e);
        }

        assert url != null;

        File file;

        try {
            // File(URI) accepts only an absolute hierarchical file: URI, so the license must
            // reside on the local file system.
            file = new File(url.toURI());
        }
        catch (URISyntaxException e) {
            throw new GridLicenseException("Failed to load license.", null, e);
        }

        // 2. Read file.
        if (!file.exists())
            throw new GridLicenseException("License file not found: " + file.getAbsolutePath(), null);

        // Rejects a path that exists but is a directory or other non-regular file.
        if (!file.isFile())
            throw new GridLicenseException("License file is invalid: " + file.getAbsolutePath(), null);

        // Both reloadLicense and updateLicense use this path: one to read the license, the other
        // to back it up and overwrite it.
        return file;
    }

    /**
     * Updates the license from the given license text.
     *
     * @param licTxt License text.
     * @throws GridLicenseException Thrown in case of any errors during update.
     */
    public void updateLicense(String licTxt) throws GridLicenseException {
        // This local shadows the field; the field is assigned only after the new text has been
        // written to disk.
        GridLicenseV2 lic;

        // Try to convert text into license.
        try {
            JAXBContext ctx = jaxbCtx.get();

            assert ctx != null : "Missing JAXB context in updateLicence.";

            // The text is decoded as UTF-8 and parsed with the same shared context used for file
            // reloads.
            lic = (GridLicenseV2) ctx.createUnmarshaller().unmarshal(
                new ByteArrayInputStream(licTxt.getBytes(UTF_8)));
        }
        catch (JAXBException e) {
            // The full rejected text goes into the message. Integrity, the violation check (with
            // null meaning "compute the message normally") and the file lookup all happen before
            // the lock is taken, so rejected text never touches the file.
            throw new GridLicenseException("Failed to load or parse license: " + licTxt, null, e);
        }

        // Verify integrity of the new license.
        verifyLicenseIntegrity(lic);

        // Verify no license violations before we store the new one.
        verifyLicenseViolation(lic, null);

        // Find the location of current file with the license.
        File licFile = getFileWithLicense();

        // Backup, overwrite, field assignment and timestamp update all run under the write lock,
        // so a concurrent reload cannot see a half-written file.
        rwLock.writeLock().lock();

        try {
            // Save backup copy.
            File folder = licFile.getParentFile();

            // A second-resolution stamp that shadows the static field; it makes each backup name
            // unique per second.
            DateFormat fmt = new SimpleDateFormat("yyyyMMdd-HHmmss");

            // Records whether any sleep in the retry loop was interrupted, so the thread's
            // interrupt status can be restored.
            boolean interrupted = false;

            // If a backup with the current second's stamp already exists, the loop sleeps one
            // second and tries again with a newer stamp, so an earlier backup is never reused.
            while (true) {
                File licBakFile = new File(folder, "renvano-license.bak." + fmt.format(new Date()) + ".xml");

                // A free name was found; the loop exits right after the backup attempt.
                if (!licBakFile.exists()) {
                    // If interrupted at least once - restore the interrupted state before leaving.
                    if (interrupted)
                        Thread.currentThread().interrupt();

                    try {
                        // An IOException aborts the update before the license file is rewritten,
                        // so the old license remains both on disk and in memory.
                        U.copy(licFile, licBakFile, true);
                    }
                    catch (IOException e) {
                        throw new GridLicenseException("Failed to backup old license to " + licBakFile +
                            " " + e.getMessage(), "Backup problem.", e);
                    }

                    // Leaves the retry loop once the backup succeeded.
                    break;
                }

                try {
                    // Waiting one second guarantees that the next formatted stamp differs from the
                    // one that collided.
                    Thread.sleep(1000);
                }
                catch (InterruptedException ignored) {
                    interrupted = true;
                }
            }

            // Write it to file.
            try {
                // Opened with append set to false, so the old content is replaced entirely by the
                // new text.
                BufferedWriter writer = new BufferedWriter(new FileWriter(licFile, false));

                // The file receives the caller's exact text, not a re-serialized form of the
                // parsed object.
                writer.write(licTxt);
                writer.flush();
                writer.close();

                // Save the license.
                this.lic = lic;

                // Update last modified timestamp.
                licLastMod = new File(licFile.getAbsolutePath()).lastModified();
            }
            catch (IOException e) {
                // A write failure leaves the backup in place and keeps the previously loaded
                // license in memory.
                throw new GridLicenseException("Failed to write the new license: " + e.getMessage(),
                    "Write to disk problem.", e);
            }
        }
        finally {
            // Unlocked in finally so a failed backup or write still releases the lock.
            rwLock.writeLock().unlock();
        }
    }

    /**
     * Verifies the integrity of the license.
     *
     * @param licV2 License to verify.
     * @throws GridLicenseException Thrown if license is invalid.
     */
    private void verifyLicenseIntegrity(GridLicenseV2 licV2) throws GridLicenseException {
        // Callers pass a freshly parsed license; reloadLicense asserts this before calling.
        assert licV2 != null;

        // A relative resource name resolves against this class's package, so the certificate must
        // sit alongside this class on the classpath.
        InputStream in = getClass().getResourceAsStream(CERT_FILE_NAME);

        if (in == null)
            throw new GridLicenseException("License X509 certificate not found: " +
                CERT_FILE_NAME, "Certificate not found.");

        // Read certificate from the resource stream.
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            // The certificate bytes are buffered in memory before being parsed.
            U.copy(in, out);
        }
        catch (IOException e) {
            throw new GridLicenseException("Failed to read license X509 certificate.", "Problem reading certificate.", e);
        }
        finally {
            // Runs on both the success and the IOException paths, so the resource stream is closed
            // either way.
            U.close(in, log);
        }

        // The certificate bytes are taken from the buffer after reading completes.
        byte[] cert = out.toByteArray();

        U.close(out, log);

        X509Certificate x509 = null;
        PublicKey key = null;

        // Try to convert it into certificate.
        try {
            // Parses the bytes as an X.509 certificate; only its public key is used afterwards.
            x509 = X509Certificate.getInstance(cert);

            key = x509.getPublicKey();
        }
        catch (CertificateException e) {
            throw new GridLicenseException("Invalid license X509 certificate.",
                "Invalid X509 certificate.", e);
        }

        // Verify signature.
        try {
            // A false result and a security exception lead to the same message, so the caller
            // cannot tell a bad signature from a broken key.
            if (!GridLicenseUtil.verifySignatureV2(key, licV2))
                throw new GridLicenseException("License is invalid or has been tempered with.", null);
        }
        catch (GeneralSecurityException e) {
            throw new GridLicenseException("License is invalid or has been tempered with.", null, e);
        }

        // Check version.
        if (!LIC_VER.equals(licV2.getVersion()))
            throw new GridLicenseException("Wrong license version (" + licV2.getVersion() + ").", "Wrong version.");

        // The version is compared only after the signature passes, and it must equal LIC_VER
        // exactly as a string.
        if (log.isDebugEnabled())
            log.debug("License is verified.");
    }

    /** {@inheritDoc} */
    @Override public void onKernalStart() throws GridException {
        // Save start time.
        startTime = U.currentTimeMillis();

        // startTime was set just before this, so uptime limits count from kernal start.
        if (log.isDebugEnabled())
            log.debug("License processor started.");

        // An exception here propagates out of kernal start, so a missing or invalid license on the
        // first check stops the node.
        checkLicense();
    }

    /** {@inheritDoc} */
    @Override public void onKernalStop(boolean cancel, boolean wait) {
        // Nop OP for now.

        if (log != null && log.isDebugEnabled())
            log.debug("License processor stopped.");
    }

    /**
     * Acknowledges license.
     */
    public void ackLicense() {
        // Requires a loaded license; checkLicense calls this only after a violation has cleared.
        assert lic != null;

        // The issue date is formatted with the JVM's default locale date style.
        String txt1 = "Licensed to '" + lic.getUserOrganization() + "' on " +
            DateFormat.getDateInstance().format(lic.getIssueDate());

        // The ID is upper-cased, matching the form used in violation logs and emails.
        String txt2 = "License [ID=" + lic.getId().toString().toUpperCase() + ", type=" + lic.getType() + ']';

        // When the license carries no note, the "licensed to" text is used in its place.
        String note = lic.getLicenseNote();

        if (note == null || note.isEmpty())
            note = txt1;

        // Limits are collected only when info logging is on; a zero or absent limit means
        // "unlimited" and is omitted.
        if (log.isInfoEnabled()) {
            SB sb = new SB();

            // A null expire date is reported as "never", the same way verifyLicenseViolation
            // treats null as no expiry.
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

            String attrName = lic.getAttributeName();
            String attrVal = lic.getAttributeValue();

            if (attrName != null && attrVal != null)
                sb.a("attr: " + attrName + "=" + attrVal + ", ");

            String txt3 = "License limits [" + (sb.length() > 2 ? sb.d(sb.length() - 2, sb.length()).toString() : "<none>") + ']';

            log.info(txt1);
            log.info(txt2);
            log.info(txt3);
        }
    }

    /**
     * Checks given license.
     *
     * @throws GridLicenseException In case of any license-related errors.
     */
    public void checkLicense() throws GridLicenseException {
        // Stays null unless a reload fails while an older license is still held; that reload error
        // is then passed on as the violation message.
        String errMsg = null;

        try {
            // May parse a changed file; reload errors are sorted out below by whether any license
            // exists yet.
            reloadLicense();
        }
        catch (GridLicenseException e) {
            // First time.
            if (lic == null) {
                // With nothing loaded there is no license to enforce, so the node is marked
                // violating and the error is rethrown.
                U.error(log, e.getMessage());

                // Remember we are violating...
                violating = true;

                throw e;
            }
            else
                errMsg = e.getMessage();
        }

        // From here on lic is either the fresh license or the previously loaded one kept after a
        // failed reload.
        assert lic != null;

        // One timestamp is used for both the grace start and the remaining-time math.
        long now = U.currentTimeMillis();

        try {
            // Throws on the first failing rule, or with errMsg when no rule overrides an injected
            // reload error.
            verifyLicenseViolation(lic, errMsg);

            // No violation.
            graceEnd = 0L;

            // Runs only on the transition from violating to compliant: it records event 109, logs,
            // acknowledges the license and emails the admins once.
            if (violating) {
                violating = false;

                String msg = "License violation cleared with new license.";

                ctx.event().record(mkEvent(109, msg));

                U.log(log, msg);

                ackLicense();

                sendViolationClearedEmail();
            }
        }
        catch (GridLicenseException e) {
            // Set on every failed check; only a passing check clears it.
            violating = true;

            boolean firstViolation = false;

            // A graceEnd of zero means no grace period is running. Because a license with no grace
            // period never sets graceEnd, each of its failed checks counts as a first violation.
            if (graceEnd == 0) {
                // Start grace period - if license allows for it.
                if (lic.getGracePeriod() > 0)
                    graceEnd = now + lic.getGracePeriod() * 60 * 1000;

                firstViolation = true;
            }

            // Bursting means a grace period exists and has not yet passed; only then does the
            // check return without throwing.
            boolean isBursting = graceEnd > 0 && now < graceEnd;

            // The first violation records event 108, logs whether it is bursting, and points to
            // support with the license ID.
            if (firstViolation) {
                ctx.event().record(mkEvent(108, e.getMessage()));

                if (isBursting)
                    U.error(log, "License bursting ==> " + e.getMessage());
                else
                    U.error(log, "License violation ==> " + e.getMessage());

                String logMsg = "  ^-- Contact sales@vendor.example for further assistance.";

                if (lic != null)
                    logMsg += " Make sure to include your license ID: " + lic.getId().toString().toUpperCase();

                U.error(log, logMsg);

                // Warns when notification email cannot be delivered because the SMTP host or admin
                // addresses are not configured.
                if (ctx.config().getSmtpHost() == null || ctx.config().getAdminEmails() == null ||
                    ctx.config().getAdminEmails().length == 0)
                    U.error(log, "Make sure to configure SMTP and admin emails for future notifications.");
            }

            // Check epilog.
            if (!isBursting) {
                // A nonzero graceEnd that is not bursting means the grace period has run out;
                // event 110 marks that before the exception propagates.
                if (graceEnd > 0) {
                    String msg = "License grace/burst period **expired**.";

                    ctx.event().record(mkEvent(110, msg));

                    U.error(log, msg);
                }

                // Outside a grace period the violation is fatal to the caller.
                throw e;
            }

            // Integer division truncates: 1,500,000 ms left gives 1500 s, then 25 minutes; 59,999
            // ms left reports 0.
            long leftMins = (graceEnd - now) / 1000 / 60;

            String msg = "License grace/burst period - left " + U.formatMins(leftMins) + '.';

            U.error(log, msg);

            // During the grace period every check records a fresh 108 event with the remaining
            // time.
            ctx.event().record(mkEvent(108, msg));

            // The detection email goes out once, on the first violation, and only when a grace
            // period is running.
            if (firstViolation)
                sendViolationDetectedEmail(e.getMessage());
        }
    }

    /**
     * @param ed Edition to check.
     * @return {@code True} if edition is enabled.
     */
    public boolean enabled(GridEdition ed) {
        // Disabled editions are matched by substring in the license's disabled-subsystems text.
        String disabled = lic.getDisabledSubsystems();

        // Each edition name is checked on its own, so several can be disabled by one license.
        switch (ed) {
            case HPC:       return !disabled.contains("hpc");
            case DATABASE:  return !disabled.contains("database");
            case HDFS:      return !disabled.contains("hdfs");
            case STREAMING: return !disabled.contains("streaming");

            // The known editions are listed above; any other value yields false.
            default:
                assert false : "Should never be reached.";

                return false;
        }
    }

    /**
     * Verifies no license violation detected with given license object.
     *
     * @param lic License to verify.
     * @param errMsg Error message to inject. If {@code null} - calculate it normally.
     * @throws GridLicenseException Thrown in case license was violated.
     */
    private void verifyLicenseViolation(GridLicenseV2 lic, @Nullable String errMsg) throws GridLicenseException {
        // The rules below run in a fixed order; the first one that fails sets both messages and
        // any injected errMsg is replaced.
        long now = U.currentTimeMillis();

        // Uptime is counted in whole minutes since onKernalStart: 125,000 ms gives 2.
        long upTimeMin = (now - startTime) / 1000 / 60;

        // The whole grid is used unless the license ties it to a node attribute.
        GridProjection p = ctx.grid();

        // Adjust projection, if we are tied to an attribute.
        String attrName = lic.getAttributeName();
        String attrVal = lic.getAttributeValue();

        // With an attribute binding, the node, host and CPU counts below cover only the nodes
        // whose attribute has that value.
        if (attrName != null && attrVal != null)
            p = p.projectionForAttribute(attrName, attrVal);

        String shortMsg = null;

        // The local node itself must carry the bound attribute with the exact value; calling
        // equals on the non-null attrVal makes a missing attribute count as a mismatch.
        if (attrName != null && attrVal != null && !attrVal.equals(ctx.grid().localNode().attribute(attrName))) {
            errMsg = "No '" + attrName + "=" + attrVal + "' local node attribute.";
            shortMsg = "No " + attrName + " local node attribute.";
        }
        else if (lic.getExpireDate() != null && lic.getExpireDate().getTime() <= now) {
            errMsg = "License expired.";
            shortMsg = "License expired.";
        }
        else if ((lic.getMaintenanceTime() > 0) && (ctx.releaseDate().after(maintenanceEndDate()))) {
            errMsg = "Release date is outside of maintenance period.";
            shortMsg = "Release date is outside of maintenance period.";
        }
        else if ((lic.getMaxCpus() > 0 && lic.getMaxCpus() < getTotalCpus(p))) {
            errMsg = "Maximum number of CPUs (" + lic.getMaxCpus() + ") is exceeded.";
            shortMsg = "Number of CPUs is exceeded.";
        }
        else if ((lic.getMaxNodes() > 0 && lic.getMaxNodes() < getTotalNodes(p))) {
            errMsg = "Maximum number of nodes (" + lic.getMaxNodes() + ") is exceeded.";
            shortMsg = "Number of nodes is exceeded.";
        }
        else if ((lic.getMaxComputers() > 0 && lic.getMaxComputers() < getTotalComputers(p))) {
            errMsg = "Maximum number of hosts (" + lic.getMaxComputers() + ") is exceeded.";
            shortMsg = "Number of hosts is exceeded.";
        }
        else if ((lic.getMaxUpTime() > 0 && lic.getMaxUpTime() <= upTimeMin)) {
            errMsg = "Maximum uptime (" + U.formatMins(lic.getMaxUpTime()) + ") is exceeded.";
            shortMsg = "Uptime is exceeded.";
        }
        // Type violation.
        else if (lic.getDisabledSubsystems() != null) {
            String disabled = lic.getDisabledSubsystems();

            if (disabled.contains("hdfs") && GridLicenseUseRegistry.used(GridEdition.HDFS)) {
                errMsg = "Usage of 'hdfs' edition is disabled by this license.";
                shortMsg = "'hdfs' edition is disabled.";
            }
            else if (disabled.contains("database") && GridLicenseUseRegistry.used(GridEdition.DATABASE)) {
                errMsg = "Usage of 'database' edition is disabled by this license.";
                shortMsg = "'database' edition is disabled.";
            }
            else if (disabled.contains("streaming") && GridLicenseUseRegistry.used(GridEdition.STREAMING)) {
                errMsg = "Usage of 'streaming' edition is disabled by this license.";
                shortMsg = "'streaming' edition is disabled.";
            }
        }

        // The version rule runs only when nothing has failed yet, including an injected reload
        // error, which is then thrown with a null short message.
        if (errMsg == null) {
            if (lic.getVersionRegexp() != null) {
                try {
                    // matches() requires the whole version string to match the pattern, not just a
                    // substring of it.
                    if (!Pattern.compile(lic.getVersionRegexp()).matcher(ctx.version()).matches()) {
                        errMsg = "RenvaNo version (" + ctx.version() + ") does not match ('" +
                            lic.getVersionRegexp() + "').";
                        shortMsg = "Invalid version.";
                    }
                }
                catch (PatternSyntaxException e) {
                    // A pattern that does not compile is itself treated as a violation and not
                    // skipped.
                    errMsg = "Invalid license version regexp: " + e.getMessage();
                    shortMsg = "Invalid version.";
                }
            }
        }

        // A single exception carries both the detailed and the short message.
        if (errMsg != null)
            throw new GridLicenseException(errMsg, shortMsg);
    }

    /**
     * Formats grid event.
     *
     * @param type Event type.
     * @param msg Event message.
     * @return Formatted event.
     */
    private GridEvent mkEvent(int type, String msg) {
        // Callers pass a violation or status text that is stored on the event.
        assert msg != null;

        // The event is attributed to the local node with the given type code (108, 109 or 110 in
        // checkLicense).
        GridLicenseEvent evt = new GridLicenseEvent(ctx.localNodeId(), msg, type);

        // The ID comes from the currently held license field.
        evt.licenseId(lic.getId());

        return evt;
    }

    /**
     * Returns all addresses.
     *
     * @param node Node.
     * @return All addresses.
     */
    private String getAddresses(GridNode node) {
        // The set merges internal and external addresses and drops duplicates; its toString order
        // is unspecified.
        Collection<String> addrs = new HashSet<>();

        addrs.addAll(node.internalAddresses());
        addrs.addAll(node.externalAddresses());

        return addrs.toString();
    }

    /**
     * Gets the end date of the maintenance period (issue date plus maintenance months).
     *
     * @return Date.
     */
    private Date maintenanceEndDate() {
        // Uses the default time zone and locale calendar.
        Calendar cal = Calendar.getInstance();

        cal.setTime(lic.getIssueDate());
        // Adds the maintenance months to the issue date; a day-of-month past the end of the target
        // month is clamped to that month's last day.
        cal.add(Calendar.MONTH, lic.getMaintenanceTime());

        return cal.getTime();
    }

    /**
     * Sends violation detected email.
     *
     * @param errMsg Violation error message.
     */
    private void sendViolationDetectedEmail(String errMsg) {
        // Called only from checkLicense while a grace period is running, with the message from the
        // first violation.
        assert lic != null;
        assert errMsg != null;

        // The node ID, addresses and CPU count in the body describe the local node as known to
        // discovery.
        GridNode loc = ctx.discovery().localNode();

        String body = "RenvaNo license violation is DETECTED:" + NL + NL +
            ">> " + errMsg + " <<" + NL;

        // The note depends on whether the license grants a grace period.
        body += lic.getGracePeriod() > 0 ?
            NL + "NOTE:" + NL +
                "Node will shutdown in " + lic.getGracePeriod() + " min." + NL +
                "Replace current license file with new one to avoid shutdown." + NL :
            NL + "NOTE: node will shutdown immediately." + NL;

        body += NL + "----" + NL +
            "RenvaNo ver. " + ctx.version() + '-' + ctx.build() + NL +
            "Grid name: " + ctx.gridName() + NL +
            "Node ID: " + loc.id() + NL +
            "Node addresses: " + getAddresses(loc) + NL +
            "License ID: " + lic.getId().toString().toUpperCase() + NL +
            "Licensed to: " + lic.getUserOrganization() + NL;

        // Each optional limit is listed only when set, mirroring the log in ackLicense.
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
            body += "Attribute: " + attrName + "=" + attrVal + NL;

        body += "----" + NL +
            "OS name: " + U.osString() + NL +
            "OS user: " + System.getProperty("user.name") + NL +
            "CPU(s): " + loc.metrics().getTotalCpus() + NL +
            "JVM name: " + U.jvmName() + NL +
            "JVM vendor: " + U.jvmVendor() + NL +
            "JVM version: " + U.jvmVersion() + NL +
            "----" + NL + NL +
            "NOTE:" + NL +
            "Contact your support or sales@vendor.example for immediate assistance (!)" + NL + NL +
            "| www.vendor.example" + NL +
            "| support@vendor.example" + NL;

        // The message is queued through the email processor, not sent inline, so checkLicense does
        // not block on mail delivery.
        ctx.email().schedule("RenvaNo license violation DETECTED (!)", body, false);
    }

    /**
     * Sends violation cleared email.
     */
    private void sendViolationClearedEmail() {
        // Sent once, when checkLicense sees a previously violating node pass its checks, and
        // describes the license now in force.
        assert lic != null;

        // Same host and JVM details as the detection email, so the two messages can be compared.
        GridNode loc = ctx.discovery().localNode();

        String body = "RenvaNo license violation is CLEARED:" + NL + NL +
            "New license details:" + NL +
            "----" + NL +
            "RenvaNo ver. " + ctx.version() + '-' + ctx.build() + NL +
            "Grid name: " + ctx.gridName() + NL +
            "Node ID: " + loc.id() + NL +
            "Node addresses: " + getAddresses(loc) + NL +
            "License ID: " + lic.getId().toString().toUpperCase() + NL +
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
            body += "Attribute: " + attrName + "=" + attrVal + NL;

        body += "----" + NL +
            "OS name: " + U.osString() + NL +
            "OS user: " + System.getProperty("user.name") + NL +
            "CPU(s): " + loc.metrics().getTotalCpus() + NL +
            "JVM name: " + U.jvmName() + NL +
            "JVM vendor: " + U.jvmVendor() + NL +
            "JVM version: " + U.jvmVersion() + NL +
            "----" + NL + NL +
            "| www.vendor.example" + NL +
            "| support@vendor.example" + NL;

        // Queued like the detection email, under a subject marking the clearance.
        ctx.email().schedule("RenvaNo license violation CLEARED", body, false);
    }

    /**
     * @param p Projection to get count for.
     * @return Total nodes in given grid (not weighted by CPUs).
     */
    private int getTotalNodes(GridProjection p) {
        assert p != null;

        // Counts every node in the projection, so several nodes on one host each count.
        return p.nodes().size();
    }

    /**
     * @param p Projection to get count for.
     * @return Total computers in given grid (not weighted by CPUs).
     */
    private int getTotalComputers(GridProjection p) {
        assert p != null;

        // Each neighborhood entry is counted as one host, regardless of how many nodes it holds.
        return p.neighborhood().size();
    }

    /**
     * @param p Projection to get count for.
     * @return Total CPUs for all nodes in the grid.
     */
    private int getTotalCpus(GridProjection p) {
        assert p != null;

        int sum = 0;

        // One node's CPU count stands for its whole neighborhood, so nodes sharing a host are not
        // counted twice: entries of 3 nodes on 8 CPUs and 1 node on 4 CPUs sum to 12.
        for (GridProjection hood : p.neighborhood()) {
            GridRichNode first = F.first(hood.nodes());

            // An empty neighborhood adds 0.
            sum += first == null ? 0 : first.metrics().getTotalCpus();
        }

        return sum;
    }

    /**
     * @return Snapshot of the current license or {@code null} if no license is loaded.
     */
    @Nullable public GridLicense license() {
        // Each call builds a new snapshot from the current license, so a later reload or update
        // does not change snapshots already handed out.
        return lic == null ? null : new LicenseImpl(lic);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        // Formatting is delegated to the shared string helper.
        return S.toString(GridLicenseProcessor.class, this);
    }

    /**
     * Implementation for {@link GridLicense} interface.
     */
    private static class LicenseImpl implements GridLicense {
        /** Licence ID. */
        private UUID id;

        /** License version. */
        private String ver;

        /** Comma separated list of disabled subsystems. */
        private String disabledSubsys;

        /** Version regular expression. */
        private String verRegexp;

        /** License issue date. */
        private Date issueDate;

        /** Maintenance time in months. */
        private int maintenanceTime;

        /** Issuing organization. */
        private String issueOrg;

        /**  User organization. */
        private String userOrg;

        /** License note. */
        private String note;

        /** User web site. */
        private String usrWww;

        /** User e-mail. */
        private String usrEmail;

        /** User name. */
        private String usrName;

        /** UTC date after which items are no longer valid. */
        private Date expireDate;

        /** Maximum number of nodes. */
        private int maxNodes;

        /** Maximum number of computers. */
        private int maxComps;

        /** Maximum number of CPUs. */
        private int maxCpus;

        /** Maximum uptime in minutes. */
        private long maxUpTime;

        /** Grace period in minutes. */
        private long gracePeriod;

        /** Attribute name. */
        private String attrName;

        /** Attribute value. */
        private String attrVal;

        /**
         * @param lic License object.
         */
        private LicenseImpl(GridLicenseV2 lic) {
            // Values are read once from the license object here; the getters below return these
            // stored values.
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
        @Nullable @Override public Date expireDate() {
            // Null means the license never expires, matching how verifyLicenseViolation treats a
            // missing expire date.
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
        @Nullable @Override public String attributeName() {
            // Null when the license is not bound to a node attribute; the binding applies only
            // when both name and value are set.
            return attrName;
        }

        /** {@inheritDoc} */
        @Nullable @Override public String attributeValue() {
            return attrVal;
        }

        /** {@inheritDoc} */
        @Override public String toString() {
            return S.toString(LicenseImpl.class, this);
        }
    }
}
