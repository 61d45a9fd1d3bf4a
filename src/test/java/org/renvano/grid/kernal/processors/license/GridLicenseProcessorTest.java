/*
 * Tests that the ent licence processor and the older licence processor refuse bad licence files,
 * and checks the exact message of each refusal. Before each test, setUp installs the test licence
 * and starts a node. It then points the node's configuration at a licence file in a per-test
 * temporary folder. Each test creates a processor on the node's context, writes licence text into
 * that file or leaves it absent, and checks the GridLicenseException message. Refused updates are
 * also checked to leave the file on disk as it was. The last test calls the V2 signature check
 * directly with a key from the JDK's trusted certificates.
 */
package org.renvano.grid.kernal.processors.license;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PublicKey;
import java.util.Arrays;
import javax.xml.bind.JAXBContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.Rule;
import org.renvano.grid.GridConfiguration;
import org.renvano.grid.GridException;
import org.renvano.grid.GridFactory;
import org.renvano.grid.GridLicenseException;
import org.renvano.grid.kernal.GridKernal;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.kernal.GridTestLicence;
import org.renvano.grid.kernal.processors.license.ent.GridEntLicenseProcessor;
import org.renvano.grid.util.GridUtils;

import static org.junit.Assert.*;

/**
 * The licence processors refuse every licence file that is missing, malformed, unsigned or not signed by the
 * issuer, with their own messages; a refused update keeps the old file.
 */
public class GridLicenseProcessorTest {
    /** Unsigned licence in the format the processors read. */
    private static final String UNSIGNED = "<license><version>2.0</version>" +
        "<id>1b4e28ba-2fa1-11d2-883f-0016d3cca427</id><user-org>Test</user-org></license>";

    /** Licence with a signature that no issuer made. */
    private static final String FOREIGN = UNSIGNED.replace("</license>",
        "<signature>" + java.util.Base64.getEncoder().encodeToString(new byte[256]) + "</signature></license>");

    /** The processors carry no issuer certificate in this build, so this is where a signature check ends. */
    private static final String NO_CERT = "License X509 certificate not found: gglicense.cer";

    /**
     * JUnit creates a new empty folder for each test, so a test that writes no licence finds no
     * file.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private GridKernalContext ctx;

    private File licFile;

    @Before public void setUp() throws Exception {
        // Installed before any node starts, and removed in tearDown only after every node is
        // stopped.
        GridTestLicence.install();

        GridConfiguration cfg = new GridConfiguration();

        cfg.setGridName("lic-test");

        ctx = ((GridKernal)GridFactory.start(cfg)).context();

        licFile = new File(tmp.getRoot(), "renvano-license.xml");

        // The URL is set on the configuration only after the node has started, and each test then
        // creates its own processors from the context.
        cfg.setLicenseUrl(licFile.toURI().toString());
    }

    @After public void tearDown() {
        GridFactory.stopAll(true);

        GridTestLicence.uninstall();

        // Clears the home folder that testWithoutUrlTheHomeFolderFileIsRead sets, so later tests
        // still use the URL.
        GridUtils.setRenvanoHome(null);
    }

    /** @return Message of the refusal of the node's licence file by a new ent processor. */
    private String entRefusal(String licTxt) throws Exception {
        // With null, no file is written, so the processor meets a missing licence file.
        if (licTxt != null)
            Files.write(licFile.toPath(), licTxt.getBytes(StandardCharsets.UTF_8));

        try {
            new GridEntLicenseProcessor(ctx).start();
        }
        catch (GridLicenseException e) {
            return e.getMessage();
        }

        // fail throws AssertionError, so the return below is reached only in form and exists for
        // the compiler.
        fail("Licence accepted: " + licTxt);

        return null;
    }

    @Test public void testEntProcessorRefusesBadLicenceFiles() throws Exception {
        // The checks run in order: the file must exist, then parse, then pass the certificate
        // step. Unsigned and foreign texts both reach that last step and get the same message.
        assertEquals("License file not found: " + licFile.getAbsolutePath(), entRefusal(null));

        assertTrue(entRefusal("not a licence").startsWith("Failed to load or parse license: "));

        assertEquals(NO_CERT, entRefusal(UNSIGNED));
        assertEquals(NO_CERT, entRefusal(FOREIGN));
    }

    @Test public void testWithoutUrlTheHomeFolderFileIsRead() throws Exception {
        // With no URL, the processor looks in the home folder. The first call has no file there
        // yet, and the second writes renvano-license.xml into that folder.
        ctx.config().setLicenseUrl(null);

        GridUtils.setRenvanoHome(tmp.getRoot().getAbsolutePath());

        assertEquals("License URL is not provided and cannot be determined.", entRefusal(null));

        // The file in the home folder is found and checked.
        assertEquals(NO_CERT, entRefusal(UNSIGNED));
    }

    @Test public void testEntUpdateRefusesBadTextAndKeepsOldFile() throws Exception {
        // Writes "old licence" as the current file; the refusal message this call returns is not
        // needed.
        entRefusal("old licence");

        GridEntLicenseProcessor proc = new GridEntLicenseProcessor(ctx);

        try {
            proc.updateLicense("garbage");

            fail();
        }
        catch (GridLicenseException e) {
            assertEquals("Failed to load or parse license: garbage", e.getMessage());
        }

        try {
            proc.updateLicense(UNSIGNED);

            fail();
        }
        catch (GridLicenseException e) {
            assertEquals(NO_CERT, e.getMessage());
        }

        assertEquals("old licence", new String(Files.readAllBytes(licFile.toPath()), StandardCharsets.UTF_8));
        // Besides keeping its text, the refused update leaves no other file in the folder.
        assertEquals(Arrays.asList("renvano-license.xml"), Arrays.asList(tmp.getRoot().list()));
    }

    @Test public void testOlderProcessorRefusesBadLicencesAndUpdates() throws Exception {
        GridLicenseProcessor proc = new GridLicenseProcessor(ctx);

        // start succeeds even with no file; the older processor reports the missing file only from
        // checkLicense.
        proc.start();

        try {
            proc.checkLicense();

            fail();
        }
        catch (GridLicenseException e) {
            assertEquals("License file not found: " + licFile.getAbsolutePath(), e.getMessage());
        }

        Files.write(licFile.toPath(), UNSIGNED.getBytes(StandardCharsets.UTF_8));

        try {
            proc.updateLicense("<license>");

            fail();
        }
        catch (GridLicenseException e) {
            assertEquals("Failed to load or parse license: <license>", e.getMessage());
        }

        try {
            proc.checkLicense();

            fail();
        }
        catch (GridLicenseException e) {
            assertEquals(NO_CERT, e.getMessage());
        }

        // The failed update did not overwrite the unsigned text written before it.
        assertEquals(UNSIGNED, new String(Files.readAllBytes(licFile.toPath()), StandardCharsets.UTF_8));
    }

    /** The signature check itself refuses a licence without signature and one signed by another key. */
    @Test public void testSignatureCheckRefusesUnsignedAndForeignLicences() throws Exception {
        // The JDK trust store is opened with a null password, so it is loaded without an integrity
        // check. The key used is the first RSA key found, or the last key in the store if none is
        // RSA.
        KeyStore ks = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"),
            (char[])null);

        PublicKey key = null;

        for (String alias : java.util.Collections.list(ks.aliases())) {
            key = ks.getCertificate(alias).getPublicKey();

            if ("RSA".equals(key.getAlgorithm()))
                break;
        }

        JAXBContext jaxb = JAXBContext.newInstance(GridLicenseV2Adapter.class);

        for (String txt : Arrays.asList(UNSIGNED, FOREIGN)) {
            GridLicenseV2 lic = (GridLicenseV2)jaxb.createUnmarshaller().unmarshal(
                new java.io.StringReader(txt));

            boolean valid;

            try {
                // A false result and a GeneralSecurityException both count as a refused signature.
                valid = GridLicenseUtil.verifySignatureV2(key, lic);
            }
            catch (GeneralSecurityException e) {
                valid = false;
            }

            assertFalse(txt, valid);
        }
    }
}
