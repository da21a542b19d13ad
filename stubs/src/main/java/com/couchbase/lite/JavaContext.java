/*
 * Stand-in for com.couchbase.lite.JavaContext of the Couchbase Lite Java platform package, which no
 * Maven registry serves (only its core, couchbase-lite-java-core, is served). It is the plain-Java
 * Couchbase Lite context: files under the working directory's "data" folder, temporary files in
 * java.io.tmpdir, a network that always counts as reachable, and a SQLite storage engine. The
 * engine runs on the sqlite-jdbc driver instead of the platform package's native library; it
 * registers the REVID collation that the core's schema needs (view collations are not provided).
 * Encryption is not supported.
 */
package com.couchbase.lite;

import com.couchbase.lite.internal.database.ContentValues;
import com.couchbase.lite.storage.Cursor;
import com.couchbase.lite.storage.SQLException;
import com.couchbase.lite.storage.SQLiteStorageEngine;
import com.couchbase.lite.storage.SQLiteStorageEngineFactory;
import com.couchbase.lite.support.security.SymmetricKey;

import org.sqlite.Collation;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

/**
 * Builds the storage engine and cursor on sqlite-jdbc, so the database behaviour below comes from
 * that driver, and the encryption members below give fixed answers that turn encryption off.
 */
public class JavaContext implements Context {

    private NetworkReachabilityManager networkReachabilityManager;

    @Override
    public File getFilesDir() {
        return new File(System.getProperty("user.dir"), "data");
    }

    @Override
    public File getTempDir() {
        return new File(System.getProperty("java.io.tmpdir"));
    }

    @Override
    public void setNetworkReachabilityManager(NetworkReachabilityManager networkReachabilityManager) {
        this.networkReachabilityManager = networkReachabilityManager;
    }

    @Override
    public NetworkReachabilityManager getNetworkReachabilityManager() {
        if (networkReachabilityManager == null) {
            networkReachabilityManager = new NetworkReachabilityManager() {
                @Override
                public void startListening() {
                }

                @Override
                public void stopListening() {
                }

                @Override
                public boolean isOnline() {
                    return true;
                }
            };
        }
        return networkReachabilityManager;
    }

    @Override
    public SQLiteStorageEngineFactory getSQLiteStorageEngineFactory() {
        return new SQLiteStorageEngineFactory() {
            @Override
            public SQLiteStorageEngine createStorageEngine() {
                return new JdbcStorageEngine();
            }
        };
    }

    @Override
    public String getUserAgent() {
        return "CouchbaseLite/1.3.1 (Java " + System.getProperty("java.version") + ")";
    }

    /**
     * A SQLite database reached through sqlite-jdbc. Transactions nest: the outermost end commits
     * when every level was marked successful and rolls back otherwise.
     */
    static final class JdbcStorageEngine implements SQLiteStorageEngine {

        private Connection connection;
        private final Deque<Boolean> transactions = new ArrayDeque<>();
        private boolean failedInside;

        /**
         * The encryptionKey argument is ignored and the file is always opened unencrypted, whereas
         * Couchbase Lite's SQLCipher-based storage can open an encrypted database with a key.
         */
        @Override
        public boolean open(String path, SymmetricKey encryptionKey) throws SQLException {
            try {
                connection = DriverManager.getConnection("jdbc:sqlite:" + path);
                // Revision ids "<generation>-<digest>" sort by generation, then by digest.
                Collation.create(connection, "REVID", new Collation() {
                    @Override
                    protected int xCompare(String a, String b) {
                        return compareRevIds(a, b);
                    }
                });
                return true;
            } catch (java.sql.SQLException e) {
                throw new SQLException(SQLException.SQLITE_ERROR, e);
            }
        }

        static int compareRevIds(String a, String b) {
            int dashA = a.indexOf('-');
            int dashB = b.indexOf('-');
            if (dashA > 0 && dashB > 0) {
                try {
                    int generation = Long.compare(Long.parseLong(a.substring(0, dashA)), Long.parseLong(b.substring(0, dashB)));
                    if (generation != 0) {
                        return generation;
                    }
                    return a.substring(dashA + 1).compareTo(b.substring(dashB + 1));
                } catch (NumberFormatException e) {
                    // not a generation number: fall back to plain text order
                }
            }
            return a.compareTo(b);
        }

        @Override
        public int getVersion() {
            Cursor cursor = rawQuery("PRAGMA user_version", null);
            try {
                return cursor.moveToNext() ? cursor.getInt(0) : 0;
            } finally {
                cursor.close();
            }
        }

        @Override
        public void setVersion(int version) {
            execSQL("PRAGMA user_version = " + version);
        }

        @Override
        public boolean isOpen() {
            try {
                return connection != null && !connection.isClosed();
            } catch (java.sql.SQLException e) {
                return false;
            }
        }

        @Override
        public void beginTransaction() {
            try {
                if (transactions.isEmpty()) {
                    connection.setAutoCommit(false);
                    failedInside = false;
                }
                transactions.push(Boolean.FALSE);
            } catch (java.sql.SQLException e) {
                throw new SQLException(SQLException.SQLITE_ERROR, e);
            }
        }

        @Override
        public void setTransactionSuccessful() {
            transactions.pop();
            transactions.push(Boolean.TRUE);
        }

        @Override
        public void endTransaction() {
            if (!transactions.pop()) {
                failedInside = true;
            }
            if (!transactions.isEmpty()) {
                return;
            }
            try {
                if (failedInside) {
                    connection.rollback();
                } else {
                    connection.commit();
                }
                connection.setAutoCommit(true);
            } catch (java.sql.SQLException e) {
                throw new SQLException(SQLException.SQLITE_ERROR, e);
            }
        }

        @Override
        public void execSQL(String sql) throws SQLException {
            try (Statement statement = connection.createStatement()) {
                statement.execute(sql);
            } catch (java.sql.SQLException e) {
                throw new SQLException(SQLException.SQLITE_ERROR, e);
            }
        }

        @Override
        public void execSQL(String sql, Object[] bindArgs) throws SQLException {
            try (PreparedStatement statement = prepare(sql, bindArgs)) {
                statement.execute();
            } catch (java.sql.SQLException e) {
                throw new SQLException(SQLException.SQLITE_ERROR, e);
            }
        }

        @Override
        public Cursor rawQuery(String sql, String[] selectionArgs) {
            try {
                PreparedStatement statement = prepare(sql, selectionArgs);
                return new JdbcCursor(statement, statement.executeQuery());
            } catch (java.sql.SQLException e) {
                throw new SQLException(SQLException.SQLITE_ERROR, e);
            }
        }

        @Override
        public long insert(String table, String nullColumnHack, ContentValues values) {
            try {
                return insertOrThrow(table, nullColumnHack, values);
            } catch (SQLException e) {
                return -1;
            }
        }

        @Override
        public long insertOrThrow(String table, String nullColumnHack, ContentValues values) throws SQLException {
            return insertWith("INSERT", table, nullColumnHack, values);
        }

        @Override
        public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
            String verb = conflictAlgorithm == CONFLICT_IGNORE ? "INSERT OR IGNORE"
                    : conflictAlgorithm == CONFLICT_REPLACE ? "INSERT OR REPLACE" : "INSERT";
            try {
                return insertWith(verb, table, nullColumnHack, values);
            } catch (SQLException e) {
                return -1;
            }
        }

        /**
         * Returns the new row id, or -1 when no row was inserted.
         */
        private long insertWith(String verb, String table, String nullColumnHack, ContentValues values) throws SQLException {
            List<String> columns = new ArrayList<>();
            List<Object> args = new ArrayList<>();
            for (Map.Entry<String, Object> entry : values.valueSet()) {
                columns.add(entry.getKey());
                args.add(entry.getValue());
            }
            StringBuilder sql = new StringBuilder(verb).append(" INTO ").append(table).append(" (");
            if (columns.isEmpty()) {
                sql.append(nullColumnHack).append(") VALUES (NULL)");
            } else {
                sql.append(String.join(",", columns)).append(") VALUES (");
                for (int i = 0; i < columns.size(); i++) {
                    sql.append(i == 0 ? "?" : ",?");
                }
                sql.append(")");
            }
            try (PreparedStatement statement = prepare(sql.toString(), args.toArray())) {
                if (statement.executeUpdate() == 0) {
                    return -1;
                }
                try (Statement query = connection.createStatement();
                     ResultSet rowId = query.executeQuery("SELECT last_insert_rowid()")) {
                    return rowId.next() ? rowId.getLong(1) : -1;
                }
            } catch (java.sql.SQLException e) {
                throw new SQLException(SQLException.SQLITE_CONSTRAINT, e);
            }
        }

        @Override
        public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
            List<Object> args = new ArrayList<>();
            StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
            for (Map.Entry<String, Object> entry : values.valueSet()) {
                sql.append(args.isEmpty() ? "" : ",").append(entry.getKey()).append("=?");
                args.add(entry.getValue());
            }
            if (whereClause != null && !whereClause.isEmpty()) {
                sql.append(" WHERE ").append(whereClause);
                if (whereArgs != null) {
                    for (String arg : whereArgs) {
                        args.add(arg);
                    }
                }
            }
            try (PreparedStatement statement = prepare(sql.toString(), args.toArray())) {
                return statement.executeUpdate();
            } catch (java.sql.SQLException e) {
                throw new SQLException(SQLException.SQLITE_ERROR, e);
            }
        }

        @Override
        public int delete(String table, String whereClause, String[] whereArgs) {
            String sql = "DELETE FROM " + table + (whereClause != null && !whereClause.isEmpty() ? " WHERE " + whereClause : "");
            try (PreparedStatement statement = prepare(sql, whereArgs)) {
                return statement.executeUpdate();
            } catch (java.sql.SQLException e) {
                throw new SQLException(SQLException.SQLITE_ERROR, e);
            }
        }

        @Override
        public void close() {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (java.sql.SQLException e) {
                throw new SQLException(SQLException.SQLITE_ERROR, e);
            }
        }

        /**
         * This is always false here, so Couchbase Lite code that asks for encryption cannot get it
         * through this engine, unlike its SQLCipher-based storage.
         */
        @Override
        public boolean supportEncryption() {
            return false;
        }

        /**
         * This always gives null whatever the password, salt and rounds, where Couchbase Lite's
         * SQLCipher-based storage derives a key from them.
         */
        @Override
        public byte[] derivePBKDF2SHA256Key(String password, byte[] salt, int rounds) {
            return null;
        }

        private PreparedStatement prepare(String sql, Object[] args) throws java.sql.SQLException {
            PreparedStatement statement = connection.prepareStatement(sql);
            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    Object arg = args[i];
                    statement.setObject(i + 1, arg instanceof Boolean ? ((Boolean) arg ? 1 : 0) : arg);
                }
            }
            return statement;
        }
    }

    /**
     * A cursor over a JDBC result; column indexes start at 0 as in Couchbase Lite.
     */
    static final class JdbcCursor implements Cursor {

        private final Statement statement;
        private final ResultSet resultSet;
        private boolean afterLast;

        JdbcCursor(Statement statement, ResultSet resultSet) {
            this.statement = statement;
            this.resultSet = resultSet;
        }

        @Override
        public boolean moveToNext() {
            try {
                afterLast = !resultSet.next();
                return !afterLast;
            } catch (java.sql.SQLException e) {
                throw new SQLException(SQLException.SQLITE_ERROR, e);
            }
        }

        @Override
        public boolean isAfterLast() {
            return afterLast;
        }

        @Override
        public String getString(int column) {
            try {
                return resultSet.getString(column + 1);
            } catch (java.sql.SQLException e) {
                throw new SQLException(SQLException.SQLITE_ERROR, e);
            }
        }

        @Override
        public int getInt(int column) {
            try {
                return resultSet.getInt(column + 1);
            } catch (java.sql.SQLException e) {
                throw new SQLException(SQLException.SQLITE_ERROR, e);
            }
        }

        @Override
        public long getLong(int column) {
            try {
                return resultSet.getLong(column + 1);
            } catch (java.sql.SQLException e) {
                throw new SQLException(SQLException.SQLITE_ERROR, e);
            }
        }

        @Override
        public byte[] getBlob(int column) {
            try {
                return resultSet.getBytes(column + 1);
            } catch (java.sql.SQLException e) {
                throw new SQLException(SQLException.SQLITE_ERROR, e);
            }
        }

        @Override
        public boolean isNull(int column) {
            try {
                return resultSet.getObject(column + 1) == null;
            } catch (java.sql.SQLException e) {
                throw new SQLException(SQLException.SQLITE_ERROR, e);
            }
        }

        @Override
        public void close() {
            try {
                resultSet.close();
                statement.close();
            } catch (java.sql.SQLException e) {
                throw new SQLException(SQLException.SQLITE_ERROR, e);
            }
        }
    }
}
