/* Stand-in for the CMS host API: users and roles, stored in the tables users, roles and
 * user_roles_crossref. */
package com.velrerio.imcms.api;

import com.velrerio.db.DataSourceDatabase;
import com.velrerio.db.commands.InsertIntoTableDatabaseCommand;
import com.velrerio.imcms.addon.db.DBUtil;

import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserService {

    private static final String USER_COLUMNS = "SELECT u.user_id, u.login_name, u.login_password, u.first_name, u.last_name, u.company,"
            + " u.email, u.home_phone, u.mobile_phone, u.other_phone, u.active FROM users u";

    private final DatabaseService databaseService = new DatabaseService();
    private final DBUtil dbUtil = new DBUtil(databaseService);

    public User getUser(int userId) {
        List<User> users = getUsers(" WHERE u.user_id = ?", userId);
        return users.isEmpty() ? null : users.get(0);
    }

    public User getUser(String loginName) {
        List<User> users = getUsers(" WHERE u.login_name = ?", loginName);
        return users.isEmpty() ? null : users.get(0);
    }

    public User[] getAllUsers() {
        List<User> users = getUsers(" ORDER BY u.user_id");
        return users.toArray(new User[users.size()]);
    }

    public User createNewUser(String loginName, String password) {
        return new User(loginName, password);
    }

    public void saveUser(User user) throws UserAlreadyExistsException {
        Object[] values = {user.loginName, user.password, user.firstName, user.lastName, user.company, user.emailAddress,
                user.homePhone, user.mobilePhone, user.otherPhone, user.active ? 1 : 0};
        try {
            if (0 == user.id) {
                String[] columns = {"login_name", "login_password", "first_name", "last_name", "company", "email",
                        "home_phone", "mobile_phone", "other_phone", "active"};
                Object[][] row = new Object[columns.length][];
                for (int i = 0; i < columns.length; i++) {
                    row[i] = new Object[]{columns[i], values[i]};
                }
                user.id = ((Number) new DataSourceDatabase(databaseService.getDataSource())
                        .execute(new InsertIntoTableDatabaseCommand("users", row))).intValue();
            } else {
                Object[] parameters = new Object[values.length + 1];
                System.arraycopy(values, 0, parameters, 0, values.length);
                parameters[values.length] = user.id;
                dbUtil.sqlUpdateQuery("UPDATE users SET login_name = ?, login_password = ?, first_name = ?, last_name = ?,"
                        + " company = ?, email = ?, home_phone = ?, mobile_phone = ?, other_phone = ?, active = ?"
                        + " WHERE user_id = ?", parameters);
            }
        } catch (RuntimeException e) {
            if (e.getCause() instanceof SQLIntegrityConstraintViolationException) {
                throw new UserAlreadyExistsException(e);
            }
            throw e;
        }
        dbUtil.sqlUpdateQuery("DELETE FROM user_roles_crossref WHERE user_id = ?", new Object[]{user.id});
        for (Role role : user.roles) {
            dbUtil.sqlUpdateQuery("INSERT INTO user_roles_crossref (user_id, role_id) VALUES (?, ?)", new Object[]{user.id, role.getId()});
        }
    }

    public Role getRole(String roleName) {
        String id = dbUtil.sqlQueryStr("SELECT role_id FROM roles WHERE role_name = ?", new Object[]{roleName});
        return null == id ? null : new Role(Integer.parseInt(id), roleName);
    }

    public Role createNewRole(String roleName) {
        return new Role(0, roleName);
    }

    public void saveRole(Role role) {
        if (0 == role.id) {
            dbUtil.sqlUpdateQuery("INSERT INTO roles (role_name) VALUES (?)", new Object[]{role.getName()});
            role.id = getRole(role.getName()).getId();
        }
    }

    private List<User> getUsers(String where, Object... parameters) {
        Map<String, User> users = new HashMap<String, User>();
        List<User> list = new ArrayList<User>();
        for (String[] row : dbUtil.sqlQueryMulti(USER_COLUMNS + where, parameters)) {
            User user = new User(row[1], row[2]);
            user.id = Integer.parseInt(row[0]);
            user.firstName = row[3];
            user.lastName = row[4];
            user.company = row[5];
            user.emailAddress = row[6];
            user.homePhone = row[7];
            user.mobilePhone = row[8];
            user.otherPhone = row[9];
            user.active = "1".equals(row[10]);
            users.put(row[0], user);
            list.add(user);
        }
        // The roles of the same users only
        String[][] roles = dbUtil.sqlQueryMulti("SELECT c.user_id, r.role_id, r.role_name FROM user_roles_crossref c"
                + " JOIN roles r ON r.role_id = c.role_id JOIN users u ON u.user_id = c.user_id" + where, parameters);
        for (String[] role : roles) {
            if (users.containsKey(role[0])) {
                users.get(role[0]).roles.add(new Role(Integer.parseInt(role[1]), role[2]));
            }
        }
        return list;
    }
}
