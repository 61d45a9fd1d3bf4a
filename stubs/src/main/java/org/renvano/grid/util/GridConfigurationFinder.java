/*
 * Stand-in for the grid kernel's finder of grid configuration files: the Spring XML files under the
 * home folder's config folder, marked "(?)" when the file does not name the grid configuration class.
 */
package org.renvano.grid.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.renvano.grid.lang.GridBiTuple;

/**
 * Finds grid configuration files.
 */
public class GridConfigurationFinder {
    /** Prefix of a path that can not be identified as grid configuration. */
    private static final String Q_PREFIX = "(?)";

    private GridConfigurationFinder() {
        // No-op.
    }

    /**
     * @return Configuration files: path relative to the home folder (prefixed with "(?) " when the
     *      file does not name the grid configuration class) and last modification time.
     * @throws IOException If a file can not be read.
     */
    public static List<GridBiTuple<String, Long>> getConfigFiles() throws IOException {
        File home = new File(GridUtils.getRenvaNoHome());

        List<GridBiTuple<String, Long>> res = new ArrayList<>();

        collect(home, new File(home, "config"), res);

        return res;
    }

    /**
     * @param home Home folder.
     * @param dir Folder to look in.
     * @param res Found files.
     * @throws IOException If a file can not be read.
     */
    private static void collect(File home, File dir, List<GridBiTuple<String, Long>> res) throws IOException {
        File[] files = dir.listFiles();

        if (files == null)
            return;

        for (File f : files) {
            if (f.isDirectory())
                collect(home, f, res);
            else if (f.getName().toLowerCase().endsWith(".xml")) {
                String path = home.toPath().relativize(f.toPath()).toString();

                String txt = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);

                boolean valid = txt.contains("org.renvano.grid.GridConfiguration");

                res.add(new GridBiTuple<>(valid ? path : Q_PREFIX + " " + path, f.lastModified()));
            }
        }
    }
}
