/* Stand-in for the CMS host API: a role that users hold. */
package com.velrerio.imcms.api;

public class Role {

    int id;
    private final String name;

    Role(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean equals(Object o) {
        return o instanceof Role && ((Role) o).name.equals(name);
    }

    public int hashCode() {
        return name.hashCode();
    }
}
