/*
 * Stand-in for the grid kernel's helpers of starting nodes on hosts: host specifications from the
 * start dialog's maps.
 */
package org.renvano.grid.util.nodestart;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.jetbrains.annotations.Nullable;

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

    @Nullable private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);

        return v == null ? null : v.toString();
    }

    private static int num(Map<String, Object> m, String key, int dflt) {
        Object v = m.get(key);

        return v == null ? dflt : Integer.parseInt(v.toString());
    }
}
