/* Stand-in for the CMS host's services: its database, document mapper and system data. */
package velrerio.server;

import com.velrerio.db.DataSourceDatabase;
import com.velrerio.db.Database;
import com.velrerio.imcms.mapping.DocumentMapper;

import javax.sql.DataSource;

public class ImcmsServices {

    private final DataSource dataSource;
    private final SystemData systemData;

    ImcmsServices(DataSource dataSource, int startDocument) {
        this.dataSource = dataSource;
        this.systemData = new SystemData(startDocument);
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public Database getDatabase() {
        return new DataSourceDatabase(dataSource);
    }

    public DocumentMapper getDocumentMapper() {
        return new DocumentMapper();
    }

    public SystemData getSystemData() {
        return systemData;
    }
}
