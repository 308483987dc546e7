/* Stand-in for the CMS host's category record, as its CategoryMapper hands it out. */
package velrerio.server.document;

public class CategoryDomainObject {

    private final int id;

    public CategoryDomainObject(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
