package org.renvano.grid.kernal;

import java.io.File;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.renvano.grid.Grid;
import org.renvano.grid.GridFactory;

import static org.junit.Assert.*;

/**
 * The example configurations of {@code config/} (the README's node command loads them) start a node each, behind
 * the licence check.
 */
public class GridConfigExamplesTest {
    @After public void tearDown() {
        GridFactory.stopAll(true);

        GridTestLicence.uninstall();
    }

    @Test public void testEveryExampleConfigurationStartsANode() throws Exception {
        File[] files = new File("config").listFiles();

        assertNotNull(files);

        Arrays.sort(files);

        GridTestLicence.install();

        for (File f : files) {
            if (!f.getName().endsWith(".xml"))
                continue;

            Grid g = GridFactory.start(f.getPath());

            assertSame(f.getName(), g, GridFactory.grid(g.name()));

            GridFactory.stop(g.name(), true);
        }
    }
}
