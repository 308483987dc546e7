/* Stand-in for the CMS host API: a user of the CMS, as stored in the users table. The user with id
 * DEFAULT_USER_ID is the default (anonymous) user; holders of the role "Superadmin" are superadmins. */
package com.velrerio.imcms.api;

import java.util.ArrayList;
import java.util.List;

public class User {

    public static final int DEFAULT_USER_ID = 2;
    static final String SUPERADMIN_ROLE = "Superadmin";

    int id;
    String loginName;
    String password;
    String firstName = "";
    String lastName = "";
    String company = "";
    String emailAddress = "";
    String homePhone = "";
    String mobilePhone = "";
    String otherPhone = "";
    boolean active = true;
    final List<Role> roles = new ArrayList<Role>();

    User(String loginName, String password) {
        this.loginName = loginName;
        this.password = password;
    }

    public int getId() {
        return id;
    }

    public boolean isDefaultUser() {
        return DEFAULT_USER_ID == id;
    }

    public boolean isSuperAdmin() {
        for (Role role : roles) {
            if (SUPERADMIN_ROLE.equals(role.getName())) {
                return true;
            }
        }
        return false;
    }

    public boolean hasRole(Role role) {
        return roles.contains(role);
    }

    public Role[] getRoles() {
        return roles.toArray(new Role[roles.size()]);
    }

    public void addRole(Role role) {
        if (null != role && !roles.contains(role)) {
            roles.add(role);
        }
    }

    public void removeRole(Role role) {
        roles.remove(role);
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getHomePhone() {
        return homePhone;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public String getOtherPhone() {
        return otherPhone;
    }

    public void setOtherPhone(String otherPhone) {
        this.otherPhone = otherPhone;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
