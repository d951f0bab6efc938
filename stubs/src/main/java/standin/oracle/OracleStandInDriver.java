// Stand-in for the Oracle database, which cannot be had here: a JDBC driver for URLs
// "jdbc:oracle-standin:<H2 database>" that hands every statement to H2 in Oracle mode. On the
// first connection to a database without the project's tables it runs the shipped schema.sql.
// H2 has no "lock table ... in exclusive mode": the driver takes that lock itself and holds it
// until the connection commits, rolls back or closes.
package standin.oracle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleStandInDriver implements Driver {
    private static final String PREFIX = "jdbc:oracle-standin:";
    private static final Pattern LOCK_TABLE =
        Pattern.compile("\\s*lock\\s+table\\s+(\\w+)\\s+in\\s+exclusive\\s+mode\\s*", Pattern.CASE_INSENSITIVE);
    private static final Map<String, Semaphore> TABLE_LOCKS = new ConcurrentHashMap<String, Semaphore>();
    private static final org.h2.Driver H2 = new org.h2.Driver();

    static {
        try {
            DriverManager.registerDriver(new OracleStandInDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String database = url.substring(PREFIX.length());
        Connection h2 = H2.connect("jdbc:h2:" + database + ";MODE=Oracle", info);
        loadSchema(h2);
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
            new Class[] { Connection.class }, new ConnectionHandler(h2, database));
    }

    private static synchronized void loadSchema(Connection h2) throws SQLException {
        try (Statement statement = h2.createStatement()) {
            ResultSet tables = statement.executeQuery(
                "select count(*) from information_schema.tables where table_name = 'CAS_SEC_USER_MT'");
            tables.next();
            if (tables.getInt(1) == 0) {
                statement.execute("runscript from 'classpath:schema.sql'");
            }
        }
    }

    /** Passes every call to the H2 connection, except that its statements take the table lock. */
    private static final class ConnectionHandler implements InvocationHandler {
        private final Connection h2;
        private final String database;
        private final Set<String> heldLocks = new HashSet<String>();

        ConnectionHandler(Connection h2, String database) {
            this.h2 = h2;
            this.database = database;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if (name.equals("commit") || name.equals("rollback") || name.equals("close")) {
                releaseLocks();
            }
            Object result = call(h2, method, args);
            // Only statements made by createStatement are checked. A lock sent through
            // prepareStatement reaches H2 unchanged, unlike Oracle, which accepts it.
            if (name.equals("createStatement")) {
                Statement statement = (Statement) result;
                return Proxy.newProxyInstance(Statement.class.getClassLoader(), new Class[] { Statement.class },
                    (statementProxy, statementMethod, statementArgs) -> {
                        if (statementMethod.getName().startsWith("execute") && statementArgs != null
                            && statementArgs[0] instanceof String && lockTable((String) statementArgs[0])) {
                            // The lock statement never reaches H2. Only other connections that run
                            // the same lock wait on it, unlike Oracle's exclusive mode, which also
                            // holds back their inserts, updates and deletes on the table.
                            return statementMethod.getReturnType() == boolean.class ? (Object) false : (Object) 0;
                        }
                        return call(statement, statementMethod, statementArgs);
                    });
            }
            return result;
        }

        private boolean lockTable(String sql) throws InterruptedException {
            Matcher matcher = LOCK_TABLE.matcher(sql);
            if (!matcher.matches()) {
                return false;
            }
            String key = database + "/" + matcher.group(1).toUpperCase();
            if (heldLocks.add(key)) {
                TABLE_LOCKS.computeIfAbsent(key, k -> new Semaphore(1)).acquire();
            }
            return true;
        }

        private void releaseLocks() {
            for (String key : heldLocks) {
                TABLE_LOCKS.get(key).release();
            }
            heldLocks.clear();
        }
    }

    private static Object call(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
