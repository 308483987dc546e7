/* Stand-in for the CMS host API: a type of categories. */
package com.velrerio.imcms.api;

public class CategoryType {

    private final int id;
    private final String name;

    CategoryType(int id, String name) {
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
        return o instanceof CategoryType && ((CategoryType) o).id == id;
    }

    public int hashCode() {
        return id;
    }
}
