/* Stand-in for the CMS host API: a category of a type; a new one gets its id when
 * DocumentService.saveCategory stores it. */
package com.velrerio.imcms.api;

public class Category {

    int id;
    private final String name;
    private final CategoryType type;

    public Category(String name, CategoryType type) {
        this(0, name, type);
    }

    Category(int id, String name, CategoryType type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public CategoryType getType() {
        return type;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Category)) {
            return false;
        }
        Category category = (Category) o;
        return 0 != id ? category.id == id : category.name.equals(name) && category.type.equals(type);
    }

    public int hashCode() {
        return 0 != id ? id : name.hashCode();
    }
}
