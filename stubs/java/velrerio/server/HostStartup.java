/* Stand-in for the CMS host's start-up: connects to MariaDB and, when the database is missing or
 * empty, creates it with the host's tables (host_schema.sql), the add-on's tables
 * (WEB-INF/sql/smsworkflow.sql) and the first data (host_seed.sql). Settings, as system properties:
 * smsworkflow.db.host (localhost), .port (3306), .name (smsworkflow), .user (root), .password ("")
 * and smsworkflow.db.fresh=true to drop the database first. */
package velrerio.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import org.mariadb.jdbc.MariaDbPoolDataSource;

@WebListener
public class HostStartup implements ServletContextListener {

    public static final int START_DOCUMENT = 1001;

    private MariaDbPoolDataSource dataSource;

    public void contextInitialized(ServletContextEvent event) {
        ServletContext context = event.getServletContext();
        String server = "jdbc:mariadb://" + System.getProperty("smsworkflow.db.host", "localhost") + ":"
                + System.getProperty("smsworkflow.db.port", "3306") + "/";
        String name = System.getProperty("smsworkflow.db.name", "smsworkflow");
        String credentials = "?user=" + System.getProperty("smsworkflow.db.user", "root")
                + "&password=" + System.getProperty("smsworkflow.db.password", "");
        try {
            try (Connection connection = DriverManager.getConnection(server + credentials);
                 Statement statement = connection.createStatement()) {
                if (Boolean.getBoolean("smsworkflow.db.fresh")) {
                    statement.execute("DROP DATABASE IF EXISTS `" + name + "`");
                }
                statement.execute("CREATE DATABASE IF NOT EXISTS `" + name + "` CHARACTER SET utf8mb4");
            }
            dataSource = new MariaDbPoolDataSource(server + name + credentials + "&maxPoolSize=20");
            try (Connection connection = dataSource.getConnection();
                 ResultSet tables = connection.getMetaData().getTables(name, null, "meta", null)) {
                if (!tables.next()) {
                    runScript(connection, getClass().getResourceAsStream("/host_schema.sql"));
                    runScript(connection, context.getResourceAsStream("/WEB-INF/sql/smsworkflow.sql"));
                    runScript(connection, getClass().getResourceAsStream("/host_seed.sql"));
                }
            }
        } catch (SQLException | IOException e) {
            throw new IllegalStateException("The database could not be set up", e);
        }
        Imcms.start(new File(context.getRealPath("/")), dataSource, START_DOCUMENT);
    }

    public void contextDestroyed(ServletContextEvent event) {
        if (null != dataSource) {
            dataSource.close();
        }
    }

    /** Runs each statement of the script; a statement ends with a ";" at the end of a line. */
    private static void runScript(Connection connection, InputStream script) throws IOException, SQLException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = script) {
            in.transferTo(bytes);
        }
        try (Statement statement = connection.createStatement()) {
            for (String sql : bytes.toString(StandardCharsets.UTF_8).split(";\\s*(\\r?\\n|$)")) {
                if (!sql.replaceAll("(?m)^\\s*--.*$", "").trim().isEmpty()) {
                    statement.execute(sql);
                }
            }
        }
    }
}
