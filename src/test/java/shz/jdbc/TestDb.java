/*
 * Connection helpers for the database tests, driven by system properties with local defaults.
 * Every helper opens its own connection, so statements never share a session or a transaction. url
 * derives sibling-database urls from URL, and rows renders query results as text for easy
 * assertions.
 */
package shz.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The MariaDB the tests use: -Dtest.jdbc.url (default jdbc:mysql://localhost:3306/test?nullDatabaseMeansCurrent=true&useInformationSchema=true),
 * -Dtest.jdbc.user (root) and -Dtest.jdbc.password (empty).
 */
public final class TestDb {
    public static final String URL = System.getProperty("test.jdbc.url", "jdbc:mysql://localhost:3306/test?nullDatabaseMeansCurrent=true&useInformationSchema=true");

    public static Properties props() {
        Properties props = new Properties();
        props.setProperty("user", System.getProperty("test.jdbc.user", "root"));
        props.setProperty("password", System.getProperty("test.jdbc.password", ""));
        return props;
    }

    /**
     * The url of another database on the same server.
     */
    public static String url(String database) {
        int slash = URL.indexOf('/', URL.indexOf("//") + 2);
        int query = URL.indexOf('?');
        return URL.substring(0, slash + 1) + database + (query == -1 ? "" : URL.substring(query));
    }

    public static Connection connect() throws SQLException {
        // Each call opens a new connection that the caller must close.
        return DriverManager.getConnection(URL, props());
    }

    public static void exec(String... sqls) throws SQLException {
        // Statements run in order on one connection; the first failure throws and the rest are not
        // run.
        try (Connection conn = connect(); Statement st = conn.createStatement()) {
            for (String sql : sqls)
                st.execute(sql);
        }
    }

    /**
     * Each row's columns joined by commas.
     */
    public static List<String> rows(String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection conn = connect(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= n; i++)
                    sb.append(i > 1 ? "," : "").append(rs.getString(i));
                rows.add(sb.toString());
            }
        }
        return rows;
    }
}
