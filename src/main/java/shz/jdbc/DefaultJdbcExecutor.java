/*
 * Connects through a DataSource or a JDBC url with properties, both reduced to one connection
 * supplier. The constructor opens one connection to read the database product name and picks the
 * Oracle builder when it contains oracle, otherwise the MySQL one. getConnection then calls the
 * same supplier each time, and valTrans defers to the chosen builder.
 */
package shz.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.sql.DataSource;

import shz.PRException;
import shz.jdbc.sql.MysqlSqlBuilder;
import shz.jdbc.sql.OracleSqlBuilder;
import shz.jdbc.sql.SqlBuilder;

/**
 * The executor that JdbcServer.of makes: its SqlBuilder fits the database it connects to.
 */
public class DefaultJdbcExecutor extends BaseJdbcExecutor {
    private final Callable<Connection> connector;

    public DefaultJdbcExecutor(DataSource dataSource) {
        this(dataSource::getConnection);
    }

    public DefaultJdbcExecutor(String url, Properties prop) {
        this(() -> DriverManager.getConnection(url, prop));
    }

    private DefaultJdbcExecutor(Callable<Connection> connector) {
        // The builder is chosen in a static helper because nothing of this instance may be used
        // before super() runs.
        super(sqlBuilder(connector), null);
        this.connector = connector;
    }

    private static SqlBuilder sqlBuilder(Callable<Connection> connector) {
        // The probe connection closes at once; any failure, including one from the supplier,
        // aborts construction as a PRException.
        try (Connection conn = connector.call()) {
            return conn.getMetaData().getDatabaseProductName().toLowerCase().contains("oracle") ? new OracleSqlBuilder() : new MysqlSqlBuilder();
        } catch (Exception e) {
            throw PRException.of(e);
        }
    }

    @Override
    protected Connection getConnection() throws Exception {
        return connector.call();
    }

    @Override
    protected Object valTrans(Object value) {
        return sqlBuilder.valueMap(value);
    }
}
