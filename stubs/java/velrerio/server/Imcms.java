/* Stand-in for the CMS host's velrerio.server.Imcms: where the webapp lies and the host's services.
 * HostStartup fills it when the webapp starts. */
package velrerio.server;

import java.io.File;

import javax.sql.DataSource;

public class Imcms {

    private static File path;
    private static ImcmsServices services;

    public static File getPath() {
        return path;
    }

    public static ImcmsServices getServices() {
        return services;
    }

    static void start(File webappPath, DataSource dataSource, int startDocument) {
        path = webappPath;
        services = new ImcmsServices(dataSource, startDocument);
    }
}
