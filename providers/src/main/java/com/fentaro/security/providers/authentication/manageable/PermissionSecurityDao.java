/*
 * Reads and changes the permission rows of an application in CAS_SEC_PERMISSION_MT over the
 * connection held by the base DAO. Each permission has a mask_position that is unique within its
 * application. Inserts take the next free position and deletes close the gap, so the positions of
 * one application run 0, 1, 2 with no holes. Both writes commit their own transaction, and the
 * reads return permission names in position order. Every method logs a failure and rethrows it
 * unchanged.
 */
package com.fentaro.security.providers.authentication.manageable;

import com.fentaro.security.providers.authentication.dao.BaseDAO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * access the database to manipulate permissions
 *
 */
public class PermissionSecurityDao extends BaseDAO {

    /**
     * Held until the transaction ends, so two concurrent inserts cannot read the same
     * max(mask_position) and take the same position.
     */
    private static final String lockTable = "lock table CAS_SEC_PERMISSION_MT in exclusive MODE";

    /**
     * Parameters 1 and 3 are both the application id, one for the row's column and one for the
     * subquery filter; 2 is the name and 4 the creating user. The new position is max+1 within the
     * application, or 0 when it has none: with positions 0..2 the new row gets 3.
     */
    private static final String insertPermission = "insert into CAS_SEC_PERMISSION_MT (PERMISSION_ID, "
        + "APPLICATION_ID, PERMISSION_NAME, MASK_POSITION, create_user) values "
        + "(CAS_SEC_PERMISSION_MT_SEQ.nextval,?,?,nvl((select max(mask_position)+1 "
        + "from CAS_SEC_PERMISSION_MT where application_id = ?),0),?)";

    /**
     * Matches nothing when no application has that name; ordering by mask_position makes the list
     * order follow the positions.
     */
    private static final String selectApp =
        "select PERMISSION_ID,PERMISSION_NAME,mask_position from CAS_SEC_PERMISSION_MT  "
        + "where application_id = (select application_id from CAS_SEC_APPLICATION_MT where application_name = ?) "
        + "order by mask_position";

    /**
     * Same as selectApp, but the application is the one that the named group row points to.
     */
    private static final String selectGroup =
        "select PERMISSION_ID,PERMISSION_NAME,mask_position from CAS_SEC_PERMISSION_MT  "
        + "where application_id = (select application_id from CAS_SEC_GROUP_MT where group_name = ?) "
        + "order by mask_position";

    private static final String deletePermission =
        "delete from CAS_SEC_PERMISSION_MT where PERMISSION_ID = ?";

    /** When a permission is deleted, then all of the permissions with a higher mask_position
     * these need to be shifted down to fill in the gap
     */
    private static final String shiftPermission =
        "update CAS_SEC_PERMISSION_MT set mask_position = mask_position -1 where mask_position "
        + "> (select mask_position from CAS_SEC_PERMISSION_MT where permission_id = ?) and application_id = "
        + "(select application_id from CAS_SEC_PERMISSION_MT where permission_id = ?)";


    private static final Logger logger = Logger.getLogger(PermissionSecurityDao.class);

    public PermissionSecurityDao() {
    }

    public PermissionSecurityDao(Connection conn) {
        super(conn);
    }

    /**
     * Returns names only, in mask_position order, and an empty list rather than null when the
     * application is unknown or has no permissions.
     */
    public List getPermissions(String applicationName) throws SQLException, Exception {
        PreparedStatement ps = null;
        ResultSet rs = null;
        ArrayList list = new ArrayList();
        try {
            ps = conn.prepareStatement(selectApp);
            ps.setString(1, applicationName);
            rs = ps.executeQuery();
            while (rs.next()) {
                list.add(rs.getString("PERMISSION_NAME"));
            }
        } catch (SQLException e) {
            logger.error("Exception", e);
            throw e;
        } catch (Exception e) {
            logger.error("Exception", e);
            throw e;
        } finally {
            close(rs);
            close(ps);
        }
        return list;
    }

    public List getGroupPermissions(String groupName)  throws SQLException, Exception {
        PreparedStatement ps = null;
        ResultSet rs = null;
        ArrayList list = new ArrayList();
        try {
            ps = conn.prepareStatement(selectGroup);
            ps.setString(1, groupName);
            rs = ps.executeQuery();
            while (rs.next()) {
                list.add(rs.getString("PERMISSION_NAME"));
            }
        } catch (SQLException e) {
            logger.error("Exception",e);
            throw e;
        } catch (Exception e) {
            logger.error("Exception",e);
            throw e;
        } finally {
            close(rs);
            close(ps);
        }
        return list;

    }

    public void insertPermssion(int applicationId, String permissionName, String createUser) throws SQLException, Exception {
        PreparedStatement ps = null;
        Statement lockStatement = null;
        try {
            // lock mask table as we are going to count max position
            lockStatement = conn.createStatement() ;
            // Must run before the insert, on the same connection, so the lock covers the max()
            // subquery.
            lockStatement.execute(lockTable);

            ps = conn.prepareStatement(insertPermission);
            ps.setInt(1,applicationId);
            ps.setString(2,permissionName);
            ps.setInt(3,applicationId);
            ps.setString(4,createUser);
            ps.executeUpdate();
            // Ending the transaction releases the table lock and makes the new row visible.
            conn.commit();
        } catch (SQLException e) {
            logger.error("Exception",e);
            rollback();
            throw e;
        } catch (Exception e) {
            logger.error("Exception",e);
            rollback();
            throw e;
        } finally {
            close(lockStatement);
            close(ps);
        }
    }

    public void deletePermssion(int permissionId) throws SQLException, Exception {
        PreparedStatement pss = null;
        PreparedStatement ps = null;
        try {
            // The shift must run before the delete, because its subqueries look up the deleted
            // row's position and application by id and would match nothing once the row is gone.
            // With positions 0..3 and the row at 1 removed, rows 2 and 3 become 1 and 2. The row
            // itself is not greater than its own position, so it stays unchanged until deleted.
            pss = conn.prepareStatement(shiftPermission);
            pss.setInt(1,permissionId);
            pss.setInt(2,permissionId);
            pss.executeUpdate();
            ps = conn.prepareStatement(deletePermission);
            ps.setInt(1,permissionId);
            ps.executeUpdate();
            conn.commit();
        } catch (SQLException e) {
            logger.error("Exception",e);
            rollback();
            throw e;
        } catch (Exception e) {
            logger.error("Exception",e);
            rollback();
            throw e;
        } finally {
            close(ps);
            close(pss);
        }
    }

}
