/*
 * Stand-in for the grid kernel's helpers of starting nodes on hosts: host specifications from the
 * start dialog's maps.
 */
package org.renvano.grid.util.nodestart;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.jetbrains.annotations.Nullable;
import org.renvano.grid.lang.GridBiTuple;

/**
 * Node start helpers.
 */
public class GridNodeStartUtils {
    private GridNodeStartUtils() {
        // No-op.
    }

    /**
     * @param hosts Host maps ("host", "port", "uname", "passwd", "key", "nodes", "ggHome", "cfg", "script").
     * @param dflts Values for keys a host map does not give.
     * @return Specifications by host name.
     */
    public static Map<String, Collection<GridRemoteStartSpecification>> specifications(
        Collection<Map<String, Object>> hosts, @Nullable Map<String, Object> dflts) {
        Map<String, Collection<GridRemoteStartSpecification>> res = new LinkedHashMap<>();

        for (Map<String, Object> h : hosts) {
            Map<String, Object> m = new HashMap<>();

            if (dflts != null)
                m.putAll(dflts);

            m.putAll(h);

            String host = str(m, "host");

            Collection<GridRemoteStartSpecification> specs = res.get(host);

            if (specs == null)
                res.put(host, specs = new ArrayList<>());

            Object key = m.get("key");

            specs.add(new GridRemoteStartSpecification(host, num(m, "port", 22), str(m, "uname"), str(m, "passwd"),
                key == null ? null : key instanceof File ? (File)key : new File(key.toString()), num(m, "nodes", 1),
                str(m, "ggHome"), str(m, "cfg"), str(m, "script")));
        }

        return res;
    }

    /**
     * Reads node start specification file: sections of {@code key=value} lines, one section a host,
     * the section named {@code defaults} gives values for keys a host section does not give.
     *
     * @param file Specification file.
     * @return Host maps and defaults.
     * @throws IOException If file can not be read.
     */
    public static GridBiTuple<Collection<Map<String, Object>>, Map<String, Object>> parseFile(File file)
        throws IOException {
        Collection<Map<String, Object>> hosts = new ArrayList<>();
        Map<String, Object> dflts = new HashMap<>();

        Map<String, Object> cur = null;

        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                line = line.trim();

                if (line.isEmpty() || line.startsWith("#") || line.startsWith(";"))
                    continue;

                if (line.startsWith("[") && line.endsWith("]")) {
                    if ("defaults".equalsIgnoreCase(line.substring(1, line.length() - 1).trim()))
                        cur = dflts;
                    else
                        hosts.add(cur = new HashMap<>());
                }
                else {
                    int eq = line.indexOf('=');

                    if (eq <= 0 || cur == null)
                        throw new IOException("Invalid line in specification file: " + line);

                    cur.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        }

        return new GridBiTuple<>(hosts, dflts);
    }

    /**
     * Expands host range: {@code 10.0.0.1~5} gives hosts 10.0.0.1 to 10.0.0.5, other host is given as is.
     *
     * @param host Host or host range.
     * @return Hosts.
     * @throws IllegalArgumentException If host range does not parse.
     */
    public static Collection<String> expandHost(String host) {
        Collection<String> res = new ArrayList<>();

        int tilde = host.indexOf('~');

        if (tilde < 0) {
            res.add(host);

            return res;
        }

        int dot = host.lastIndexOf('.', tilde);

        try {
            int from = Integer.parseInt(host.substring(dot + 1, tilde));
            int to = Integer.parseInt(host.substring(tilde + 1));

            if (dot < 0 || from < 0 || to < from || to > 255)
                throw new IllegalArgumentException("Invalid host range: " + host);

            for (int i = from; i <= to; i++)
                res.add(host.substring(0, dot + 1) + i);
        }
        catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid host range: " + host, e);
        }

        return res;
    }

    @Nullable private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);

        return v == null ? null : v.toString();
    }

    private static int num(Map<String, Object> m, String key, int dflt) {
        Object v = m.get(key);

        return v == null ? dflt : Integer.parseInt(v.toString());
    }
}
