/*
 * Reads and changes security groups in relational tables over a JDBC connection: group rows,
 * user-to-group and group-to-group links, validator links, application assignment and permission
 * masks. Each method prepares one of the SQL constants, binds its parameters in order, runs it,
 * and closes the result set and statement in a finally block through the inherited close helpers.
 * All methods share the conn field from BaseDAO, and none commits or rolls back. Membership, group
 * and permission lookups climb the group hierarchy by recursion, issuing one query per visited
 * group. Most reads log failures and return null, false or an empty list, while most writes log
 * and rethrow.
 */
package com.fentaro.security.providers.authentication.manageable;

import com.fentaro.security.providers.authentication.dao.BaseDAO;
import com.fentaro.security.providers.util.Base64Permission;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class GroupSecurityDao extends BaseDAO {

    /**
     * Fetches only id and name, so the Group objects built by the getGroup lookups carry just
     * those two fields and no description.
     */
    private static final String select =
        "select group_id, group_name from CAS_SEC_GROUP_MT where group_id = ?";

    private static final String selectByName =
        "select group_id, group_name from CAS_SEC_GROUP_MT where group_name = ?";
    
    private static final String selectApp =
        "select application_id from CAS_SEC_GROUP_MT where group_name = ?";

    /**
     * In Oracle, currval returns the value last produced by nextval in the same session, so
     * insertGroup must run this on the same connection right after its insert to learn the new id.
     */
    private static final String idSelect =
        "select CAS_SEC_GROUP_MT_seq.currval from dual";
    
    private static final String deleteGroupFrmSecSql =
        "delete from CAS_SEC_GROUP_MT where group_name = ?";
    
    private static final String deleteGroupFromValidatorSql =
        "delete from CAS_SEC_GROUP_VALIDATOR_ML where group_id = (select group_id from CAS_SEC_GROUP_MT  where group_name = ?)";
    
    private static final String deletGroupFromUsrRolesSql =
        "delete from CAS_SEC_USER_GROUP_ML where group_id = (select group_id from CAS_SEC_GROUP_MT  where group_name = ?)";

    /**
     * The id comes from the sequence inside the statement and create_date from the database clock;
     * callers bind only name, description and creating user, in that order.
     */
    private static final String insertGrp =
        "insert into CAS_SEC_GROUP_MT (group_id, group_name, description, create_user, create_date) " + 
        " values (CAS_SEC_GROUP_MT_seq.nextval,?,?,?,sysdate)";

    /**
     * If no application has the given name, the scalar subquery yields NULL, so the group's
     * application_id is cleared rather than the update failing; every row with the group name is
     * updated.
     */
    private static final String assgnAppToGrp =
        "update CAS_SEC_GROUP_MT set application_id = (select application_id from CAS_SEC_APPLICATION_MT WHERE application_name = ?)," +
        "last_update_user = ?," +
        "last_update_date = sysdate " + 
         " WHERE group_name = ?";
    
    /**
     * The nested select turns the stored application_id into its name; a group with no application
     * gets a null application_name.
     */
    private static final String groupSelectByName =
        " select A.group_id,A.group_name,A.description,A.create_user,A.last_update_user," +
        " (select application_name from CAS_SEC_APPLICATION_MT WHERE application_id = A.application_id) as application_name" +
        " from CAS_SEC_GROUP_MT A where A.group_name = ?";
    
    private static final String selGroupDesc =
        "select description from CAS_SEC_GROUP_MT where group_name = ?";
    
    /**
     * Both ids are looked up by name inside the insert; a name that matches nothing gives NULL for
     * that column instead of skipping the insert.
     */
    private static final String assgnValToGrp =
        "insert into CAS_SEC_GROUP_VALIDATOR_ML (group_id, validator_id, create_user, create_date) " + 
        " values ((select group_id from CAS_SEC_GROUP_MT where group_name = ?),(select validator_id from cas_validator_mz where validator_name = ?) , ?, sysdate)";

    private static final String userSelect =
        "select GROUP_ID from CAS_SEC_USER_GROUP_ML where user_id = ?";

    /* group list select leaves out the
     * group description field
     */
    private static final String groupListselect =
        "select group_id, group_name from CAS_SEC_GROUP_MT where group_name like ? order by 2";

    /**
     * Only the presence of a row matters; the selected constant is never read.
     */
    private static final String selectExists =
        "select 1 from CAS_SEC_GROUP_MT where group_name = ?";
    
    /**
     * Like the plain list query but limited to groups owned by the named application; distinct
     * drops repeated id-name pairs, and order by 2 sorts by group name.
     */
    private static final String groupListselectForApp =
        "select distinct group_id, group_name from CAS_SEC_GROUP_MT where application_id = (select application_id from cas_sec_application_mt where application_name = ?) and group_name like ? order by 2";

    /**** Hierarchical Permissions *****/
    private static final String selelctIsMember =
        "select * from (" +
        "select grp.group_name parent, usr.user_name child, grp.group_id  " +
        "from CAS_SEC_USER_GROUP_ML l join CAS_SEC_USER_MT usr on l.user_id = usr.user_id  " +
        "join CAS_SEC_GROUP_MT grp on l.group_id = grp.group_id " +
        "union " +
        "select p.group_name parent, c.group_name child, p.group_id  " +
        "from CAS_SEC_GROUP_HIERARCHY_ML l join CAS_SEC_GROUP_MT p on l.parent_group_id = p.group_id " +
        "join CAS_SEC_GROUP_MT c on l.child_group_id = c.group_id ) " +
        "where parent = ? and child = ?";

    /**
     * Same union as selelctIsMember, which joins direct user-in-group links and direct
     * group-in-group links into parent/child name pairs with the parent's id, but filtered only on
     * child, so it lists every direct parent of a user or group name. Because users and groups
     * share the child column, a user and a group with the same name both match.
     */
    private static final String selelctIsMemberStart =
        "select * from (" +
        "select grp.group_name parent, usr.user_name child, grp.group_id  " +
        "from CAS_SEC_USER_GROUP_ML l join CAS_SEC_USER_MT usr on l.user_id = usr.user_id  " +
        "join CAS_SEC_GROUP_MT grp on l.group_id = grp.group_id " +
        "union " +
        "select p.group_name parent, c.group_name child, p.group_id  " +
        "from CAS_SEC_GROUP_HIERARCHY_ML l join CAS_SEC_GROUP_MT p on l.parent_group_id = p.group_id " +
        "join CAS_SEC_GROUP_MT c on l.child_group_id = c.group_id ) " +
        "where child = ?";

    /**
     * One level of the hierarchy: the direct parent groups of the group whose id is bound. Callers
     * recurse on the returned parent ids to climb further.
     */
    private static final String selectIsMemberRecurse =
        "select p.group_name parent, c.group_name child, p.group_id " +
        "from CAS_SEC_GROUP_HIERARCHY_ML l join CAS_SEC_GROUP_MT p on l.parent_group_id = p.group_id " +
        "join CAS_SEC_GROUP_MT c on l.child_group_id = c.group_id " +
        "where c.group_id = ?";

    /**
     * Groups the named user belongs to directly, kept only when the group is attached to the named
     * application, each with its permission mask.
     */
    private static final String selelctPermissionUser =
        "select grp.group_id, PERMISSION_MASK as permission " +
        " from CAS_SEC_USER_GROUP_ML l join CAS_SEC_USER_MT usr on l.user_id = usr.user_id " +
        " join CAS_SEC_GROUP_MT grp on l.group_id = grp.group_id" +
        " join CAS_SEC_APPLICATION_MT app on grp.application_id = app.application_id " + 
        " where usr.user_name = ? and app.application_name = ?";

    /**
     * Direct parents of the bound group, kept only when the parent belongs to the named
     * application; a parent in another application is dropped, and its own ancestors are then
     * never reached through it.
     */
    private static final String selectPermissionGroup =
        "select p.group_id, PERMISSION_MASK as permission " + 
        "from CAS_SEC_GROUP_HIERARCHY_ML l join CAS_SEC_GROUP_MT p on l.parent_group_id = p.group_id " +
        "join CAS_SEC_APPLICATION_MT app on p.application_id = app.application_id " + 
        "where l.child_group_id = ? and app.application_name = ?";

    private static final String selectSinglePermissionGroup =
        "select PERMISSION_MASK from CAS_SEC_GROUP_MT where group_id = ?";

    /**** Collections Calls ****/
    private static final String insertUserIntoGroup =
        "insert into CAS_SEC_USER_GROUP_ML (user_group_id, group_id, user_id, create_user, create_date) " +
        " (select CAS_SEC_USER_GROUP_ML_seq.nextval, group_id,?,?,sysdate from CAS_SEC_GROUP_MT where group_name = ?)";

    /**
     * Parameter 1 is the child group id and parameter 3 the parent group's name. As with the user
     * insert above, an unknown group name makes the select return no rows, so nothing is inserted
     * and no error is raised.
     */
    private static final String insertGroupIntoGroup =
        "insert into CAS_SEC_GROUP_HIERARCHY_ML (group_hierarchy_id, parent_group_id, child_group_id, create_user, create_date) " +
        " (select CAS_SEC_GROUP_HIERARCHY_ML_seq.nextval,group_id,?,?,sysdate from CAS_SEC_GROUP_MT where group_name = ?)";

    /**
     * Uses IN subqueries, so every user and every group carrying the given names is matched; when
     * either name is unknown the statement deletes zero rows rather than failing.
     */
    private static final String deleteUserFromGroup =
        "delete from CAS_SEC_USER_GROUP_ML HI " +
        " where hi.user_id in (select user_id from  CAS_SEC_USER_MT u where u.user_name = ?)" +
        " and" +
        "   hi.group_id in (select group_id from CAS_SEC_GROUP_MT g where g.group_name = ?) ";

    private static final String deleteUserFromGroups =
        "delete from CAS_SEC_USER_GROUP_ML ug" +
        " where ug.user_id in (select user_id from CAS_SEC_USER_MT u where u.user_name = ?) ";

    /**
     * Parameter 1 names the child group and parameter 2 the parent. The equality subqueries expect
     * each name to match at most one group.
     */
    private static final String deleteGroupFromGroup =
        "delete from CAS_SEC_GROUP_HIERARCHY_ML  " +
        " where CHILD_GROUP_ID = (select group_id from CAS_SEC_GROUP_MT  where group_name = ?) and  " +
        " PARENT_GROUP_ID = (select group_id from CAS_SEC_GROUP_MT  where group_name = ?) ";

    private static final String selectGroupMembers =
        " select p.group_name parent, c.group_name member_name from CAS_SEC_GROUP_HIERARCHY_ML l " + 
        " join CAS_SEC_GROUP_MT p on l.parent_group_id = p.group_id " + 
        " join CAS_SEC_GROUP_MT c on l.child_group_id = c.group_id" + 
        " where p.group_name = ?";

    /**
     * Ends at "in " so that getChildUsers can append a parenthesised placeholder list sized to its
     * input before preparing the statement.
     */
    private static final String selectGroupUsers =
        "select grp.group_name parent, usr.user_name member_name" +
        " from CAS_SEC_USER_GROUP_ML l " +
        " join CAS_SEC_USER_MT usr on l.user_id = usr.user_id " +
        " join CAS_SEC_GROUP_MT grp on l.group_id = grp.group_id " + 
        " where group_name in ";

    private static final String updateDescription =
        "update CAS_SEC_GROUP_MT set description = ?," +
        "last_update_user = ?," +
        "last_update_date = sysdate " + 
         " WHERE group_name = ?";
    
    private static final String updatePermission =
        "update CAS_SEC_GROUP_MT set permission_mask = ?," +
        "last_update_user = ?," +
        "last_update_date = sysdate " + 
         " WHERE group_name = ?";
    
    private static final String selectGrpProfile =
        "select CAS_SEC_GROUP_MT set description = ?," +
        "last_update_user = ?," +
        "last_update_date = sysdate " + 
         " WHERE group_name = ?";
    
    /**
     * Changes the validator of an existing link row only; a group with no link row stays without
     * one, and the update simply affects zero rows.
     */
    private static final String updateGrpValidator =
        "update CAS_SEC_GROUP_VALIDATOR_ML set validator_id = (select validator_id from cas_validator_mz where validator_name = ?)," +
        "last_update_user = ?," +
        "last_update_date = sysdate " + 
         " WHERE group_id = (select group_id from CAS_SEC_GROUP_MT  where group_name = ?)";
    
    private static final Logger logger = Logger.getLogger(GroupSecurityDao.class);

    public GroupSecurityDao() {
    }

    /**
     * The connection goes to BaseDAO; every method here runs its statements on the inherited conn
     * field.
     */
    public GroupSecurityDao(Connection con) {
        super(con);
    }

    /**
     * Looks a group up by id. Returns null both when no row matches and when the query throws, so
     * a missing group and a database error look the same to the caller and differ only in the log.
     */
    public Group getGroup(int group_id) {

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {

            ps = conn.prepareStatement( select );
            ps.setInt( 1, group_id );
            rs = ps.executeQuery();

            if ( ! rs.next() ) return null;

            Group grp = new Group();
            grp.setGroupId( group_id );
            grp.setName( rs.getString( 2 ) );

            return grp;

        } catch ( Exception e ) {
            logger.error( "Could not get Group " + group_id, e );
        } finally {
            close( rs );
            close( ps );
        }

        return null;
    }

    /**
     * Same as getGroup(int) but keyed by name, with the id read from the row. If several rows
     * share the name, only the first returned is used.
     */
    public Group getGroup (String group_name) {

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {

            ps = conn.prepareStatement( selectByName );
            ps.setString( 1, group_name );
            rs = ps.executeQuery();

            if ( ! rs.next() ) return null;

            Group grp = new Group();
            grp.setGroupId( rs.getInt( 1 ) );
            grp.setName( rs.getString( 2 ) );

            return grp;

        } catch ( Exception e ) {
            logger.error( "Could not get Group by name "  + group_name, e );
        } finally {
            close( rs );
            close( ps );
        }

        return null;
    }
    
    /**
     * Unlike the getGroup lookups, failures propagate: any exception is logged and rethrown, so a
     * false result means the query ran and found no row.
     */
    public boolean groupExist (String groupName) throws SQLException, Exception {

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {

            ps = conn.prepareStatement( selectExists );
            ps.setString( 1, groupName );
            rs = ps.executeQuery();

            if ( ! rs.next() ) return false;

            return true;

        } catch (SQLException e) {
            logger.error( "Could not verify existinace of Group " + e );
            throw e;
            
        } catch ( Exception e ) {
            logger.error( "Could not verify existinace of Group " + groupName, e );
            throw e;
            
        } finally {
            close( rs );
            close( ps );
        }

    }

    /**
     * str is bound as the LIKE pattern, so the caller supplies any wildcards; for example "adm%"
     * returns groups whose names start with adm, sorted by name. Failures are logged and leave a
     * partial or empty list.
     */
    public List getGroupList( String str, int maxRows) {

        PreparedStatement ps = null;
        ResultSet rs = null;

        List gList = new ArrayList();

        try {

            ps = conn.prepareStatement( groupListselect );
            ps.setString( 1, str );
            // A non-positive maxRows leaves the statement's row limit unset, which under JDBC
            // means no limit.
            if ( maxRows > 0 )
                ps.setMaxRows( maxRows );

            rs = ps.executeQuery();

            while ( rs.next() ) {
                Group grp = new Group();
                grp.setGroupId( rs.getInt( 1 ) );
                grp.setName( rs.getString( 2 ) );

                gList.add( grp );
            }

        } catch ( Exception e ) {
            logger.error( "Could not get Group list for " + str, e );
        } finally {
            close( rs );
            close( ps );
        }

        return gList;
    }

    /*
     * Group argument is the group we are looking for
     * first child is the group we are starting in
     */
    private boolean isMemberRecursive( String group, String firstChild, int group_id ) {

        // Each call issues one query for the parents of group_id and recurses depth-first, so
        // every level keeps its own statement and result set open until it returns.
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {

            ps = conn.prepareStatement( selectIsMemberRecurse );
            ps.setInt( 1, group_id );
            rs = ps.executeQuery();

            while ( rs.next() ) {
                String parent_group = rs.getString( 1 );
                int parent_group_id = rs.getInt( 3 );

                // A hit on the target name ends the whole search with true, unwinding through
                // every caller.
                if ( parent_group.equals( group ) ) {
                    return true;
                } else if ( parent_group.equals( firstChild ) ) {
                    continue;
                } else {
                    // Example: links Admins above Staff above Ops, isMember("Admins", "Ops",
                    // true). The start query finds Staff with its id; Staff is not Admins, so this
                    // method runs on Staff's id, reads parent Admins and returns true.
                    if ( isMemberRecursive( group, firstChild, parent_group_id ) )
                        return true;
                }

            }

            return false;

        } catch ( Exception e ) {
            logger.error( "Could not verify if " + firstChild + " is in " + group, e );
            // Swallowing the error yields false, so a database failure partway up looks like
            // non-membership.
            return false;
        }  finally {
            close( rs );
            close( ps );
        }
    }

    /**
     * For every direct group of the user in the application, collects that group's own mask and
     * the merged masks of its ancestors in the same application, then merges the whole list once.
     * Example: user in G1 (mask a) whose only parent P (mask b) is in the app: the list holds a,
     * then getGroupPermissions(G1), which is itself the merge of b and whatever the empty parent
     * search of P returns.
     */
    public Base64Permission getPermission( String username, String appName ) {

        PreparedStatement ps = null;
        ResultSet rs = null;

        List merges = new ArrayList();

        try {

            ps = conn.prepareStatement( selelctPermissionUser );
            ps.setString( 1, username );
            ps.setString( 2, appName );

            rs = ps.executeQuery();

            while ( rs.next() ) {
                int group_id = rs.getInt( 1 );
                // The mask column is read as a string and wrapped as it is; its format is whatever
                // Base64Permission accepts.
                merges.add( new Base64Permission( rs.getString( 2 ) ) );
                //selects lists of group permissions by recursively 
                //calling group method
                Base64Permission currPerms =
                    getGroupPermissions( group_id, appName );

                // A null here can only come from mergePermissions; such a result is left out of
                // the list.
                if ( currPerms != null ) {
                    merges.add( currPerms );
                }

            }

        } catch ( Exception e ) {
            // On failure, the masks collected before the error are still merged and returned.
            logger.error( "Could net getPermissions", e );
        } finally {
            close( rs );
            close( ps );
        }

        return Base64Permission.mergePermissions( merges );
    }

    /**
     * Recursive step of getPermission: for the given group, adds each parent's mask in the
     * application and then that parent's own ancestors, depth-first. A group with no qualifying
     * parents yields the merge of an empty list.
     */
    private Base64Permission getGroupPermissions( int group_id, String app ) {

        PreparedStatement ps = null;
        ResultSet rs = null;

        List merges = new ArrayList();

        try {

            ps = conn.prepareStatement( selectPermissionGroup );
            ps.setInt( 1, group_id );
            ps.setString( 2, app );

            rs = ps.executeQuery();

            while ( rs.next() ) {
                int parent_group_id = rs.getInt( 1 );
                merges.add( new Base64Permission( rs.getString( 2 ) ) );
                Base64Permission currPerms =
                    getGroupPermissions( parent_group_id, app );

                if ( currPerms != null ) {
                    merges.add( currPerms );
                }

            }

        } catch ( Exception e ) {
            logger.error( "Could net getPermissions", e );
        } finally {
            close( rs );
            close( ps );
        }

        return Base64Permission.mergePermissions( merges );
    }

    /**
     * Returns the group's stored mask string with no parents merged in; null when the id is
     * unknown, the column is null or the query fails.
     */
    public String getGroupPermission( int group_id ) {

        PreparedStatement ps = null;
        ResultSet rs = null;

        String perm = null;

        try {

            ps = conn.prepareStatement( selectSinglePermissionGroup );
            ps.setInt( 1, group_id );

            rs = ps.executeQuery();

            if ( rs.next() ) {
                perm =  rs.getString( 1 );
            }

        } catch ( Exception e ) {
            logger.error( "Could not getPermissions", e );
        } finally {
            close( rs );
            close( ps );
        }


        return perm;

    }

    /**
     * firstChild may be a user name or a group name, because both queries read the combined user
     * and group link rows. With rec false only a direct link from firstChild to group counts; with
     * rec true ancestors at any depth count.
     */
    public boolean isMember( String group, String firstChild, boolean rec ) {

        PreparedStatement ps = null;
        ResultSet rs = null;

        if ( rec ) { 

            try {

                String toUse =  selelctIsMemberStart;

                ps = conn.prepareStatement( toUse );
                ps.setString( 1, firstChild );

                rs = ps.executeQuery();

                // Each direct parent is first compared by name, then its ancestors are searched
                // from its id before the next parent is tried.
                while ( rs.next() ) {

                    String parent = rs.getString( 1 );
                    int group_id = rs.getInt( 3 );

                    if ( parent.equals( group ) ) return true;

                    if ( isMemberRecursive( group, firstChild, group_id ) )
                        return true;

                }

            } catch ( Exception e ) {
                // The error is logged and control falls through to the false below.
                logger.error( "Could not verify if " + firstChild + " is in " + group, e );
            } finally {
                close( rs );
                close( ps );
            }


            return false;

        } else {
            try {

                String toUse =  selelctIsMember;

                ps = conn.prepareStatement( toUse );
                ps.setString( 1, group );
                ps.setString( 2, firstChild );
                rs = ps.executeQuery();

                // Any matching row is enough to prove a direct link.
                if ( ! rs.next() ) return false;

                return true;

            } catch ( Exception e ) {
                logger.error( "Could not verify if " + firstChild + " is in " + group, e );
            } finally {
                close( rs );
                close( ps );
            }

            return false;
        }
    }

    /**
     * Appends to the caller's list every ancestor group of group_id, depth-first, with name and id
     * set. The list is not checked for duplicates, so a group reachable by two paths is added
     * twice. Parents named like userName are neither added nor climbed.
     */
    public void getGroupsRecursive( List groups, String userName, int group_id ) {

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = conn.prepareStatement( selectIsMemberRecurse );
            ps.setInt( 1, group_id );

            rs = ps.executeQuery();

            while ( rs.next() ) {
                Group toAdd = new Group();

                String parent = rs.getString( 1 );
                toAdd.setName( parent );

                int next_group_id = rs.getInt( 3 );
                toAdd.setGroupId( next_group_id );

                if ( ! parent.equals( userName ) ) {
                    groups.add( toAdd );
                    getGroupsRecursive( groups, userName, next_group_id );
                }
            }
        } catch ( Exception e ) {
            logger.error( "Could not get groups for " + userName, e );
        } finally {
            close( rs );
            close( ps );
        }

    }

    /**
     * With rec true, each direct parent of userName is added with its id, followed by all its
     * ancestors via getGroupsRecursive. With rec false only direct parents are returned, and only
     * their names are set. Failures are logged and return whatever was gathered so far.
     */
    public List getGroups( String userName, boolean rec ) {

        PreparedStatement ps = null;
        ResultSet rs = null;

        List groups = new ArrayList();

        if ( rec ) { 
            try  {
                ps = conn.prepareStatement( selelctIsMemberStart );
                ps.setString( 1, userName );

                rs = ps.executeQuery();

                while ( rs.next() ) {
                    String parent = rs.getString( 1 );

                    int group_id = rs.getInt( 3 );

                    Group toAdd = new Group();
                    toAdd.setName( parent );
                    toAdd.setGroupId( group_id );

                    groups.add( toAdd );

                    // Ancestors are appended right after the group they start from, so the list is
                    // ordered depth-first per direct group.
                    getGroupsRecursive( groups, userName, group_id );

                }
            } catch ( Exception e ) {
                logger.error( "Could not get groups for " + userName, e );
            } finally {
                close( rs );
                close( ps );
            }


            return groups;

        } else {
            try {
                ps = conn.prepareStatement( selelctIsMemberStart );
                ps.setString( 1, userName );

                rs = ps.executeQuery();

                while ( rs.next() ) {
                    Group toAdd = new Group();
                    toAdd.setName( rs.getString( 1 ) );

                    groups.add( toAdd );
                }
            } catch ( Exception e ) {
                logger.error( "Could not get groups for " + userName, e );
            } finally {
                close( rs );
                close( ps );
            }

            return groups;

        }

    }

    /**
     * Inserts the row and then writes the sequence-assigned id back into the passed Group. Both
     * statements must run on this connection in this order, since currval reads the session's last
     * nextval.
     */
    public void insertGroup( Group group ) throws SQLException, Exception {

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {

            ps = conn.prepareStatement( insertGrp );

            ps.setString( 1, group.getName() );

            String desc = group.getDescription();
            // A null description is bound as an explicit SQL NULL of VARCHAR type.
            if ( desc == null )
                ps.setNull(  2, java.sql.Types.VARCHAR );
            else
                ps.setString( 2, desc );                

            ps.setString( 3, group.getUser() );

            ps.executeUpdate();

            // The insert statement is closed before ps is reused, because the finally block only
            // closes whichever statement ps holds last.
            ps.close();

            ps = conn.prepareStatement( idSelect );
            rs = ps.executeQuery();

            // If the sequence query returns no row, the Group keeps its previous id and only the
            // log shows it.
            if ( rs.next() ) {
                group.setGroupId( rs.getInt( 1 ) );
            } else {
                logger.error( "Could not get User Id from Sequence" );
            }

        } catch ( SQLException e ) {
            logger.error( "Could not insertGroup.", e );
            throw e;
        } catch ( Exception e ) {
            logger.error( "Could not insertGroup.", e );
            throw e;
        } finally {
            close( rs );
            close( ps );
        }

    }

    /**
     * Returns Integer group ids of the user's direct memberships only; empty when the user has
     * none or the query fails.
     */
    public List getGroupsForUser( int user_id ) {

        PreparedStatement ps = null;
        ResultSet rs = null;

        List groups = new ArrayList();

        try {
            ps = conn.prepareStatement( userSelect );

            ps.setInt( 1, user_id );

            rs = ps.executeQuery();

            while ( rs.next() ) {
                groups.add( new Integer( rs.getInt( 1 ) ) );
            }

        } catch ( Exception e ) {
            logger.error( "Could not get Groups for user " + user_id, e );
        } finally {
            close( rs );
            close( ps );
        }

        return groups;

    }
    
    /**
     * A failure here is logged and rethrown.
     */
    public void deleteGroupFromSecurity( String groupName ) throws SQLException {

        PreparedStatement ps = null;

        try {
            // Deletes every group row with this name; link rows that refer to the group are not
            // touched here.
            ps = conn.prepareStatement( deleteGroupFrmSecSql );

            ps.setString( 1, groupName );

            ps.executeUpdate();
        } catch ( SQLException e ) {
            logger.error( "Could not delete group " + groupName, e );
            throw e;
        } finally {
            close( ps );
        }
    }

  
    /**
     * Removes validator links and user memberships before the group row, because both deletes find
     * the group id by name and would match nothing once the row is gone. Hierarchy links are not
     * touched. Any failure is logged and rethrown, and earlier steps are not undone here.
     */
    public void deleteGroup( String groupName ) throws SQLException, Exception {

        try {
        	deleteGroupFromValidator( groupName );
        	deletGroupFromUserRoles( groupName );
            deleteGroupFromSecurity( groupName );

        } catch ( SQLException e ) {
            logger.error( "Could not delete group " + groupName, e );
            throw e;
        } catch ( Exception e) {
        	e.printStackTrace();
        	logger.error( "Could not delete user.", e );
        	throw e;
        }
    }

    /**
     * user_id is the member and user the name recorded as creator. Nothing here checks for an
     * existing membership, so a repeated call inserts another link row unless the schema prevents
     * it.
     */
    public void addUserToGroup( String groupName, int user_id, String user ) throws SQLException, Exception {

        PreparedStatement ps = null;

        try {
            ps = conn.prepareStatement( insertUserIntoGroup );
            ps.setInt( 1, user_id );

            ps.setString( 2, user );

            ps.setString( 3, groupName );

            ps.executeUpdate();

        } catch ( SQLException e ) {
            logger.error( "Could not set Group for user " + user_id, e );
            throw e;
        } catch ( Exception e ) {
            logger.error( "Could not set Group for user " + user_id, e );
            throw e;
        } finally {
            close( ps );
        }
    }

    /**
     * toName is the parent group's name and group_id the child's id; the link is recorded with
     * user as creator.
     */
    public void addGroupToGroup( String toName, int group_id, String user) throws SQLException, Exception {

        PreparedStatement ps = null;

        try {
            ps = conn.prepareStatement( insertGroupIntoGroup );
            ps.setInt( 1, group_id );

            ps.setString( 2, user );

            ps.setString( 3, toName );

            ps.executeUpdate();

        } catch ( SQLException e ) {
            logger.error( "Could not set Group for group " + group_id, e );
            throw e;
        } catch ( Exception e ) {
            logger.error( "Could not set Group for group " + group_id, e );
            throw e;
        }finally {
            close( ps );
        }
    }

    /**
     * Removes the child group named userName from the parent named fromName; the child is bound
     * first. Returns the number of rows deleted, 0 when no link matched, or -1 after a logged
     * failure.
     */
    public int deleteGroupFromGroup( String fromName, String userName ) {

        PreparedStatement ps = null;

        int rc = -1;

        try {
            ps = conn.prepareStatement( deleteGroupFromGroup );

            ps.setString( 1, userName );
            ps.setString( 2, fromName );

            rc = ps.executeUpdate();

        } catch ( Exception e ) {
            logger.error( "Could not delete Group for group " + userName, e );
            return rc;
        } finally {
            close( ps );
        }

        return rc;

    }

    /**
     * Returns the number of link rows deleted; SQL errors are logged and rethrown rather than
     * mapped to -1.
     */
    public int deleteUserFromGroup( String groupName, String userName) throws SQLException {

        PreparedStatement ps = null;

        int rc = -1;

        try {
            ps = conn.prepareStatement( deleteUserFromGroup );

            ps.setString( 1, userName );
            ps.setString( 2, groupName );

            rc = ps.executeUpdate();

        } catch ( SQLException e ) {
            logger.error( "Could not delete Group for user " + userName, e );
            throw e;
        } finally {
            close( ps );
        }

        return rc;

    }

    /**
     * Returns names of direct child groups only; member users are not included, and deeper
     * descendants are not followed.
     */
    public List getChildGroups( String groupName ) {

        PreparedStatement ps = null;
        ResultSet rs = null;

        List childGroups = new ArrayList();

        try {
            ps = conn.prepareStatement( selectGroupMembers );

            ps.setString( 1, groupName );

            rs = ps.executeQuery();

            while ( rs.next() ) {
                childGroups.add( rs.getString( 2 ) );
            }

        } catch ( Exception e ) {
            logger.error( "Could not get Groups for parent group " + groupName, e );
        } finally {
            close( rs );
            close( ps );
        }

        return childGroups;
    }

    /**
     * Returns user names directly linked to any of the given groups, one entry per link, so a user
     * in two listed groups appears twice.
     */
    public List getChildUsers( List groupNames ) {

        PreparedStatement ps = null;
        ResultSet rs = null;

        List childUsers =  new ArrayList();

        try {

            // Null or empty input returns early, since an IN list needs at least one placeholder.
            if ( groupNames == null || groupNames.size() < 1) return childUsers;

            StringBuffer toUse =
                new StringBuffer();

            toUse.append( selectGroupUsers );
            toUse.append( " ("  );
            // Example: three names give " (?,?,?)": the loop writes "?," twice and the final
            // append adds the last "?)".
            for ( int i = 0; i < groupNames.size() - 1; i++ ) {
                toUse.append( "?," );
            }
            toUse.append( "?)"  );

            ps = conn.prepareStatement( toUse.toString() );
            for ( int i = 0; i < groupNames.size(); i++ ) {
                // Elements are bound through toString, so any element type is accepted; JDBC
                // parameter indexes start at 1.
                ps.setString( i + 1, groupNames.get( i ).toString() );
            }

            rs = ps.executeQuery();

            while ( rs.next() ) {
                childUsers.add( rs.getString( 2 ) );
            }

        } catch ( Exception e ) {
            logger.error( "Could not get Users for parent list ", e );
        } finally {
            close( rs );
            close( ps );
        }

        return childUsers;
    }

	/**
	 * Points the group at the application named applicationName and records group.getUser() as
	 * last updater, with a null user bound as SQL NULL; the row is found by group.getName().
	 */
	public void assignApplicationToGroup(String applicationName, Group group) throws SQLException, Exception {
		
		PreparedStatement ps = null;
		
		try {
			ps = conn.prepareStatement(assgnAppToGrp);
			
            ps.setString( 1, applicationName );
            
            String user = group.getUser();
            if ( user == null )
                ps.setNull(  2, java.sql.Types.VARCHAR );
            else
                ps.setString( 2, user );
            
            ps.setString( 3, group.getName() );
            
            ps.executeUpdate();
            ps.close();
			
		} catch (SQLException e) {
			logger.error("Exception", e);
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			throw e;
		} finally {
			close(ps);
		}
		
	}
	
	/**
	 * Links the group to the named validator with group.getUser() as creator; parameters follow
	 * the insert's column order: group name, validator name, user.
	 */
	public void assignValidatorToGroup(String validatorName, Group group) throws SQLException, Exception {
		
		PreparedStatement ps = null;
		
		try {
			ps = conn.prepareStatement(assgnValToGrp);

			ps.setString( 1, group.getName() );
			ps.setString( 2, validatorName );
            
            String user = group.getUser();
            if ( user == null )
                ps.setNull(  3, java.sql.Types.VARCHAR );
            else
                ps.setString( 3, user );
            
            
            ps.executeUpdate();
            ps.close();
			
		} catch (SQLException e) {
			logger.error("Exception", e);
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			throw e;
		} finally {
			close(ps);
		}
		
	}
	
    /**
     * Must run before the group row is deleted, since the group id is found by name; the equality
     * subquery expects at most one group with that name.
     */
    public void deleteGroupFromValidator( String groupName ) throws SQLException, Exception {
        PreparedStatement ps = null;

        try {
            ps = conn.prepareStatement( deleteGroupFromValidatorSql );
            ps.setString( 1, groupName );
            ps.executeUpdate();

        }catch ( SQLException e ) {
        	e.printStackTrace();
            logger.error( "Could not delete validator for group" + groupName, e );
            throw e;
        } catch (Exception e ) {
        	e.printStackTrace();
            logger.error( "Could not delete validator for group" + groupName, e );
            throw e;
        }
        finally {
            close( ps );
        }
    }

    /**
     * Same rule as deleteGroupFromValidator, applied to user membership rows.
     */
    public void deletGroupFromUserRoles( String groupName ) throws SQLException, Exception {
            PreparedStatement ps = null;
            try {
                ps = conn.prepareStatement( deletGroupFromUsrRolesSql );
                ps.setString( 1, groupName );
                ps.executeUpdate();

            } catch ( SQLException e ) {
            	e.printStackTrace();
                logger.error( "Could not delete user roles for group" + groupName, e );
                throw e;
            } catch ( Exception e ) {
            	e.printStackTrace();
                logger.error( "Could not delete user roles for group" + groupName, e );
                throw e;
            } finally {
                close( ps );
            }
    }

    /**
     * Like getGroupList but limited to one application, and unlike it, failures are logged and
     * rethrown.
     */
    public List getGroupListForApplication(String appName, String str, int maxRows) throws SQLException, Exception {

        PreparedStatement ps = null;
        ResultSet rs = null;

        List gList = new ArrayList();

        try {

            ps = conn.prepareStatement( groupListselectForApp );
            ps.setString( 1, appName);
            ps.setString( 2, str );
            if ( maxRows > 0 )
                ps.setMaxRows( maxRows );

            rs = ps.executeQuery();

            while ( rs.next() ) {
                Group grp = new Group();
                grp.setGroupId( rs.getInt( 1 ) );
                grp.setName( rs.getString( 2 ) );

                gList.add( grp );
            }

        } catch (SQLException e) {
        	logger.error( "Could not get Group list for application and expression" + appName + "," + str , e );
        	throw e;

        } catch ( Exception e ) {
            logger.error( "Could not get Group list for application and expression "+ appName + "," + str, e  );
            throw e;
        } finally {
            close( rs );
            close( ps );
        }

        return gList;
    }

	/**
	 * Zero matching rows is not treated as an error; the update count is ignored.
	 */
	public void updateDescription(String groupName, String description, String user) throws SQLException, Exception {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(updateDescription);

            ps.setString( 1, description );
            ps.setString( 2, user );
            ps.setString( 3, groupName );

            ps.executeUpdate();

        } catch ( SQLException e ) {
        	e.printStackTrace();
            logger.error( "Could not update description for group" + groupName, e );
            throw e;
        } catch ( Exception e ) {
        	e.printStackTrace();
            logger.error( "Could not update description for group" + groupName, e );
            throw e;
        } finally {
            close( ps );
        }		
	}
	
	/**
	 * Stores permissionMask as given; it is the string getGroupPermission later returns for this
	 * group.
	 */
	public void updatePermission(String groupName, String permissionMask, String user) throws SQLException, Exception {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(updatePermission);

            ps.setString( 1, permissionMask );
            ps.setString( 2, user );
            ps.setString( 3, groupName );

            ps.executeUpdate();

        } catch ( SQLException e ) {
        	e.printStackTrace();
            logger.error( "Could not update permission for group" + groupName, e );
            throw e;
        } catch ( Exception e ) {
        	e.printStackTrace();
            logger.error( "Could not update permission for group" + groupName, e );
            throw e;
        } finally {
            close( ps );
        }		
	}

    /**
     * Deletes every group membership of users with this name; group hierarchy rows are unaffected.
     */
    public void deleteUserFromGroups(String userName) throws SQLException {

        PreparedStatement ps = null;

        try {
            ps = conn.prepareStatement( deleteUserFromGroups);
            ps.setString( 1, userName );

            ps.executeUpdate();

        } catch ( SQLException e ) {
        	e.printStackTrace();
            logger.error( "Could not delete user groups for user" + userName, e );
            throw e;
        } finally {
            close( ps );
        }
    }

    /**
     * Returns a fixed 11-slot array: 0 id, 1 name, 2 description, 3 application name, 4 to 8
     * always "N", 9 creator, 10 last updater. When no group matches, every slot stays null instead
     * of the call failing.
     */
    public String[] getGroupByName(String groupName) throws SQLException, Exception {
    	
		PreparedStatement ps = null;
		ResultSet rs = null;
		
        String[] value = new String[11];
		try {
			ps = conn.prepareStatement(groupSelectByName);
			
            ps.setString( 1, groupName );
            
            rs = ps.executeQuery();
            
            if (rs.next()) {
            	// The id is turned into a decimal string so that every slot holds a String.
            	value[0] = String.valueOf(rs.getInt("GROUP_ID"));
            	
                value[1] = rs.getString("GROUP_NAME");
                
                value[2] = rs.getString("DESCRIPTION");
                
                value[3] = rs.getString("APPLICATION_NAME");
                
                value[4] = "N";
                value[5] = "N";
                value[6] = "N";
                value[7] = "N";
                value[8] = "N";                
                
                value[9] = rs.getString("CREATE_USER");
                
                value[10] = rs.getString("LAST_UPDATE_USER");                
            }			
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error( "Could not get group.", e );
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error( "Could not get group.", e );
			throw e;
		} finally {
			close(rs);
			close(ps);
		}
		return value;
    }
    
    /**
     * Returns null when no group has the name or when its description is null.
     */
    public String getGroupDescription (String groupName) throws SQLException, Exception {
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		String description = null;
		
		try {
			ps = conn.prepareStatement(selGroupDesc);
			
            ps.setString( 1, groupName );
            
            rs = ps.executeQuery();
            
            if (rs != null && rs.next()) {                
                description = rs.getString("DESCRIPTION");
            }			
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error( "Could not get group.", e );
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error( "Could not get group.", e );
			throw e;
		} finally {
			close(rs);
			close(ps);
		}
		return description;
    }

	/**
	 * Arguments are bound in the statement's order: validator name, updating user, then group
	 * name.
	 */
	public void updateGroupValidator(String groupName, String validatorName, String user) throws SQLException, Exception {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(updateGrpValidator);

            ps.setString( 1, validatorName );
            ps.setString( 2, user );
            ps.setString( 3, groupName );

            ps.executeUpdate();

        } catch ( SQLException e ) {
        	e.printStackTrace();
            logger.error( "Could not update validator for group" + groupName, e );
            throw e;
        } catch ( Exception e ) {
        	e.printStackTrace();
            logger.error( "Could not update validator for group" + groupName, e );
            throw e;
        } finally {
            close( ps );
        }		
	}

}
