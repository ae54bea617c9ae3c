// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// raw SQL is handed on to H2 in memory (MODE=MSSQLServer). The tables that the project's SQL
// names are created from src/main/resources/mpdm-tables.sql when the database first opens.
package kd.bos.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import kd.bos.algo.DataSet;
import kd.bos.orm.MemoryStore;

public class DB {
    private static Connection connection;

    /** The one H2 connection, opened (and its tables created) on first use. */
    public static synchronized Connection connection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection("jdbc:h2:mem:mpdm;MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
                try (InputStream in = DB.class.getResourceAsStream("/mpdm-tables.sql");
                    Statement st = connection.createStatement()) {
                    String ddl = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
                    for (String one : ddl.replaceAll("(?m)^--.*$", "").split(";")) {
                        if (!one.trim().isEmpty()) {
                            st.execute(one);
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("DB: cannot open H2: " + e, e);
            }
        }
        return connection;
    }

    /**
     * This stub ignores the route and every call reaches the one H2 database, whereas the platform
     * looks in the database the route names; the name is upper-cased because H2 stores unquoted
     * table names in upper case.
     */
    public static boolean exitsTable(DBRoute route, String tableName) {
        try (ResultSet rs = connection().getMetaData().getTables(null, null, tableName.toUpperCase(), null)) {
            return rs.next();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    public static synchronized DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            List<String> fields = new ArrayList<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                fields.add(meta.getColumnLabel(i).toLowerCase());
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[fields.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return new DataSet(fields, rows);
        } catch (SQLException e) {
            throw new IllegalStateException("DB: " + e.getMessage(), e);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSql(), sql.getParams());
    }

    public static synchronized boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException("DB: " + e.getMessage(), e);
        }
    }

    public static synchronized int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException("DB: " + e.getMessage(), e);
        }
    }

    public static long genLongId(String tableName) {
        return MemoryStore.nextId();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = MemoryStore.nextId();
        }
        return ids;
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            ps.setObject(i + 1, v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)
                ? new java.sql.Timestamp(((java.util.Date) v).getTime()) : v);
        }
    }
}
