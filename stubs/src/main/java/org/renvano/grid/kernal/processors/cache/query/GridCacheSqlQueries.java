/*
 * Stand-in for the grid kernel's SQL over cache entries, with H2: each query copies the entries of the cache (on
 * the query's nodes) into a private in-memory H2 database, one table a value type (named after the class, with
 * _KEY, _VAL and a column per field of the value), and runs the query text there.
 */
package org.renvano.grid.kernal.processors.cache.query;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.renvano.grid.GridException;
import org.renvano.grid.GridFuture;
import org.renvano.grid.GridNode;
import org.renvano.grid.GridProjection;
import org.renvano.grid.GridRuntimeException;
import org.renvano.grid.cache.GridCache;
import org.renvano.grid.cache.GridCacheEntry;
import org.renvano.grid.cache.query.GridCacheContinuousQuery;
import org.renvano.grid.cache.query.GridCacheQuery;
import org.renvano.grid.cache.query.GridCacheQueryFuture;
import org.renvano.grid.kernal.GridKernal;
import org.renvano.grid.kernal.processors.cache.GridCacheAdapter;
import org.renvano.grid.kernal.processors.cache.GridCacheContinuousQueryAdapter;
import org.renvano.grid.util.future.GridFinishedFuture;
import org.renvano.grid.util.future.GridFutureAdapter;

public class GridCacheSqlQueries<K, V> implements GridCacheQueriesEx<K, V> {
    /** Java types stored in a column of their own SQL type; others are stored as text. */
    private static final Map<Class<?>, String> SQL_TYPES = new LinkedHashMap<>();

    static {
        SQL_TYPES.put(Integer.class, "INT");
        SQL_TYPES.put(Long.class, "BIGINT");
        SQL_TYPES.put(Short.class, "SMALLINT");
        SQL_TYPES.put(Byte.class, "TINYINT");
        SQL_TYPES.put(Double.class, "DOUBLE");
        SQL_TYPES.put(Float.class, "REAL");
        SQL_TYPES.put(Boolean.class, "BOOLEAN");
        SQL_TYPES.put(BigDecimal.class, "DECIMAL");
        SQL_TYPES.put(Date.class, "TIMESTAMP");
        SQL_TYPES.put(UUID.class, "UUID");
    }

    private final GridCacheAdapter<K, V> cache;

    public GridCacheSqlQueries(GridCacheAdapter<K, V> cache) {
        this.cache = cache;
    }

    @Override public GridCacheQuery<List<?>> createSqlFieldsQuery(String qry) {
        return createSqlFieldsQuery(qry, false);
    }

    @Override public GridCacheQuery<List<?>> createSqlFieldsQuery(final String qry, boolean incMeta) {
        return new GridCacheQuery<List<?>>() {
            private GridProjection prj;

            @Override public GridCacheQuery<List<?>> pageSize(int pageSize) {
                // All rows are read at once; the caller pages through the future.
                return this;
            }

            @Override public GridCacheQuery<List<?>> projection(GridProjection prj) {
                this.prj = prj;

                return this;
            }

            @Override public GridCacheQueryFuture<List<?>> execute() {
                return run(qry, prj);
            }
        };
    }

    @Override public Collection<GridCacheSqlMetadata> sqlMetadata() {
        GridCacheSqlMetadata meta = new GridCacheSqlMetadata(cache.name());

        for (Map.Entry<Class<?>, List<Map.Entry<Object, Object>>> e : byType(entries(null)).entrySet()) {
            LinkedHashMap<String, String> flds = new LinkedHashMap<>();

            for (Field f : fields(e.getKey()))
                flds.put(f.getName(), f.getType().getName());

            Object key = e.getValue().get(0).getKey();

            meta.addType(e.getKey().getSimpleName(), key.getClass().getName(), e.getKey().getName(), flds);
        }

        return Collections.singletonList(meta);
    }

    /** @return Entries of this cache on the projection's nodes (this node's for {@code null}). */
    private List<Map.Entry<Object, Object>> entries(GridProjection prj) {
        List<GridCache<Object, Object>> caches = new ArrayList<>();

        if (prj == null)
            caches.add((GridCache<Object, Object>)cache);
        else
            for (GridNode n : prj.nodes()) {
                GridKernal k = cache.context().discovery().kernal(n.id());

                GridCache<Object, Object> c = k == null ? null : k.<Object, Object>cache(cache.name());

                if (c != null)
                    caches.add(c);
            }

        List<Map.Entry<Object, Object>> res = new ArrayList<>();

        for (GridCache<Object, Object> c : caches)
            for (GridCacheEntry<Object, Object> e : c.entrySet())
                if (e.getValue() != null)
                    res.add(e);

        return res;
    }

    private static Map<Class<?>, List<Map.Entry<Object, Object>>> byType(List<Map.Entry<Object, Object>> entries) {
        Map<Class<?>, List<Map.Entry<Object, Object>>> res = new LinkedHashMap<>();

        for (Map.Entry<Object, Object> e : entries) {
            List<Map.Entry<Object, Object>> l = res.get(e.getValue().getClass());

            if (l == null)
                res.put(e.getValue().getClass(), l = new ArrayList<>());

            l.add(e);
        }

        return res;
    }

    /** @return Fields of a value class that become columns (none for values of a simple type). */
    private static List<Field> fields(Class<?> cls) {
        List<Field> res = new ArrayList<>();

        if (simple(cls))
            return res;

        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();

                if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !f.isSynthetic())
                    res.add(f);
            }

        return res;
    }

    private static boolean simple(Class<?> cls) {
        return cls == String.class || cls == Character.class || cls.isEnum() || sqlType(cls) != null;
    }

    private static String sqlType(Class<?> cls) {
        if (cls.isPrimitive())
            cls = cls == int.class ? Integer.class : cls == long.class ? Long.class : cls == short.class ?
                Short.class : cls == byte.class ? Byte.class : cls == double.class ? Double.class :
                cls == float.class ? Float.class : cls == boolean.class ? Boolean.class : Character.class;

        for (Map.Entry<Class<?>, String> e : SQL_TYPES.entrySet())
            if (e.getKey().isAssignableFrom(cls))
                return e.getValue();

        return null;
    }

    /** @return Value as stored in a column of the class's SQL type. */
    private static Object sqlValue(Object v) {
        if (v == null)
            return null;

        if (sqlType(v.getClass()) == null)
            return String.valueOf(v);

        return v instanceof Date ? new java.sql.Timestamp(((Date)v).getTime()) : v;
    }

    private static String column(Class<?> cls) {
        String t = sqlType(cls);

        return t != null ? t : "VARCHAR";
    }

    private static String ident(String name) {
        return '"' + name.toUpperCase().replace("\"", "\"\"") + '"';
    }

    /** Runs the query over a copy of the entries in a private in-memory database. */
    private Future run(String qry, GridProjection prj) {
        Future fut = new Future();

        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:")) {
            for (Map.Entry<Class<?>, List<Map.Entry<Object, Object>>> e : byType(entries(prj)).entrySet()) {
                Class<?> valCls = e.getKey();
                List<Field> flds = fields(valCls);

                Class<?> keyCls = e.getValue().get(0).getKey().getClass();

                StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(ident(valCls.getSimpleName()))
                    .append(" (_KEY ").append(column(keyCls)).append(", _VAL ").append(column(valCls));
                StringBuilder ins = new StringBuilder("INSERT INTO ").append(ident(valCls.getSimpleName()))
                    .append(" VALUES (?, ?");

                for (Field f : flds) {
                    ddl.append(", ").append(ident(f.getName())).append(' ').append(column(f.getType()));
                    ins.append(", ?");
                }

                try (Statement st = conn.createStatement()) {
                    st.execute(ddl.append(')').toString());
                }

                try (PreparedStatement ps = conn.prepareStatement(ins.append(')').toString())) {
                    for (Map.Entry<Object, Object> entry : e.getValue()) {
                        ps.setObject(1, sqlValue(entry.getKey()));
                        ps.setObject(2, sqlValue(entry.getValue()));

                        int i = 3;

                        for (Field f : flds) {
                            f.setAccessible(true);

                            ps.setObject(i++, sqlValue(f.get(entry.getValue())));
                        }

                        ps.addBatch();
                    }

                    ps.executeBatch();
                }
            }

            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(qry)) {
                ResultSetMetaData md = rs.getMetaData();

                List<GridQueryFieldMetadata> meta = new ArrayList<>();

                for (int i = 1; i <= md.getColumnCount(); i++)
                    meta.add(new GridQueryFieldMetadata(md.getTableName(i), md.getColumnLabel(i),
                        md.getColumnClassName(i)));

                List<List<?>> rows = new ArrayList<>();

                while (rs.next()) {
                    List<Object> row = new ArrayList<>(meta.size());

                    for (int i = 1; i <= meta.size(); i++)
                        row.add(rs.getObject(i));

                    rows.add(row);
                }

                fut.meta.onDone(meta);
                fut.rows = rows;
                fut.onDone(rows);
            }
        }
        catch (SQLException | IllegalAccessException | RuntimeException e) {
            fut.meta.onDone((List<GridQueryFieldMetadata>)null);
            fut.onDone(new GridException("Failed to execute SQL query: " + e.getMessage(), e));
        }

        return fut;
    }

    /** Future of a query: all rows, read one after another by next(). */
    private static class Future extends GridFutureAdapter<Collection<List<?>>>
        implements GridCacheQueryFuture<List<?>>, GridCacheQueryMetadataAware {
        private final GridFutureAdapter<List<GridQueryFieldMetadata>> meta = new GridFutureAdapter<>();

        private List<List<?>> rows;

        private int pos;

        @Override public synchronized List<?> next() {
            if (rows == null) {
                try {
                    get();
                }
                catch (GridException e) {
                    throw new GridRuntimeException(e.getMessage(), e);
                }
            }

            return pos < rows.size() ? rows.get(pos++) : null;
        }

        @Override public synchronized boolean hasNext() {
            return rows != null && pos < rows.size();
        }

        @Override public GridFuture<List<GridQueryFieldMetadata>> metadata() {
            return meta;
        }
    }

    /** {@inheritDoc} */
    @Override public GridCacheContinuousQuery<K, V> createContinuousQuery() {
        return new GridCacheContinuousQueryAdapter<>(cache);
    }
}
