/*
 * Hands out JDBC connections from three sources configured through security.properties: a JNDI
 * DataSource looked up via the WebLogic initial context, a direct Oracle DriverManager connection
 * when the directConnection flag is set, or a commons-dbcp pool built by setupDriver. The
 * properties and the direct flag are static and shared by all callers, and setDirect can flip the
 * flag at runtime. getPooledConnection returns null until setupDriver has run once, so the pool
 * must be set up first. The JNDI path logs and rethrows lookup and SQL errors, while the direct
 * and pooled paths log them and return null.
 */
package com.fentaro.security.providers.authentication.manageable;

import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDriver;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

public class DBConnection
{
    public static final Logger LOGGER = Logger.getLogger(DBConnection.class);

    /**
     * Keys read in this class: directConnection, dataSource, providerUrl, DBUrl, User and
     * Password, plus the names built by getDataSource.
     */
    private static Properties  m_dbProps = null;

    private static URL         m_url     = null;

    /**
     * When true, the JNDI methods skip the lookup and open a direct DriverManager connection
     * instead.
     */
    private static boolean     direct    = false;

    /**
     * Set only by setupDriver; getPooledConnection refuses to connect while it is false.
     */
    private static boolean 	   setupPool = false;
    
    /**
     * Loaded once from security.properties on the classpath. If this fails, or the file is
     * missing, m_dbProps is left empty and direct stays false.
     */
    static
    {
        try
        {
            m_url = DBConnection.class.getClassLoader().getResource(
                "security.properties");
            m_dbProps = new Properties();
            InputStream is = m_url.openStream();
            m_dbProps.load(is);
          //Handle Direct Connection case
           if("TRUE".equalsIgnoreCase(m_dbProps.getProperty("directConnection")))
        	 direct = true;
           
           is.close();
           
        }
        catch (Exception e)
        {
            LOGGER.error("Exception", e);
            e.printStackTrace();
        }
    }

    public static boolean isDirect()
    {
        return direct;
    }
    public static void setDirect(boolean direct)
    {
        DBConnection.direct = direct;
    }
    
    // force non-instantiation
    private DBConnection()
    {

    }

    private static Connection getConnection() throws NamingException, SQLException
    {
        return getConnection(false);
    }

    /**
     * Returns null for a missing key or when the properties object was never created.
     */
    public static String getProperty(String key)
    {
        if(m_dbProps != null)
            return m_dbProps.getProperty(key);
        return null;
    }
    
    private static Connection getConnection(boolean autocommit) throws NamingException, SQLException
    {
        // The autocommit parameter is not forwarded; false is passed, so connections from this
        // chain come back with auto-commit off.
        return getConnection(false, m_dbProps.getProperty("dataSource"));
    }

    private static Connection getConnection(boolean autocommit, String name) throws NamingException, SQLException
    {
        // providerUrl is optional; without it only the factory class goes into the naming
        // environment.
        String url = m_dbProps.getProperty("providerUrl");
        Hashtable table = new Hashtable();
        table.put("java.naming.factory.initial", "weblogic.jndi.WLInitialContextFactory");
        if(url != null)
            table.put("java.naming.provider.url", url);
        return getConnection(false, name, table);
    }

    /**
     * Takes the same path as the JNDI methods, including providerUrl and the direct flag.
     */
    public static Connection getLocalConnection() throws Exception
    {
        return getLocalConnection(false);
    }


    private static Connection getLocalConnection(boolean autocommit) throws NamingException, SQLException
    {
        return getConnection(false, m_dbProps.getProperty("dataSource"));
    }

    private static Connection getLocalConnection(boolean autocommit, String name) throws Exception
    {
        Hashtable table = new Hashtable();
        table.put("java.naming.factory.initial", "weblogic.jndi.WLInitialContextFactory");
        return getConnection(false, name, table);
    }

    public static void rollback(Connection con) throws SQLException
    {
        // Ignores null so it can be called on a connection that was never opened.
        if (con != null) con.rollback();
    }

    //Just another way of saving code lines
    public static void closeConnection(Connection con){
    	try
        { 	//That is, connection is not null. Very imp check if using this shortcut
    		// Exceptions from close are logged and swallowed, so this can run in a finally block
    		// without masking an earlier exception.
    		if (con != null)   con.close();
        }
        catch (Exception e)
        {
           
        	LOGGER.error("got exception in closing conn");
            e.printStackTrace();
        }
    }
    private static Connection getConnection(boolean autocommit, String name, Hashtable table) throws NamingException, SQLException
    {
        try 
        {
            //Direct connection case
        	if(direct){
        		// The direct path returns null on failure instead of throwing, so callers of the
        		// JNDI methods can receive null.
        		return getDirectConnection(autocommit);
            }
            if(m_dbProps == null)
            {
               new DBConnection();
            }
            
            Context context = new InitialContext(table);
            // The JNDI name comes from the dataSource property or from the caller.
            DataSource ds = (DataSource) context.lookup(name);
            
            Connection connection = ds.getConnection();
            connection.setAutoCommit(autocommit);
            // Closing the naming context after getConnection leaves the returned connection
            // usable.
            context.close();
            return connection;
        }
        catch (NamingException e)
        {
            LOGGER.error("Could not find the database driver", e);
            throw e;
        }
        catch (SQLException sqle)
        {
            LOGGER.error("Could not connect to the database", sqle);
            throw sqle;
        }
    }

    private static Connection getDirectConnection(boolean autocommit)
    {
        Connection connection = null;
        try
        {
            if(m_dbProps == null)
            {
                new DBConnection();
            }
            // Loads the Oracle driver class so DriverManager can serve the DBUrl.
            Class.forName("oracle.jdbc.driver.OracleDriver");
            String url_connection = (String) m_dbProps.get("DBUrl");
            String userName_connection = (String) m_dbProps.get("User");
            String password_connection = (String) m_dbProps.get("Password");
            LOGGER.debug("URL="+url_connection);
        	System.out.println("URL="+url_connection);
            // Credentials come from the User and Password properties; any failure in this block is
            // logged and turns into a null return.
            connection = DriverManager.getConnection(url_connection, userName_connection, password_connection);
            connection.setAutoCommit(autocommit);
           
        }
        catch (ClassNotFoundException cnfe)
        {
            LOGGER.error("Could not find the database driver", cnfe);
            cnfe.printStackTrace();
            connection = null;
        }
        catch (SQLException sqle)
        {
            LOGGER.error("Could not connect to the database", sqle);
            sqle.printStackTrace();
            connection = null;
        } catch (Exception e) {
            LOGGER.error("Could not connect to the database", e);
            e.printStackTrace();
            connection = null;
        }
        return connection;
    }
    
    /**
     * Like the other direct method but with caller-supplied driver, URL and credentials; errors
     * are not printed and all of them yield null.
     */
    private static Connection getDirectConnection(String driver, String url, String userName, String password, boolean autocommit)
    {
        Connection connection = null;
        try 
        {
            if(m_dbProps == null)
            {
                new DBConnection();
            }
            Class.forName(driver);
            
            connection = DriverManager.getConnection(url, userName, password);
            connection.setAutoCommit(autocommit);
        }
        catch (ClassNotFoundException cnfe)
        {
            LOGGER.error("Could not find the database driver", cnfe);
            connection = null;
        }
        catch (SQLException sqle)
        {
            LOGGER.error("Could not connect to the database", sqle);
            connection = null;
        } catch (Exception e){
        	connection = null;
        }
        return connection;
    }

    public static Connection getPooledConnection()
    {
    	
    	Connection connection = null;
    	if (!setupPool)
    	{
    		LOGGER.error("Could not connect to the database, pool not configured");
    		return null;
    	}
    	
    	try 
    	{
            
            // The URL is the PoolingDriver prefix plus the pool name registered in setupDriver;
            // closing the returned connection hands it back to the pool.
            connection = DriverManager.getConnection("jdbc:apache:commons:dbcp:" + "poolingDriver");
                
        }
        catch (SQLException sqle)
        {
            LOGGER.error("Could not connect to the database" , sqle);
            sqle.printStackTrace();
            connection = null;
        } catch (Exception e){
            e.printStackTrace();
            connection = null;
        }
        return connection;
    }
    
    public static synchronized void setupDriver(String jdbcUrl, String userName, String password, int maxActive) throws Exception
    {
    	// Only the first successful call builds the pool; later calls, even with other arguments,
    	// return at once.
    	if (setupPool)
    		return;
    	Class.forName("oracle.jdbc.driver.OracleDriver");

    	String jdbcDriver = "org.apache.commons.dbcp.PoolingDriver";
    	
    	GenericObjectPool objectPool = new GenericObjectPool(null); 
    	
    	// Min idle, max idle and max active all equal maxActive, so the pool aims to keep that
    	// many connections open; for example, maxActive 10 allows at most 10 borrowed at once.
    	objectPool.setMinIdle(maxActive);
    	objectPool.setMaxIdle(maxActive);
    	objectPool.setMaxActive(maxActive);
    	objectPool.setTestOnBorrow(true);
    	// Each pooled connection is opened from jdbcUrl with these credentials; the factory
    	// arguments below leave statement pooling and the validation query unset and make
    	// connections read-write with auto-commit on.
    	DriverManagerConnectionFactory connectionFactory = new DriverManagerConnectionFactory(jdbcUrl, userName, password);
    	// the factory registers itself with the pool
    	new PoolableConnectionFactory(connectionFactory, 
    			objectPool, 
    			null, 
    			null, 
    			false, 
    			true); 
    	// Loading PoolingDriver registers it with DriverManager, which then resolves it by the
    	// jdbc:apache:commons:dbcp: prefix.
    	Class.forName(jdbcDriver);

    	PoolingDriver driver = (PoolingDriver) DriverManager.getDriver("jdbc:apache:commons:dbcp:");
    	
    	// The name must match the suffix used in getPooledConnection's URL.
    	driver.registerPool("poolingDriver", objectPool);

    	// Set last, so a failure above leaves the flag false and a later call can retry.
    	setupPool = true;
    	
    }

    public static String getDataSource(String dataSourceName)
    {
        // For example, "audit" becomes the key "auditDataSource"; the result is null when that
        // property is missing.
        String name = dataSourceName;
        name += "DataSource";
        if(m_dbProps == null)
            return null;
        else
            return m_dbProps.getProperty(name);
    }
}
