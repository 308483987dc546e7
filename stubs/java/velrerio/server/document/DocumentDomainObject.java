/* Stand-in for the CMS host's document record, as its DocumentMapper hands it out. */
package velrerio.server.document;

public class DocumentDomainObject {

    private final int id;

    public DocumentDomainObject(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
