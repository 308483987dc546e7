package com.velrerio.imcms.addon.smssystem;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A visitor of the started webapp (at the system property webapp.url) with its own cookies, and the
 * reads of the test database, the SMS gateway stand-in's file and the mail file that tests check.
 */
public class Browser {

    static final String URL = System.getProperty("webapp.url", "http://localhost:8080");
    static final Path WEBAPP = Paths.get(System.getProperty("webapp.dir", "src/main/webapp"));

    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager())
            .followRedirects(HttpClient.Redirect.NORMAL).build();
    int status;
    String uri;

    static Browser admin() {
        return new Browser().signIn("admin", "admin");
    }

    Browser signIn(String login, String password) {
        post("/login", "login_name", login, "password", password);
        return this;
    }

    String get(String path) {
        return send(HttpRequest.newBuilder(URI.create(URL + path)).GET());
    }

    /** Posts the form of the given names and values, each name followed by its value. */
    String post(String path, String... namesAndValues) {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            form.append(i > 0 ? "&" : "").append(URLEncoder.encode(namesAndValues[i], StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(namesAndValues[i + 1], StandardCharsets.UTF_8));
        }
        return send(HttpRequest.newBuilder(URI.create(URL + path)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString())));
    }

    private String send(HttpRequest.Builder request) {
        try {
            HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            status = response.statusCode();
            uri = response.uri().getPath();
            return response.body();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates an account through its form, with the form's other fields as given (given first, so they win); returns its id. */
    int createAccount(String name, String code, String... namesAndValues) {
        String[] form = {"form", "account", "name", name, "code", code, "status", "ACTIVE",
                "serviceCategoryId", value("SELECT category_id FROM categories WHERE name = 'smsworkflow_service'"),
                "clientCategoryId", value("SELECT category_id FROM categories WHERE name = 'demokund'")};
        String[] all = java.util.Arrays.copyOf(namesAndValues, form.length + namesAndValues.length);
        System.arraycopy(form, 0, all, namesAndValues.length, form.length);
        post("/smsworkflow/admin/accounts/create/submit", all);
        return Integer.parseInt(uri.replaceAll("\\D+", ""));
    }

    /** Creates a person on the account through the admin's form, with the given account status; returns the person's id. */
    int createPerson(String firstname, String lastname, String mobile, int accountId, String accountStatus, String... namesAndValues) {
        String[] form = {"form", "person", "firstname", firstname, "lastname", lastname, "mobile", mobile,
                "visibleProfile", "true", "accountId", accountId + "", "accountStatus_" + accountId, accountStatus};
        String[] all = java.util.Arrays.copyOf(namesAndValues, form.length + namesAndValues.length);
        System.arraycopy(form, 0, all, namesAndValues.length, form.length);
        post("/smsworkflow/admin/personnel/create/submit", all);
        return Integer.parseInt(uri.replaceAll("\\D+", ""));
    }

    /** Creates a job for the account through its form, with the form's other fields as given; returns its id. */
    int createJob(int accountId, String name, String code, String date, String... namesAndValues) {
        String[] form = {"form", "job", "accountId", accountId + "", "JOB_NAME", name, "JOB_CODE", code, "JOB_DATE", date,
                "JOB_STATUS", "ACTIVE", "messageText1", "Kan du jobba?"};
        String[] all = java.util.Arrays.copyOf(namesAndValues, form.length + namesAndValues.length);
        System.arraycopy(form, 0, all, namesAndValues.length, form.length);
        post("/smsworkflow/admin/jobs/create/submit", all);
        return Integer.parseInt(uri.replaceAll("\\D+", ""));
    }

    /** The rows of a query on the test database, each column as a string. */
    static List<String[]> query(String sql, Object... parameters) {
        String url = "jdbc:mariadb://localhost:3306/" + System.getProperty("test.db.name", "smsworkflow_test") + "?user=root";
        try (Connection connection = DriverManager.getConnection(url);
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            List<String[]> rows = new ArrayList<String[]>();
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    String[] row = new String[resultSet.getMetaData().getColumnCount()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = resultSet.getString(i + 1);
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first column of the first row. */
    static String value(String sql, Object... parameters) {
        List<String[]> rows = query(sql, parameters);
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    /** What the gateway stand-in has accepted: messageid, destination, originator, message. */
    static List<String[]> sentSms() {
        List<String[]> sent = new ArrayList<String[]>();
        for (String line : read("WEB-INF/logs/sms_gateway.txt").split("\n")) {
            if (!line.isEmpty()) {
                String[] fields = line.split("\t", 4);
                fields[3] = fields[3].replace("\\n", "\n");
                sent.add(fields);
            }
        }
        return sent;
    }

    static String mails() {
        return read("WEB-INF/logs/mail.txt");
    }

    private static String read(String file) {
        try {
            Path path = WEBAPP.resolve(file);
            return Files.exists(path) ? Files.readString(path) : "";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
