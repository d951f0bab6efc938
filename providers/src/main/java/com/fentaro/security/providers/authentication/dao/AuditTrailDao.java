/*
 * Writes audit rows into CAS_SEC_AUDIT_LOG_MT from per-type templates. insertAuditLog reads the
 * template for a log type, fills its numbered placeholders through applyParameters and replace,
 * and inserts the text with sysdate as the create date. updateTxLogByUser rewrites the user name
 * on the newest log of a type whose details mention a given user.
 */
package com.fentaro.security.providers.authentication.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class AuditTrailDao extends BaseDAO {
	private static final String insertLogSql 					= "insert into CAS_SEC_AUDIT_LOG_MT (log_type, user_name, create_date, log_details) values (?, ?, sysdate, ?)";
	private static final String selectAuditTemplateSql          = "select log_template from CAS_SEC_AUDIT_LOG_TEMPLATE_MZ where log_type = ?";
	private static final Logger logger 							= Logger.getLogger(AuditTrailDao.class);


	public AuditTrailDao(){
	}

	public AuditTrailDao(Connection conn){
		super(conn);
	}

	/**
	 * Returns the first template for logType, or null when there is none; failures are rethrown
	 * without logging.
	 */
	public String getAuditLogTemplate (String logType) throws SQLException, Exception {
		PreparedStatement pstmt = null;
		ResultSet rs            = null;
		String    template      = null;

		try {
			pstmt = conn.prepareStatement(selectAuditTemplateSql);

			pstmt.setString   (1, logType);

			rs    = pstmt.executeQuery();

			if (rs != null && rs.next()) {
				template = rs.getString("LOG_TEMPLATE");
			}

		} catch (SQLException sqlException) {

			throw sqlException;

		} catch (Exception exception) {

			throw exception;

		} finally {

			close(rs);
			close(pstmt);

		}
		return template;
	}

	public void insertAuditLog (String logType, String requestedBy, String[] parameters) throws SQLException, Exception {
		PreparedStatement pstmt     = null;

		try {
			// A missing template arrives here as null, and applyParameters turns it into an empty
			// log_details.
			String template   = getAuditLogTemplate(logType);
			String logDetails = applyParameters(template,parameters);

			pstmt = conn.prepareStatement(insertLogSql);

			pstmt.setString   (1, logType);
			pstmt.setString   (2, requestedBy);
			pstmt.setString   (3, logDetails);

			pstmt.executeUpdate();

		} catch (SQLException sqlException) {
			sqlException.printStackTrace();
			throw sqlException;

		} catch (Exception exception) {
			exception.printStackTrace();
			throw exception;

		} finally {

			close(pstmt);
		}
	}

	public void updateTxLogByUser (String logType, String user, String updatedBy ) throws SQLException, Exception {
		PreparedStatement pstmt     = null;

		try {

			// The subquery picks the highest log_id of the type whose details contain the user.
			// With no match, nvl yields 0, so only a row with log_id 0 could then be updated.
			String updateSql = "update CAS_SEC_AUDIT_LOG_MT set user_name = ?"
					+ "  where log_id = (select nvl(max(log_id),0) from CAS_SEC_AUDIT_LOG_MT  where log_type = ?"
					+ "  and log_details like ? escape '\\')";

			pstmt = conn.prepareStatement(updateSql);
			pstmt.setString   (1, updatedBy);
			pstmt.setString   (2, logType);
			// The backslash is escaped first so the escapes added for % and _ are not doubled; for
			// example, user a_b becomes %a\_b%, which matches the literal underscore.
			pstmt.setString   (3, "%" + user.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%");
			pstmt.executeUpdate();

		} catch (SQLException sqlException) {
			sqlException.printStackTrace();
			throw sqlException;

		} catch (Exception exception) {
			exception.printStackTrace();
			throw exception;

		} finally {

			close(pstmt);
		}
	}

	/**
	 * Replaces {0}, {1} and so on in order with the parameter at the same index, so "User {0}
	 * joined {1}" with ["ann","ops"] gives "User ann joined ops". A null or empty template gives
	 * an empty string, and a placeholder with no matching parameter stays as written.
	 */
	public String applyParameters(String comments, String[] parameters) {

		if(comments == null || "".equals(comments)) {
			return "";
		}

		if(parameters == null || parameters.length == 0 ) {
			return comments;
		}

		for (int i = 0; i < parameters.length; i++) {
			String posString = "{"+i+"}" ;
			comments     	 = replace (comments, posString, parameters[i]) ;
		}

		return comments;
	}

	/**
	 * Replaces each non-overlapping occurrence of pattern from left to right; text it appends as
	 * the replacement is not scanned again in the same call.
	 */
	public static String replace(String str, String pattern, String replace) {
		int s         = 0 ;
		int e         = 0 ;
		StringBuffer result  = new StringBuffer() ;

		while ((e = str.indexOf(pattern, s)) >= 0) {
			result.append(str.substring(s, e));
			result.append(replace);
			s = e+pattern.length();
		}

		result.append(str.substring(s));
		return result.toString();
	}
}
