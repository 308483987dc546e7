/* Stand-in for the CMS host's system data: the id of the system's start document. */
package velrerio.server;

public class SystemData {

    private final int startDocument;

    SystemData(int startDocument) {
        this.startDocument = startDocument;
    }

    public int getStartDocument() {
        return startDocument;
    }
}
