/*
 * Reads and writes security groups through JDBC: group rows, user-to-group links, group-to-group
 * hierarchy links, validator links and permission masks. Each public method prepares one of the
 * fixed SQL strings below on the inherited conn, binds its arguments by position, and closes its
 * result set and statement in a finally block. Membership, ancestor-listing and permission lookups
 * walk the hierarchy upward recursively, running one query per group visited. Lookups such as
 * getGroup, isMember and getGroupList log failures and return null, false or the rows gathered so
 * far, while groupExist, getGroupByName and the write methods log and rethrow. deleteGroup relies
 * on deleting link rows before the group row.
 */
package com.fentaro.security.providers.authentication.dao;

import com.fentaro.security.providers.authentication.manageable.Group;
import com.fentaro.security.providers.util.Base64Permission;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class GroupSecurityDao extends BaseDAO {

    private static final String select = "select group_id, group_name from CAS_SEC_GROUP_MT where group_id = ?";
    private static final String selectByName = "select group_id, group_name from CAS_SEC_GROUP_MT where group_name = ?";
    private static final String selectApp = "select application_id from CAS_SEC_GROUP_MT where group_name = ?";
    /**
     * Reads the current value of the group sequence, which is the id that nextval in insertGrp
     * just drew; it only gives that id on the same connection, after that insert has run.
     */
    private static final String idSelect = "select CAS_SEC_GROUP_MT_seq.currval from dual";
    private static final String deleteGroupFrmSecSql = "delete from CAS_SEC_GROUP_MT where group_name = ?";
    /**
     * Finds the group_id by name through a scalar subquery, so it expects at most one group with
     * that name; if the name is unknown, no rows are deleted.
     */
    private static final String deleteGroupFromValidatorSql = "delete from CAS_SEC_GROUP_VALIDATOR_ML where group_id = (select group_id from CAS_SEC_GROUP_MT  where group_name = ?)";

    private static final String deletGroupFromUsrRolesSql = "delete from CAS_SEC_USER_GROUP_ML where group_id = (select group_id from CAS_SEC_GROUP_MT  where group_name = ?)";
    /**
     * The id comes from the sequence's nextval and create_date from the database clock, so callers
     * bind only name, description and creating user.
     */
    private static final String insertGrp = "insert into CAS_SEC_GROUP_MT (group_id, group_name, description, create_user, create_date)  values (CAS_SEC_GROUP_MT_seq.nextval,?,?,?,sysdate)";

    /**
     * The application is resolved by name; if no application has that name, the subquery yields
     * null and the group ends up with a null application_id.
     */
    private static final String assgnAppToGrp = "update CAS_SEC_GROUP_MT set application_id = (select application_id from CAS_SEC_APPLICATION_MT WHERE application_name = ?),last_update_user = ?,last_update_date = sysdate  WHERE group_name = ?";
    /**
     * The correlated subquery exposes the application as column APPLICATION_NAME for
     * getGroupByName; a group with no application gets null there.
     */
    private static final String groupSelectByName = " select A.group_id,A.group_name,A.description,A.create_user,A.last_update_user, (select application_name from CAS_SEC_APPLICATION_MT WHERE application_id = A.application_id) as application_name from CAS_SEC_GROUP_MT A where A.group_name = ?";


    private static final String selGroupDesc = "select description from CAS_SEC_GROUP_MT where group_name = ?";
    /**
     * Both ids are resolved from names, so the caller binds the group name, the validator name and
     * the creating user, in that order.
     */
    private static final String assgnValToGrp = "insert into CAS_SEC_GROUP_VALIDATOR_ML (group_id, validator_id, create_user, create_date)  values ((select group_id from CAS_SEC_GROUP_MT where group_name = ?),(select validator_id from cas_validator_mz where validator_name = ?) , ?, sysdate)";
    private static final String userSelect = "select GROUP_ID from CAS_SEC_USER_GROUP_ML where user_id = ?";
    /**
     * The caller supplies the whole LIKE pattern, wildcards included; "order by 2" sorts by
     * group_name.
     */
    private static final String groupListselect = "select group_id, group_name from CAS_SEC_GROUP_MT where group_name like ? order by 2";
    private static final String selectExists = "select 1 from CAS_SEC_GROUP_MT where group_name = ?";
    /**
     * Same as groupListselect, but limited to groups whose application has the given name; the
     * application name is bound first and the pattern second.
     */
    private static final String groupListselectForApp = "select distinct group_id, group_name from CAS_SEC_GROUP_MT where application_id = (select application_id from cas_sec_application_mt where application_name = ?) and group_name like ? order by 2";

    /**
     * The inner union lists every direct edge as (parent group name, child name, parent group id):
     * user memberships with the user name as child, and hierarchy links with the child group name
     * as child. Filtering on both names answers direct membership only, and a user and a child
     * group with the same name both match.
     */
    private static final String selelctIsMember = "select * from "
            + "(select grp.group_name parent, usr.user_name child, grp.group_id  from "
            + "CAS_SEC_USER_GROUP_ML l join CAS_SEC_USER_MT usr on l.user_id = usr.user_id "
            + " join CAS_SEC_GROUP_MT grp on l.group_id = grp.group_id "
            + "union "
            + "select p.group_name parent, c.group_name child, p.group_id "
            + " from CAS_SEC_GROUP_HIERARCHY_ML l join CAS_SEC_GROUP_MT p on l.parent_group_id = p.group_id join CAS_SEC_GROUP_MT c on l.child_group_id = c.group_id "
            + ") where parent = ? and child = ?";

    /**
     * Same edge union filtered only by child, so it returns every direct parent of a member,
     * whether that member is a user or a group.
     */
    private static final String selelctIsMemberStart = "select * from "
            + "(select grp.group_name parent, usr.user_name child, grp.group_id  from "
            + "CAS_SEC_USER_GROUP_ML l join CAS_SEC_USER_MT usr on l.user_id = usr.user_id "
            + " join CAS_SEC_GROUP_MT grp on l.group_id = grp.group_id "
            + "union "
            + "select p.group_name parent, c.group_name child, p.group_id "
            + " from CAS_SEC_GROUP_HIERARCHY_ML l join CAS_SEC_GROUP_MT p on l.parent_group_id = p.group_id join CAS_SEC_GROUP_MT c on l.child_group_id = c.group_id "
            + ") where child = ?";

    /**
     * One step up the hierarchy: the parents of the group with the bound id, found through
     * hierarchy links only and never through user memberships.
     */
    private static final String selectIsMemberRecurse = "select p.group_name parent, c.group_name child, p.group_id "
            + "from CAS_SEC_GROUP_HIERARCHY_ML l join CAS_SEC_GROUP_MT p on l.parent_group_id = p.group_id join CAS_SEC_GROUP_MT c on l.child_group_id = c.group_id "
            + "where c.group_id = ?";

    /**
     * Masks of the groups the named user belongs to directly, limited to groups linked to the
     * named application; the inner joins drop any group without a matching application.
     */
    private static final String selelctPermissionUser = "select grp.group_id, PERMISSION_MASK as permission  from CAS_SEC_USER_GROUP_ML l join CAS_SEC_USER_MT usr on l.user_id = usr.user_id "
            + " join CAS_SEC_GROUP_MT grp on l.group_id = grp.group_id join CAS_SEC_APPLICATION_MT app on grp.application_id = app.application_id "
            + " where usr.user_name = ? and app.application_name = ?";

    /**
     * Parents of the bound child group id together with their masks, limited to parents linked to
     * the named application.
     */
    private static final String selectPermissionGroup =
            "select p.group_id, PERMISSION_MASK as permission from "
                    + "CAS_SEC_GROUP_HIERARCHY_ML l join CAS_SEC_GROUP_MT p on l.parent_group_id = p.group_id join CAS_SEC_APPLICATION_MT app on p.application_id = app.application_id "
                    + "where l.child_group_id = ? and app.application_name = ?";

    private static final String selectSinglePermissionGroup =
            "select PERMISSION_MASK from CAS_SEC_GROUP_MT where group_id = ?";


    /**
     * Inserts through a select on the group table, so an unknown group name inserts zero rows
     * without an error, and each group row with that name gets its own link.
     */
    private static final String insertUserIntoGroup = "insert into CAS_SEC_USER_GROUP_ML (user_group_id, group_id, user_id, create_user, create_date)  (select CAS_SEC_USER_GROUP_ML_seq.nextval, group_id,?,?,sysdate from CAS_SEC_GROUP_MT where group_name = ?)";
    /**
     * The group found by name becomes the parent and the bound id the child; as with
     * insertUserIntoGroup, an unknown parent name inserts nothing.
     */
    private static final String insertGroupIntoGroup = "insert into CAS_SEC_GROUP_HIERARCHY_ML (group_hierarchy_id, parent_group_id, child_group_id, create_user, create_date)  (select CAS_SEC_GROUP_HIERARCHY_ML_seq.nextval,group_id,?,?,sysdate from CAS_SEC_GROUP_MT where group_name = ?)";

    private static final String deleteUserFromGroup =
            "delete from CAS_SEC_USER_GROUP_ML HI  where hi.user_id in (select user_id from  CAS_SEC_USER_MT u where u.user_name = ?) and   hi.group_id in (select group_id from CAS_SEC_GROUP_MT g where g.group_name = ?) ";

    private static final String deleteUserFromGroups =
            "delete from CAS_SEC_USER_GROUP_ML ug where ug.user_id in (select user_id from CAS_SEC_USER_MT u where u.user_name = ?) ";

    /**
     * The first placeholder is the child group name and the second the parent group name.
     */
    private static final String deleteGroupFromGroup =
            "delete from CAS_SEC_GROUP_HIERARCHY_ML   where CHILD_GROUP_ID = (select group_id from CAS_SEC_GROUP_MT  where group_name = ?) and   PARENT_GROUP_ID = (select group_id from CAS_SEC_GROUP_MT  where group_name = ?) ";

    private static final String selectGroupMembers =
            " select p.group_name parent, c.group_name member_name from CAS_SEC_GROUP_HIERARCHY_ML l "
                    + " join CAS_SEC_GROUP_MT p on l.parent_group_id = p.group_id "
                    + " join CAS_SEC_GROUP_MT c on l.child_group_id = c.group_id where p.group_name = ?";
    /**
     * Ends with "in " so that getChildUsers can append a parenthesised list of placeholders sized
     * to its input.
     */
    private static final String selectGroupUsers =
            "select grp.group_name parent, usr.user_name member_name from CAS_SEC_USER_GROUP_ML l "
                    + " join CAS_SEC_USER_MT usr on l.user_id = usr.user_id  join CAS_SEC_GROUP_MT grp on l.group_id = grp.group_id "
                    + " where group_name in ";

    private static final String updateDescription = "update CAS_SEC_GROUP_MT set description = ?,last_update_user = ?,last_update_date = sysdate  WHERE group_name = ?";
    private static final String updatePermission = "update CAS_SEC_GROUP_MT set permission_mask = ?,last_update_user = ?,last_update_date = sysdate  WHERE group_name = ?";

    private static final String selectGrpProfile = "select CAS_SEC_GROUP_MT set description = ?,last_update_user = ?,last_update_date = sysdate  WHERE group_name = ?";
    private static final String updateGrpValidator = "update CAS_SEC_GROUP_VALIDATOR_ML set validator_id = (select validator_id from cas_validator_mz where validator_name = ?),last_update_user = ?,last_update_date = sysdate  WHERE group_id = (select group_id from CAS_SEC_GROUP_MT  where group_name = ?)";
    private static final Logger logger = Logger
            .getLogger(GroupSecurityDao.class);

    public GroupSecurityDao() {
    }

    public GroupSecurityDao(Connection conn) {
        super(conn);
    }

    /**
     * Fills only the id and name of the Group. It returns null both when no row matches and when
     * the query fails.
     */
    public Group getGroup(int groupId) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = conn.prepareStatement(select);
            pstmt.setInt(1, groupId);

            rs = pstmt.executeQuery();

            if (rs.next()) {
                Group group = new Group();
                group.setGroupId(groupId);
                group.setName(rs.getString(2));
                return group;
            } else {
                return null;
            }

        } catch (Exception e) {
            logger.error("Could not get Group " + groupId, e);
            return null;
        } finally {

            close(rs);
            close(pstmt);

        }

    }

    /**
     * Fills the id from column 1 and the name from column 2; if several rows share the name, only
     * the first row read is used. Returns null when nothing matches or the query fails.
     */
    public Group getGroup(String name) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = conn.prepareStatement(selectByName);
            pstmt.setString(1, name);

            rs = pstmt.executeQuery();

            if (rs.next()) {
                Group group = new Group();
                group.setGroupId(rs.getInt(1));
                group.setName(rs.getString(2));
                return group;
            } else {
                return null;
            }

        } catch (Exception e) {
            logger.error("Could not get Group by name " + name, e);
            return null;
        } finally {

            close(rs);
            close(pstmt);

        }

    }

    /**
     * Returns true as soon as one row exists for the name. Unlike getGroup, a failure is logged
     * and then propagated to the caller.
     */
    public boolean groupExist(String groupName) throws SQLException, Exception {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = conn.prepareStatement(selectExists);
            pstmt.setString(1, groupName);

            rs = pstmt.executeQuery();

            if (rs.next()) {
                return true;
            } else {
                return false;
            }

        } catch (SQLException sqlException) {
            logger.error("Could not verify existinace of Group "
                    + sqlException);
            throw sqlException;
        } catch (Exception exception) {
            logger.error("Could not verify existinace of Group "
                    + groupName, exception);
            throw exception;
        } finally {

            close(rs);
            close(pstmt);

        }

    }

    /**
     * Lists groups whose names match a LIKE pattern, sorted by name. For example, the pattern
     * "ADM%" with max 10 returns at most the first 10 matching groups; with max 0 or less every
     * match is returned. On failure it returns the groups read so far.
     */
    public List<Group> getGroupList(String expression, int max) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        List<Group> results = new ArrayList<Group>();
        try {
            pstmt = conn.prepareStatement(groupListselect);
            pstmt.setString(1, expression);

            // setMaxRows(0) would mean no limit, so a non-positive max skips the call and leaves
            // the driver default.
            if (max > 0) {
                pstmt.setMaxRows(max);
            }
            rs = pstmt.executeQuery();

            while (rs.next()) {
                Group group = new Group();
                group.setGroupId(rs.getInt(1));
                group.setName(rs.getString(2));
                results.add(group);
            }

        } catch (Exception e) {
            logger.error("Could not get Group list for " + expression, e);
            return results;
        } finally {

            close(rs);
            close(pstmt);

        }

        return results;
    }

    /**
     * Depth-first climb from group childId: for each parent, it returns true if the parent's name
     * equals group, and otherwise recurses into that parent's id. Each level keeps its own
     * statement and result set open until the deeper calls return. For example, if user u is in C,
     * C is a child of B, and B is a child of A, then isMember("A", "u", true) finds C first,
     * recurses to B, and then to A, which matches.
     */
    private boolean isMemberRecursive(String group, String startMember,
                                      int childId) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = conn.prepareStatement(selectIsMemberRecurse);
            pstmt.setInt(1, childId);
            rs = pstmt.executeQuery();
            boolean result;
            while (rs.next()) {
                String parent = rs.getString(1);
                int id = rs.getInt(3);
                if (parent.equals(group)) {
                    return true;
                } else {
                    // A parent named startMember is neither matched nor climbed, which ends any
                    // path that leads back to the starting member.
                    if (parent.equals(startMember)) {
                        continue;
                    } else {
                        result = isMemberRecursive(group, startMember, id);
                        if (result) {
                            return true;
                        }
                    }

                }
            }

            // No parent at this level matched or led to a match further up.
            return false;

        } catch (Exception e) {
            logger.error("Could not verify if " + startMember + " is in " + group, e);
            return false;
        } finally {

            close(rs);
            close(pstmt);

        }

    }

    /**
     * Builds a list from every group the user belongs to directly in appName: the mask read with
     * that group, followed by the merged masks of its ancestors from getGroupPermissions. The
     * whole list is then passed to Base64Permission.mergePermissions. For example, if the user is
     * in G1 and G1 has parent P, the list is G1's mask followed by the merged value for P's chain.
     * If the query fails partway, the masks collected so far are still merged and returned.
     */
    public Base64Permission getPermission(String user, String appName) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        ArrayList perms = new ArrayList();
        try {

            pstmt = conn.prepareStatement(selelctPermissionUser);
            pstmt.setString(1, user);
            pstmt.setString(2, appName);

            rs = pstmt.executeQuery();

            while (rs.next()) {
                int id = rs.getInt(1);
                perms.add(new Base64Permission(rs.getString(2)));
                // Adds the ancestor chain of this group, limited to the same application, so that
                // inherited masks count toward the user's permission.
                Base64Permission perm = getGroupPermissions(id, appName);
                if (perm != null) {
                    perms.add(perm);
                }

            }

        } catch (Exception e) {
            logger.error("Could net getPermissions", e);

        } finally {

            close(rs);
            close(pstmt);

        }
        // Merging happens even when the list is empty, which is the case when the user has no
        // groups in the application or the query failed at once.
        return Base64Permission.mergePermissions(perms);
    }

    /**
     * Recursive step of getPermission: for each parent of group within appName, it adds the
     * parent's mask and then that parent's own merged ancestors. Each call therefore returns one
     * merged value for the whole chain above the group. Null results from deeper calls are
     * skipped.
     */
    private Base64Permission getGroupPermissions(int group, String appName) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        ArrayList perms = new ArrayList();

        try {
            pstmt = conn.prepareStatement(selectPermissionGroup);
            pstmt.setInt(1, group);
            pstmt.setString(2, appName);

            rs = pstmt.executeQuery();

            while (rs.next()) {
                int id = rs.getInt(1);
                perms.add(new Base64Permission(rs.getString(2)));
                Base64Permission perm = getGroupPermissions(id, appName);
                if (perm != null) {
                    perms.add(perm);
                }

            }

        } catch (Exception e) {
            logger.error("Could net getPermissions", e);

        } finally {

            close(rs);
            close(pstmt);

        }
        return Base64Permission.mergePermissions(perms);
    }

    /**
     * Method to get single permission
     */
    public String getGroupPermission(int group) {
        // Reads the stored mask string of one group without any hierarchy merging. It returns null
        // when the id is unknown, when the column is null, or when the query fails.
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String perm = null;
        try {
            pstmt = conn.prepareStatement(selectSinglePermissionGroup);
            pstmt.setInt(1, group);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                perm = rs.getString(1);
            }

        } catch (Exception e) {
            logger.error("Could not getPermissions", e);

        } finally {

            close(rs);
            close(pstmt);

        }
        return perm;
    }

    /**
     * In non-recursive mode, checks for a single direct edge from group to member. In recursive
     * mode, it starts from every direct parent of member and climbs through isMemberRecursive.
     * Both modes return false on a failure as well as when there is no match.
     */
    public boolean isMember(String group, String member, boolean recursive) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        if (recursive) {

            try {
                // The starting query includes user memberships, so member can be a user name or a
                // group name; the levels above it follow hierarchy links only.
                pstmt = conn.prepareStatement(selelctIsMemberStart);
                pstmt.setString(1, member);
                rs = pstmt.executeQuery();
                boolean result;
                while (rs.next()) {
                    String parent = rs.getString(1);
                    int id = rs.getInt(3);
                    // A direct parent that matches ends the search before any deeper queries are
                    // run.
                    if (parent.equals(group)) {
                        return true;
                    } else {
                        result = isMemberRecursive(group, member, id);
                        if (result) {
                            return true;
                        }
                    }
                }

                return false;

            } catch (Exception e) {
                logger.error("Could not verify if " + member + " is in " + group, e);
                return false;
            } finally {

                close(rs);
                close(pstmt);

            }

        } else {
            try {
                pstmt = conn.prepareStatement(selelctIsMember);
                // Group is bound as the parent and member as the child, in the order the outer
                // where clause expects.
                pstmt.setString(1, group);
                pstmt.setString(2, member);

                rs = pstmt.executeQuery();

                if (rs.next()) {
                    return true;
                } else {
                    return false;
                }

            } catch (Exception e) {
                logger.error("Could not verify if " + member + " is in " + group, e);
                return false;
            } finally {

                close(rs);
                close(pstmt);

            }

        }

    }

    /**
     * Appends to results every ancestor of group childId, each parent before its own ancestors,
     * and skips without climbing any parent named startMember. A group reachable along several
     * paths is added once per path; for example, if C has parents A and B and both have parent R,
     * then R appears twice. Errors are logged, and results keeps what was added before the
     * failure.
     */
    public void getGroupsRecursive(List results, String startMember, int childId) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = conn.prepareStatement(selectIsMemberRecurse);
            pstmt.setInt(1, childId);
            rs = pstmt.executeQuery();
            String parent;
            int id;
            Group g;
            while (rs.next()) {
                g = new Group();
                parent = rs.getString(1);
                g.setName(parent);
                id = rs.getInt(3);
                g.setGroupId(id);
                if (!parent.equals(startMember)) {
                    results.add(g);
                    getGroupsRecursive(results, startMember, id);
                }

            }

        } catch (Exception e) {
            logger.error("Could not get groups for " + startMember, e);
        } finally {

            close(rs);
            close(pstmt);

        }

    }

    /**
     * In recursive mode, the result holds each direct parent of member with its id, followed by
     * that parent's ancestors from getGroupsRecursive. In non-recursive mode, it holds only the
     * direct parents, by name. Member can be a user or a group name, since the starting query
     * covers both kinds of edge.
     */
    public List<Group> getGroups(String member, boolean recursive) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        List<Group> results = new ArrayList<Group>();
        if (recursive) {
            try {
                pstmt = conn.prepareStatement(selelctIsMemberStart);
                pstmt.setString(1, member);
                rs = pstmt.executeQuery();
                while (rs.next()) {
                    String parent = rs.getString(1);
                    int id = rs.getInt(3);
                    Group g = new Group();
                    g.setName(parent);
                    g.setGroupId(id);
                    results.add(g);
                    getGroupsRecursive(results, member, id);

                }

            } catch (Exception e) {
                logger.error("Could not get groups for " + member, e);
                return results;
            } finally {

                close(rs);
                close(pstmt);

            }

        } else {

            try {
                pstmt = conn.prepareStatement(selelctIsMemberStart);
                pstmt.setString(1, member);
                rs = pstmt.executeQuery();
                while (rs.next()) {
                    // Only the name is set in this branch, so callers that need ids must ask for
                    // the recursive form or look the group up.
                    Group g = new Group();
                    String parent = rs.getString(1);
                    g.setName(parent);
                    results.add(g);

                }

            } catch (Exception e) {
                logger.error("Could not get groups for " + member, e);
                return results;
            } finally {

                close(rs);
                close(pstmt);

            }

        }
        return results;
    }

    /**
     * Inserts the group row, then reads the sequence's current value on the same connection to
     * learn the id that nextval just assigned, and writes that id back into group. If no value
     * comes back, the failure is only logged and the group keeps its previous id. Errors are
     * logged and rethrown.
     */
    public void insertGroup(Group group) throws SQLException, Exception {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = conn.prepareStatement(insertGrp);

            pstmt.setString(1, group.getName());
            pstmt.setString(2, group.getDescription());
            pstmt.setString(3, group.getUser());

            pstmt.executeUpdate();

            // The insert statement is closed here because the variable is reused for the id query,
            // and the finally block closes only the last statement assigned.
            pstmt.close();
            pstmt = conn.prepareStatement(idSelect);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                group.setGroupId(rs.getInt(1));
            } else {
                logger.error("Could not get User Id from Sequence");

            }

        } catch (SQLException sqlException) {
            logger.error("Could not insertGroup.", sqlException);
            throw sqlException;
        } catch (Exception exception) {
            logger.error("Could not insertGroup.", exception);
            throw exception;
        } finally {
            close(rs);
            close(pstmt);
        }

    }

    /**
     * Returns the ids of the groups a user belongs to directly, as Integer values; inherited
     * groups are not included. On failure it returns the ids read so far.
     */
    public List getGroupsForUser(int userId) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        List results = new ArrayList();

        try {
            pstmt = conn.prepareStatement(userSelect);
            pstmt.setInt(1, userId);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                results.add(new Integer(rs.getInt(1)));
            }

        } catch (Exception e) {
            logger.error("Could not get Groups for user " + userId, e);
            return results;
        } finally {

            close(rs);
            close(pstmt);

        }

        return results;
    }

    /**
     * Deletes only the group's own row. Rows that find the group by name, such as validator links
     * and user memberships, are removed by deleteGroup before this call.
     */
    public void deleteGroupFromSecurity(String group) throws SQLException {
        PreparedStatement pstmt = null;

        try {
            pstmt = conn.prepareStatement(deleteGroupFrmSecSql);
            pstmt.setString(1, group);
            pstmt.executeUpdate();

        } catch (SQLException e) {
            logger.error("Could not delete group " + group, e);
            throw e;
        } finally {

            close(pstmt);

        }

    }

    /**
     * Removes validator links and user memberships first, and then the group row, because both
     * link deletes find the group_id by name through a subquery and would match nothing once the
     * row is gone. The three statements run one after another; whether they commit together
     * depends on how the connection is configured.
     */
    public void deleteGroup(String group) throws SQLException, Exception {

        try {
            deleteGroupFromValidator(group);

            deletGroupFromUserRoles(group);

            deleteGroupFromSecurity(group);
        } catch (SQLException e) {
            logger.error("Could not delete group " + group, e);
            throw e;
        } catch (Exception exception) {
            exception.printStackTrace();
            logger.error("Could not delete user.", exception);
            throw exception;
        }
    }

    /**
     * Links a user id to the group with the given name and records requestedBy as the creator. An
     * unknown group name inserts no row and raises no error.
     */
    public void addUserToGroup(String group, int userId, String requestedBy) throws SQLException, Exception {
        PreparedStatement pstmt = null;

        try {
            pstmt = conn.prepareStatement(insertUserIntoGroup);
            pstmt.setInt(1, userId);
            pstmt.setString(2, requestedBy);
            pstmt.setString(3, group);
            pstmt.executeUpdate();

        } catch (SQLException sqlException) {
            logger.error("Could not set Group for user " + userId, sqlException);
            throw sqlException;
        } catch (Exception exception) {
            logger.error("Could not set Group for user " + userId, exception);
            throw exception;
        } finally {

            close(pstmt);

        }

    }

    /**
     * Makes childGroupId a child of the group with the given name. As with addUserToGroup, an
     * unknown parent name inserts nothing without an error.
     */
    public void addGroupToGroup(String group, int childGroupId,
                                String requestedBy) throws SQLException, Exception {
        PreparedStatement pstmt = null;

        try {

            pstmt = conn.prepareStatement(insertGroupIntoGroup);
            pstmt.setInt(1, childGroupId);
            pstmt.setString(2, requestedBy);
            pstmt.setString(3, group);

            pstmt.executeUpdate();

        } catch (SQLException sqlException) {
            logger.error("Could not set Group for group " + childGroupId, sqlException);
            throw sqlException;
        } catch (Exception exception) {
            logger.error("Could not set Group for group " + childGroupId, exception);
            throw exception;
        } finally {

            close(pstmt);

        }
    }

    /**
     * Returns the number of hierarchy links removed: 0 when the two groups were not linked, and -1
     * when the statement failed, since count keeps its initial value.
     */
    public int deleteGroupFromGroup(String group, String childGroup) {
        PreparedStatement pstmt = null;
        int count = -1;
        try {

            pstmt = conn.prepareStatement(deleteGroupFromGroup);
            pstmt.setString(1, childGroup);
            pstmt.setString(2, group);

            count = pstmt.executeUpdate();

        } catch (Exception e) {
            logger.error("Could not delete Group for group " + childGroup, e);
            return count;
        } finally {

            close(pstmt);

        }

        return count;
    }

    /**
     * Removes the user's direct membership in the named group and returns the number of rows
     * deleted. SQL errors are logged and rethrown instead of being reported as -1.
     */
    public int deleteUserFromGroup(String group, String user)
            throws SQLException {
        PreparedStatement pstmt = null;

        int count = -1;

        try {
            pstmt = conn.prepareStatement(deleteUserFromGroup);
            pstmt.setString(1, user);
            pstmt.setString(2, group);
            count = pstmt.executeUpdate();

        } catch (SQLException sqlException) {
            logger.error("Could not delete Group for user " + user, sqlException);
            throw sqlException;
        } finally {

            close(pstmt);

        }
        return count;
    }

    /**
     * Returns the names of the direct child groups of parent; users in the group and deeper
     * descendants are not included.
     */
    public List<String> getChildGroups(String parent) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<String> results = new ArrayList<String>();
        try {
            pstmt = conn.prepareStatement(selectGroupMembers);
            pstmt.setString(1, parent);

            rs = pstmt.executeQuery();
            while (rs.next()) {

                results.add(rs.getString(2));

            }

        } catch (Exception e) {
            logger.error("Could not get Groups for parent group " + parent, e);
            return results;
        } finally {

            close(rs);
            close(pstmt);

        }
        return results;
    }

    /**
     * Returns the names of users who are direct members of any group in parents. A null or empty
     * list returns an empty result without querying. A user who belongs to two of the listed
     * groups appears twice, because the query has no distinct.
     */
    public List<String> getChildUsers(List parents) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<String> results = new ArrayList<String>();
        try {
            if (parents == null || parents.size() < 1) {
                return results;
            }

            // one bind placeholder per parent group name
            StringBuffer buf = new StringBuffer();
            buf.append(selectGroupUsers);
            buf.append(" (");
            // Writes one "?," for all but the last name and then closes with "?)"; for three names
            // the clause becomes "in  (?,?,?)", which matches the three bindings below.
            for (int i = 0; i < (parents.size() - 1); i++) {
                buf.append("?,");
            }
            buf.append("?)");

            pstmt = conn.prepareStatement(buf.toString());

            for (int i = 0; i < parents.size(); i++) {

                // Placeholders are 1-based, and each element is bound through toString, so any
                // non-null object in the list is accepted.
                pstmt.setString(i + 1, parents.get(i).toString());

            }

            rs = pstmt.executeQuery();
            while (rs.next()) {

                results.add(rs.getString(2));

            }

        } catch (Exception e) {
            logger.error("Could not get Users for parent list ", e);
            return results;
        } finally {

            close(rs);
            close(pstmt);

        }
        return results;
    }

    /**
     * Links the group, matched by name, to the application with the given name, and records
     * group.getUser() as the last updater.
     */
    public void assignApplicationToGroup(String appName, Group group)
            throws SQLException, Exception {
        PreparedStatement pstmt = null;
        try {
            pstmt = conn.prepareStatement(assgnAppToGrp);
            pstmt.setString(1, appName);
            pstmt.setString(2, group.getUser());
            pstmt.setString(3, group.getName());
            pstmt.executeUpdate();
            pstmt.close();
        } catch (SQLException sqlException) {
            logger.error("Exception", sqlException);
            throw sqlException;
        } catch (Exception exception) {
            logger.error("Exception", exception);
            throw exception;
        } finally {
            close(pstmt);
        }

    }

    /**
     * Inserts a validator link for the group. The group name is bound first, then the validator
     * name, then the creating user, matching the order of the placeholders in assgnValToGrp.
     */
    public void assignValidatorToGroup(String valditorName, Group group)
            throws SQLException, Exception {
        PreparedStatement pstmt = null;
        try {
            pstmt = conn.prepareStatement(assgnValToGrp);
            pstmt.setString(1, group.getName());
            pstmt.setString(2, valditorName);
            pstmt.setString(3, group.getUser());
            pstmt.executeUpdate();
            pstmt.close();
        } catch (SQLException sqlException) {
            logger.error("Exception", sqlException);
            throw sqlException;
        } catch (Exception exception) {
            logger.error("Exception", exception);
            throw exception;
        } finally {
            close(pstmt);
        }

    }

    /**
     * Removes every validator link of the named group; this is the first step of deleteGroup.
     */
    public void deleteGroupFromValidator(String group) throws SQLException, Exception {
        PreparedStatement pstmt = null;
        try {

            pstmt = conn.prepareStatement(deleteGroupFromValidatorSql);
            pstmt.setString(1, group);
            pstmt.executeUpdate();
        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
            logger.error("Could not delete validator for group" + group, sqlException);
            throw sqlException;
        } catch (Exception exception) {
            exception.printStackTrace();
            logger.error("Could not delete validator for group" + group, exception);
            throw exception;
        } finally {
            close(pstmt);
        }

    }

    /**
     * Removes every user membership of the named group; deleteGroup runs it before the group row
     * itself is deleted.
     */
    public void deletGroupFromUserRoles(String group) throws SQLException, Exception {
        PreparedStatement pstmt = null;
        try {

            pstmt = conn.prepareStatement(deletGroupFromUsrRolesSql);
            pstmt.setString(1, group);
            pstmt.executeUpdate();
        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
            logger.error("Could not delete user roles for group" + group, sqlException);
            throw sqlException;
        } catch (Exception exception) {
            exception.printStackTrace();
            logger.error("Could not delete user roles for group" + group, exception);
            throw exception;
        } finally {
            close(pstmt);
        }

    }

    /**
     * Works like getGroupList, but only for groups of the named application, and it logs and
     * rethrows failures instead of returning partial results.
     */
    public List<Group> getGroupListForApplication(String appName, String expression, int max)
            throws SQLException, Exception {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        List<Group> results = new ArrayList<Group>();
        try {
            pstmt = conn.prepareStatement(groupListselectForApp);
            pstmt.setString(1, appName);
            pstmt.setString(2, expression);
            if (max > 0) {
                pstmt.setMaxRows(max);
            }
            rs = pstmt.executeQuery();

            while (rs.next()) {
                Group group = new Group();
                group.setGroupId(rs.getInt(1));
                group.setName(rs.getString(2));
                results.add(group);
            }

        } catch (SQLException sqlException) {
            logger.error("Could not get Group list for application and expression"
                    + appName + "," + expression, sqlException);
            throw sqlException;
        } catch (Exception exception) {
            logger.error("Could not get Group list for application and expression "
                    + appName + "," + expression, exception);
            throw exception;
        } finally {
            close(rs);
            close(pstmt);
        }

        return results;
    }

    /**
     * Sets the group's description and records who changed it and when; a group name that is not
     * found updates nothing.
     */
    public void updateDescription(String group, String description,
                                  String requestedBy) throws SQLException, Exception {
        PreparedStatement pstmt = null;
        try {
            pstmt = conn.prepareStatement(updateDescription);
            pstmt.setString(1, description);
            pstmt.setString(2, requestedBy);
            pstmt.setString(3, group);
            pstmt.executeUpdate();

        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
            logger.error("Could not update description for group" + group, sqlException);
            throw sqlException;
        } catch (Exception sqlException) {
            sqlException.printStackTrace();
            logger.error("Could not update description for group" + group, sqlException);
            throw sqlException;
        } finally {
            close(pstmt);
        }

    }

    /**
     * Stores the permission string as given into permission_mask; this is the value that
     * getGroupPermission and the hierarchy permission queries read back.
     */
    public void updatePermission(String group, String permission,
                                 String requestedBy) throws SQLException, Exception {
        PreparedStatement pstmt = null;
        try {
            pstmt = conn.prepareStatement(updatePermission);
            pstmt.setString(1, permission);
            pstmt.setString(2, requestedBy);
            pstmt.setString(3, group);
            pstmt.executeUpdate();

        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
            logger.error("Could not update permission for group" + group, sqlException);
            throw sqlException;
        } catch (Exception sqlException) {
            sqlException.printStackTrace();
            logger.error("Could not update permission for group" + group, sqlException);
            throw sqlException;
        } finally {
            close(pstmt);
        }

    }

    /**
     * Removes all direct group memberships of the named user; hierarchy links between groups are
     * not touched.
     */
    public void deleteUserFromGroups(String user) throws SQLException {
        PreparedStatement pstmt = null;
        try {
            pstmt = conn.prepareStatement(deleteUserFromGroups);
            pstmt.setString(1, user);
            pstmt.executeUpdate();
        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
            logger.error("Could not delete user groups for user" + user, sqlException);
            throw sqlException;
        } finally {
            close(pstmt);
        }

    }

    /**
     * Returns an 11-slot array: id, name, description, application name, five fixed "N" values,
     * the creating user and the last-updating user. When no group matches, all slots stay null,
     * but the array itself is still returned.
     */
    public String[] getGroupByName(String groupName) throws SQLException, Exception {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String[] grpObj = new String[11];

        try {
            pstmt = conn.prepareStatement(groupSelectByName);
            pstmt.setString(1, groupName);
            rs = pstmt.executeQuery();

            if (rs.next()) {
                grpObj[0] = String.valueOf(rs.getInt("GROUP_ID"));
                grpObj[1] = rs.getString("GROUP_NAME");
                grpObj[2] = rs.getString("DESCRIPTION");
                grpObj[3] = rs.getString("APPLICATION_NAME");
                grpObj[4] = "N";
                grpObj[5] = "N";
                grpObj[6] = "N";
                grpObj[7] = "N";
                grpObj[8] = "N";
                grpObj[9] = rs.getString("CREATE_USER");
                grpObj[10] = rs.getString("LAST_UPDATE_USER");
            }

        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
            logger.error("Could not get group.", sqlException);
            throw sqlException;
        } catch (Exception exception) {
            exception.printStackTrace();
            logger.error("Could not get group.", exception);
            throw exception;
        } finally {
            close(rs);
            close(pstmt);
        }
        return grpObj;
    }

    /**
     * Returns the description of the named group, or null when no group matches or the stored
     * description is null.
     */
    public String getGroupDescription(String group)
            throws SQLException, Exception {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String groupDesc = null;
        try {
            pstmt = conn.prepareStatement(selGroupDesc);
            pstmt.setString(1, group);
            rs = pstmt.executeQuery();

            if (rs != null && rs.next()) {
                groupDesc = rs.getString("DESCRIPTION");
            }

        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
            logger.error("Could not get group.", sqlException);
            throw sqlException;
        } catch (Exception exception) {
            exception.printStackTrace();
            logger.error("Could not get group.", exception);
            throw exception;
        } finally {
            close(rs);
            close(pstmt);
        }
        return groupDesc;
    }

    /**
     * Changes the validator of the group's existing link row. If the group has no link yet, zero
     * rows change and no link is created; assignValidatorToGroup creates the link.
     */
    public void updateGroupValidator(String group, String validator,
                                     String requestedBy) throws SQLException, Exception {
        PreparedStatement pstmt = null;
        try {
            pstmt = conn.prepareStatement(updateGrpValidator);
            pstmt.setString(1, validator);
            pstmt.setString(2, requestedBy);
            pstmt.setString(3, group);
            pstmt.executeUpdate();

        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
            logger.error("Could not update validator for group" + group, sqlException);
            throw sqlException;
        } catch (Exception sqlException) {
            sqlException.printStackTrace();
            logger.error("Could not update validator for group" + group, sqlException);
            throw sqlException;
        } finally {
            close(pstmt);
        }

    }

}
