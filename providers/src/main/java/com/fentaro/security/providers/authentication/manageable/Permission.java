/*
 * Maps a permission id to its index within an application's permission list, loading each
 * application's list from the database once and caching it in permissionMap for later calls.
 */
package com.fentaro.security.providers.authentication.manageable;

import com.fentaro.security.providers.authentication.dao.PermissionSecurityDao;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;

public class Permission {
	// permission names per application, used to get the position of a permission in an application
	private HashMap<String, List<String>> permissionMap = new HashMap<String, List<String>>();

	public int getPosition(String appId, String permId) throws Exception{
		List<String> list = getPermissionList(appId);
		// For example, with a list of read then write, write gives 1; an unknown id throws.
		int index = list.indexOf(permId);
		if (index < 0) throw new Exception("Invalid Permission");
		return index;
	}
	
	public List getPermissionList(String appId) throws Exception {
		List<String> list = permissionMap.get(appId);
		if(list == null) list = loadApp(appId);
		if (list == null) throw new Exception("Invalid Permission");
		return list;
	}
	
	private List loadApp(String appId){
		List<String> permissionList = null;
		Connection conn = null;
		try{
			conn = DBConnection.getPooledConnection();
			PermissionSecurityDao permDAO = new PermissionSecurityDao(conn);
			permissionList = permDAO.getPermissions(appId);
			permissionMap.put(appId, permissionList);
		}catch (Exception e) {
			// On failure nothing is cached and null comes back, so getPermissionList throws and a
			// later call tries the database again.
			return permissionList;
		}
		finally{
			DBConnection.closeConnection(conn);
		}
		
		return permissionList;
	}
}
