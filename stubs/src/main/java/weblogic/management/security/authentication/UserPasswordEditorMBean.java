// Stand-in for the application server's password editor config bean.
package weblogic.management.security.authentication;

public interface UserPasswordEditorMBean {
    void changeUserPassword(String user, String oldPassword, String newPassword) throws Exception;

    void resetUserPassword(String user, String newPassword) throws Exception;
}
