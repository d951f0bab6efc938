/*
 * Receives audit events from the WebLogic security framework and logs each one through log4j, at a
 * level chosen from its severity, unless its trimmed type matches the role manager label. CAS
 * management events flagged for the database are first written to an audit trail table. The logger
 * is configured once, in the static block, from a class path properties resource; if that setup
 * fails the logger stays null and events go to standard output instead. initialize builds the
 * description from the provider's MBean, and getAuditChannel returns this same object, so the
 * provider is its own channel.
 */
package com.fentaro.security.providers.auditor;

import com.fentaro.security.providers.authentication.dao.AuditTrailDao;
import com.fentaro.security.providers.authentication.manageable.CASAuthenticatorManagementEvent;
import com.fentaro.security.providers.authentication.manageable.DBConnection;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;

import javax.management.MBeanException;
import javax.management.modelmbean.RequiredModelMBean;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import weblogic.management.security.ProviderMBean;
import weblogic.security.spi.AuditChannel;
import weblogic.security.spi.AuditEvent;
import weblogic.security.spi.AuditProvider;
import weblogic.security.spi.AuditSeverity;
import weblogic.security.spi.SecurityServices;

/**
 * The implementation of the CAS Audit Provider.
 */

public class CasAuditorImpl implements AuditProvider, AuditChannel {
	private String description;
	private PrintStream log;

	private static Logger logger;
	
	static {
		try{
			loadLogger();
		}catch (Exception e) {}
	}

	/**
	 * The synchronized null check means the configuration runs at most once per class loader.
	 */
	private static synchronized void loadLogger(){
		if (logger == null) {
			PropertyConfigurator.configure(CasAuditorImpl.class.getClassLoader().getResource("securitylog.properties"));
			logger = Logger.getLogger(CasAuditorImpl.class);
			logger.info("Logger started");
		}

	}
	
	/**
	 * CasAuditorMBeanImpl uses this constructor for its customizer; the model MBean argument is
	 * ignored.
	 */
	public CasAuditorImpl(RequiredModelMBean modelMBean)
	throws MBeanException {
	}

	/**
	 * Public constructor used to obtain an instance of the
	 * Auditor.
	 */
	public CasAuditorImpl(){}

	public void initialize(ProviderMBean mbean, SecurityServices securityServices) {
		System.out.println("SimpleSampleAuditProviderImpl.initialize");
		// The cast requires the framework to pass a CasAuditorMBean, otherwise ClassCastException
		// is thrown.
		CasAuditorMBean myMBean = (CasAuditorMBean)mbean;
		// With the bean defaults this gives "Weblogic CAS Audit Provider" and "1.0" joined by a
		// newline.
		description = myMBean.getDescription() + "\n" + myMBean.getVersion();
	}

	public String getDescription() {
		return description;
	}

	public void shutdown() {
		System.out.println("SimpleSampleAuditProviderImpl.shutdown");
	}

	public AuditChannel getAuditChannel() {
		return this;
	}

	public void writeEvent(AuditEvent event) {
		try{
			if(event instanceof CASAuthenticatorManagementEvent) {
				CASAuthenticatorManagementEvent cas_event = (CASAuthenticatorManagementEvent) event;
				// If the database write throws, control jumps to the outer catch, so the stack
				// trace is printed and the log call below is skipped for that event.
				if(cas_event.isLogToDbseFlg()) {
					//Handling transactions for inserting the usage details into the database
					logTXToDatabase(cas_event.getLogType(), cas_event.getRequestedBy(), cas_event.getParameters());
				}
			}

			if(logger!=null){
				// The type is trimmed and compared without case against the whole label; matching
				// events are not logged anywhere.
				if(!event.getEventType().trim().equalsIgnoreCase("Event Type = RoleManager Audit Event")){
					// ERROR and FAILURE map to error, WARNING to warn, and every other severity to
					// info.
					if(event.getSeverity()== AuditSeverity.ERROR || event.getSeverity() == AuditSeverity.FAILURE){
						logger.error(event.toString());
					}else if(event.getSeverity()== AuditSeverity.WARNING){
						logger.warn(event.toString());
					}else {
						logger.info(event.toString());	
					}						
				}

			}else {
				System.out.println(event.toString());
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Exceptions are sorted: IllegalArgumentException passes through unchanged, SQLException is
	 * wrapped in MBeanException, and any other exception is printed and swallowed without commit.
	 */
	private void logTXToDatabase(String logType, String requestedBy, String[] parameters) throws MBeanException {
		Connection connection=null;
		try {			
			//Step 1. Get a connection to the database
			connection = getConnection();
			//Step 2. Insert the record
			new AuditTrailDao(connection).insertAuditLog(logType, requestedBy, parameters);
			// Commit runs only after the insert returns; if the insert throws, nothing is
			// committed.
			connection.commit();
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (SQLException e) {
			throw new MBeanException(e);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The finally block closes the connection on every path, including when getConnection
			// threw and connection is still null.
			DBConnection.closeConnection(connection);
		}
	}

	private Connection getConnection() throws MBeanException{
		return DBConnection.getPooledConnection();
	}

}
