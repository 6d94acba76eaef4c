/*
 * Command-line entry point that reads connection settings and options from dash-prefixed
 * arguments, connects to a database and writes its structure, optionally with data, as
 * pretty-printed JSON. main fills an App through parseArgs and then calls run. run opens the
 * connection via DbUtils, reads server variables through DatabaseInfo, fetches a
 * DatabaseStructure, runs calcDbVersion on it and serializes it. Without an output file the JSON
 * goes to standard output and all progress messages are suppressed. With an output file, the file
 * receives the JSON and the console gets progress lines and a summary of counts.
 */
package com.eltefen.dbmsstruct;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.eltefen.dbmsstruct.model.DatabaseInfo;
import com.eltefen.dbmsstruct.model.DatabaseStructure;
import com.eltefen.dbmsstruct.model.Table;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class App
        implements Runnable {

    /**
     * Connection URL handed as is to the JDBC driver manager; the database itself is selected
     * separately by name.
     */
    private String url;
    private String databaseName;
    private String user;
    private String password;
    private String outputFile;
    /**
     * When true, data is skipped during the fetch. It starts false, so data is fetched unless
     * -nodata or a false-like -data value is given.
     */
    private boolean withoutData;

    /**
     * Walks args left to right, mutating and returning the given app. A recognised key that takes
     * a value consumes the next argument by advancing i. Keys are matched case-insensitively after
     * the dash, so -DB, -db and -database are the same, and a repeated key overwrites the earlier
     * value.
     */
    private static App parseArgs(final App app, final String[] args) {
        for (int i = 0; i < args.length; i++) {
            final String key;
            // A token without a leading dash is reported and skipped, including a stray value
            // after an option that takes none, e.g. -nodata yes prints Unknown arg: yes.
            if (args[i].startsWith("-")) {
                key = args[i].substring(1);
            } else {
                System.out.println("Unknown arg: " + args[i]);
                continue;
            }

            // The bounds check means a value-taking key at the very end, e.g. a trailing -uri,
            // falls through to the Unknown key branch instead of reading past the array.
            if ("uri".equalsIgnoreCase(key) && i + 1 < args.length) {   // URI
                app.setUrl(args[++i]);
            } else if (("db".equalsIgnoreCase(key) || "database".equalsIgnoreCase(key)) && i + 1 < args.length) {// db
                app.setDatabaseName(args[++i]);
            } else if (("u".equalsIgnoreCase(key) || "user".equalsIgnoreCase(key)) && i + 1 < args.length) { // user
                app.setUser(args[++i]);
            } else if (("p".equalsIgnoreCase(key) || "password".equalsIgnoreCase(key)) && i + 1 < args.length) {// password
                app.setPassword(args[++i]);
            } else if (("o".equalsIgnoreCase(key) || "out".equalsIgnoreCase(key) || "output".equalsIgnoreCase(key)) && i + 1 < args.length) {// output file
                app.setOutputFile(args[++i]);
            } else if ("data".equalsIgnoreCase(key) && i + 1 < args.length) { // with data
                // The value is parsed as a yes/no flag and inverted. -data no gives withoutData
                // true, and -data yes gives false. An unrecognised value falls back to true, so
                // data is kept.
                app.setWithoutData(!DbUtils.mysqlYesNoToBoolean(args[++i], true));
            } else if ("nodata".equalsIgnoreCase(key)) { // without data, takes no value
                app.setWithoutData(true);
            } else {
                System.out.println("Unknown key: " + key);
            }

        }
        return app;
    }

    /**
     * run catches and prints its own exceptions, so connection or dump failures do not propagate
     * out of main.
     */
    public static void main(String... args) throws Exception {
        final App app = parseArgs(new App(), args);
        app.run();
    }

    /////////////////////////////////////////////////////////////////////////////
    //
    // Getters & Setters
    //
    /////////////////////////////////////////////////////////////////////////////
    public String getUrl() {
        return url;
    }

    /**
     * Setters return this so they can be chained.
     */
    public App setUrl(String url) {
        this.url = url;
        return this;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public App setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
        return this;
    }

    public String getUser() {
        return user;
    }

    public App setUser(String user) {
        this.user = user;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public App setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getOutputFile() {
        return outputFile;
    }

    public App setOutputFile(String outputFile) {
        this.outputFile = outputFile;
        return this;
    }

    public boolean isWithoutData() {
        return withoutData;
    }

    public App setWithoutData(boolean withoutData) {
        this.withoutData = withoutData;
        return this;
    }

    /////////////////////////////////////////////////////////////////////////////
    //
    // Runnable
    //
    /////////////////////////////////////////////////////////////////////////////
    private void dump(final DatabaseStructure ds, final OutputStream outputStream) throws Exception {
        final Gson gson = new GsonBuilder()
                .setPrettyPrinting()
                .create();

        // Closing the writer flushes its buffered characters and also closes the stream passed in.
        try (OutputStreamWriter writer = new OutputStreamWriter(outputStream)) {
            gson.toJson(ds, writer);
        }
    }

    @Override
    public void run() {
        try {
            // A blank or missing output file selects console mode; progress lines are then
            // suppressed so standard output carries only the JSON.
            final boolean console = StringUtils.isBlank(getOutputFile());
            if (!console) {
                System.out.println("Connecting to '" + getUrl() + "' ...");
            }

            // The connection is closed when this block ends, after the dump and the summary are
            // done.
            try (final Connection connection = DbUtils.getConnection(getUrl(), getDatabaseName(), getUser(), getPassword())) {
                DatabaseInfo dbi = new DatabaseInfo(connection, getDatabaseName());

                // These variables only feed the informational lines; a missing key prints as empty
                // text through getOrDefault.
                Map<String, String> dbVariables = dbi.getDBVariables();
                if (!console) {
                    System.out.printf("DBMS: %s %s on %s %s\n",
                            dbVariables.getOrDefault("version_comment", ""),
                            dbVariables.getOrDefault("version", ""),
                            dbVariables.getOrDefault("version_compile_os", ""),
                            dbVariables.getOrDefault("version_compile_machine", "")
                    );
                    System.out.printf("Charset/collation: %s/%s\n",
                            dbVariables.getOrDefault("character_set_connection", ""),
                            dbVariables.getOrDefault("collation_connection", "")
                    );
                    System.out.println("Dumping '" + getDatabaseName() + "' structure ...");
                }

                // The flag is inverted back, so true here means data is fetched.
                final DatabaseStructure ds = dbi.fetchStructure(!isWithoutData());
                // Invoked after the fetch and before serialization, so it acts on the complete
                // structure.
                ds.calcDbVersion();

                if (console) {
                    dump(ds, System.out);
                } else {
                    // The false flag truncates an existing file instead of appending to it.
                    try (final FileOutputStream fileOutputStream = new FileOutputStream(getOutputFile(), false)) {
                        dump(ds, fileOutputStream);
                    }

                    // Columns are counted by flattening every table's column collection, and
                    // indexes by flattening the values of every table's index map. E.g. two tables
                    // with 3 and 4 columns print 7 column(s).
                    System.out.println("Dumped " + ds.getTables().size() + " table(s), " +
                            ds.getTables().stream().map(Table::getColumns).flatMap(Collection::stream).count() + " column(s), " +
                            ds.getTables().stream().map(Table::getIndexes).map(Map::values).flatMap(Collection::stream).count() + " index(s), " +
                            ds.getRoutines().size() + " routine(s)" +
                            " into '" + getOutputFile() + "'.");
                }
            }
        } catch (Exception e) {
            // Any failure, whether connecting, fetching or writing, is printed here and not
            // rethrown.
            e.printStackTrace();
        }
    }

}
