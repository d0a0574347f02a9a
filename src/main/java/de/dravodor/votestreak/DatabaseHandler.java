package de.dravodor.votestreak;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

/**
 * VoteStreak, determine how many days in a row players vote
 */
public class DatabaseHandler {
    private Logger logger;
    private String mysql_hostname;
    private String mysql_port;
    private String mysql_database;
    private String mysql_username;
    private String mysql_password;

    private String sqlite_name;
    private String sqlite_location;
    private File sqlFile;

    /**
     * Decides the driver, the URL, the table check and the error handling. When false, sqlFile is
     * set in the constructor; when true, it stays null.
     */
    private boolean usingMySQL;
    private Connection connection;

    /**
     * Category of SQL statements.
     */
    private enum Statements {
        SELECT, INSERT, UPDATE, DELETE, CREATE;
    }

    /**
     * Constructor
     *
     * @param logger            Logger
     * @param mysql_hostname    MySQL hostname
     * @param mysql_port        MySQL port
     * @param mysql_database    MySQL database
     * @param mysql_username    MySQL username
     * @param mysql_password    MySQL password
     * @param sqlite_name       SQLite name
     * @param sqlite_location   SQLite location
     * @param usingMySQL        Using MySQL?
     */
    public DatabaseHandler(Logger logger, String mysql_hostname, String mysql_port, String mysql_database, String mysql_username, String mysql_password, String sqlite_name, String sqlite_location, boolean usingMySQL) {
        this.logger = logger;

        this.mysql_hostname = mysql_hostname;
        this.mysql_port = mysql_port;
        this.mysql_database = mysql_database;
        this.mysql_username = mysql_username;
        this.mysql_password = mysql_password;

        this.sqlite_name = sqlite_name;
        this.sqlite_location = sqlite_location;

        this.usingMySQL = usingMySQL;

        // The SQLite file is <sqlite_location>/<sqlite_name>.db. For example, "plugins/VoteStreak"
        // and "votes" give plugins/VoteStreak/votes.db. The name check only warns, so "votes.db"
        // would become votes.db.db.
        if(!this.usingMySQL) {
            File folder = new File(this.sqlite_location);

            if (this.sqlite_name.contains("/") || this.sqlite_name.contains("\\") || this.sqlite_name.endsWith(".db"))
                this.logger.warning("The database name cannot contain: /, \\, or .db");

            // mkdir creates only the last folder of the path, so the parent of sqlite_location has
            // to exist already.
            if (!folder.exists())
                folder.mkdir();

            sqlFile = new File(folder.getAbsolutePath() + File.separator + sqlite_name + ".db");
        }
    }

    /**
     * Initialize database driver.
     *
     * @return Initialization status.
     */
    private boolean initialize() {
        try {
            // Loading the class by name registers the driver with DriverManager. A missing driver
            // gives false rather than an exception, so each caller picks its own reaction.
            Class.forName(this.usingMySQL ? "com.mysql.jdbc.Driver" : "org.sqlite.JDBC");
            return true;
        } catch (ClassNotFoundException e) {
            this.logger.warning("Cannot open a " + (this.usingMySQL ? "MySQL" : "SQLite") + " connection. The driver class is missing.");
            return false;
        }
    }

    /**
     * Open connection.
     *
     * @return Connection to the database or null.
     * @throws SQLException When database driver is missing.
     */
    public Connection open() throws SQLException {
        // The two backends fail differently. MySQL throws SQLException for a missing driver or a
        // failed connect, while SQLite logs and returns null. Callers must handle both. Either way
        // the connection is kept in the field that every other method uses.
        if (this.usingMySQL) {
            if (initialize()) {
                String url = "jdbc:mysql://" + mysql_hostname + ":" + mysql_port + "/" + mysql_database;
                connection = DriverManager.getConnection(url, mysql_username, mysql_password);
                return connection;
            } else
                throw new SQLException("Cannot open a MySQL connection. The driver class is missing.");
        } else {
            if (this.initialize()) {
                try {
                    connection = DriverManager.getConnection("jdbc:sqlite:" + this.sqlFile.getAbsolutePath());
                    return connection;
                } catch (SQLException e) {
                    this.logger.warning("open() threw an SQLException: " + e.getMessage());
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Close connection.
     *
     * @return Is open connection closed?
     */
    public boolean close() {
        if (this.connection != null) {
            try {
                // The field keeps its reference after closing, so checkConnection() still reports
                // true.
                this.connection.close();
                return true;
            } catch (SQLException e) {
                this.logger.warning("Could not close connection, SQLException: " + e.getMessage());
                return false;
            }
        } else {
            this.logger.warning("Could not close connection, it is null.");
            return false;
        }
    }

    /**
     * Checks if a connection exists.
     *
     * @return Status of connection.
     */
    public boolean checkConnection() {
        // This only checks that open() has stored a connection, not that the connection is still
        // open.
        if (this.connection != null)
            return true;
        return false;
    }

    /**
     * Create a table in the open connection.
     *
     * @param query Create table query.
     * @return Did table get created?
     */
    public boolean createTable(String query) {
        Statement statement = null;

        // A null or empty query is rejected before the connection is touched.
        if (query == null || query.equals("")) {
            this.logger.warning("Could not create table: query is empty or null.");
            return false;
        }

        try {
            // Requires open() to have run first; this method does not open a connection itself.
            statement = this.connection.createStatement();
            statement.execute(query);
            statement.close();
            return true;
        } catch (SQLException e) {
            this.logger.warning("Could not create table, SQLException: " + e.getMessage());
            return false;
        }
    }

    /**
     * Does table exist in open connection?
     *
     * @param table Name of table.
     * @return Does table exist in database?
     */
    public boolean checkTable(String table) {
        if(this.usingMySQL) {
            try {
                Statement statement = this.connection.createStatement();
                // On MySQL a table counts as existing when selecting from it succeeds. A missing
                // table raises SQLException, which is caught and ends in false.
                ResultSet result = statement.executeQuery("SELECT * FROM " + table);
                statement.close();
                if(result == null)
                    return false;
                return true;
            } catch (SQLException e) {
            }
        } else {
            DatabaseMetaData md = null;
            try {
                md = this.connection.getMetaData();
                // On SQLite the table name is looked up in the metadata, and any match counts as
                // existing.
                ResultSet tables = md.getTables(null, null, table, null);
                if (tables.next()) {
                    tables.close();
                    return true;
                } else {
                    tables.close();
                    return false;
                }
            } catch (SQLException e1) {
            }
        }
        return false;
    }

    /**
     * Execute query that failed due to the locking of the database.
     *
     * @param query Query to execute.
     * @return Result of query.
     */
    private ResultSet retry(String query) {
        // Runs the query once more on the same connection. Instead of throwing, it returns null on
        // failure.
        Statement statement = null;
        ResultSet result = null;

        try {
            statement = this.connection.createStatement();
            result = statement.executeQuery(query);
            return result;
        } catch (SQLException e) {
            // A lock is detected only by the words "locking" or "locked" in the message.
            if (e.getMessage().toLowerCase().contains("locking") || e.getMessage().toLowerCase().contains("locked"))
                this.logger.warning("Please close your previous ResultSet to run the query: \n\t" + query);
            else
                this.logger.warning("SQLException in retry(): " + e.getMessage());
            return null;
        }
    }

    /**
     * Run a SQL query in the open connection.
     *
     * @param query Query to execute.
     * @return Result of query.
     * @throws SQLException When database transaction fails.
     */
    public ResultSet query(String query) throws SQLException {
        Statement statement = null;
        ResultSet result = null;


        // On MySQL, SQLException reaches the caller. The SQLite branch below catches it and
        // returns null or the retry result.
        if (this.usingMySQL) {
            statement = this.connection.createStatement();
            result = statement.executeQuery("SELECT CURTIME()");

            // INSERT, UPDATE, DELETE and CREATE go through executeUpdate, so they return the
            // ResultSet of the time query above, not anything from the write.
            switch (getStatement(query)) {
                case SELECT:
                    result = statement.executeQuery(query);
                    break;
                case INSERT:
                case UPDATE:
                case DELETE:
                case CREATE:
                    statement.executeUpdate(query);
                    break;
                default:
                    result = statement.executeQuery(query);
                    break;
            }

            return result;
        } else {
            try {
                // The connection that open() made is used again; a new one is opened only if there is none.
                if (this.connection == null || this.connection.isClosed())
                    this.connection = open();
                // open() returns null for SQLite when the connection cannot be made.
                if (this.connection == null)
                    return null;
                statement = this.connection.createStatement();
                result = statement.executeQuery("SELECT date('now')");

                switch (getStatement(query)) {
                    case SELECT:
                        result = statement.executeQuery(query);
                        break;
                    case INSERT:
                    case UPDATE:
                    case DELETE:
                    case CREATE:
                        statement.executeUpdate(query);
                        break;
                    default:
                        result = statement.executeQuery(query);
                        break;
                }

                return result;
            } catch (SQLException e) {
                // A locked database gets exactly one more attempt through retry().
                if (e.getMessage().toLowerCase().contains("locking") || e.getMessage().toLowerCase().contains("locked"))
                    return retry(query);
                else {
                    this.logger.warning("Query failed: " + e.getMessage());
                    return null;
                }
            }
        }
    }

    /**
     * Get category of SQL statement.
     *
     * @param query Query to get category.
     * @return Category.
     * @throws SQLException When query category is unknown to the plugin.
     */
    private Statements getStatement(String query) throws SQLException {
        // The length check guards substring(0, 6). The match ignores case, so "select * from t"
        // gives SELECT. Text with leading spaces, or any other first word, throws.
        if (query.length() > 5 && query.substring(0, 6).equalsIgnoreCase("SELECT"))
            return Statements.SELECT;
        else if (query.length() > 5 && query.substring(0, 6).equalsIgnoreCase("INSERT"))
            return Statements.INSERT;
        else if (query.length() > 5 && query.substring(0, 6).equalsIgnoreCase("UPDATE"))
            return Statements.UPDATE;
        else if (query.length() > 5 && query.substring(0, 6).equalsIgnoreCase("DELETE"))
            return Statements.DELETE;
        else if (query.length() > 5 && query.substring(0, 6).equalsIgnoreCase("CREATE"))
            return Statements.CREATE;
        else
            throw new SQLException("Unknown statement \"" + query + "\".");
    }
}
