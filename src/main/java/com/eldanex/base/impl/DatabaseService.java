/*
 * Holds one JDBC connection, opened from a URL by DriverManager when the object is built, and runs
 * every call on it: sqlExecute runs SQL text, sqlQuery binds parameters and copies each result row
 * into a map, and sqlRecordCount reads one number. Nothing here closes the connection, so it stays
 * open as long as the object is in use.
 */
package com.eldanex.base.impl;

import com.eldanex.base.service.IDatabaseService;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A database opened by a JDBC URL, over one connection.
 */
public class DatabaseService implements IDatabaseService {

    /**
     * Shared by all calls; each statement and result set is closed by try-with-resources, but the
     * connection is not.
     */
    private final Connection connection;

    public DatabaseService(String jdbcUrl) throws SQLException {
        this.connection = DriverManager.getConnection(jdbcUrl);
    }

    @Override
    public void sqlExecute(String sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    @Override
    public List<Map<String, String>> sqlQuery(String sql, Object... params) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC marks count from 1, so params[0] fills the first ? mark.
                statement.setObject(i + 1, params[i]);
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                ResultSetMetaData meta = resultSet.getMetaData();
                List<Map<String, String>> rows = new ArrayList<>();
                while (resultSet.next()) {
                    Map<String, String> row = new LinkedHashMap<>();
                    for (int column = 1; column <= meta.getColumnCount(); column++) {
                        // Keys are column labels, so an alias given in the select becomes the key;
                        // SQL null reads as Java null.
                        row.put(meta.getColumnLabel(column), resultSet.getString(column));
                    }
                    rows.add(row);
                }
                return rows;
            }
        }
    }

    @Override
    public int sqlRecordCount(String sql) {
        try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(sql)) {
            // An empty result gives 0, and so does a null first column read through getInt.
            return resultSet.next() ? resultSet.getInt(1) : 0;
        } catch (SQLException e) {
            // SQL errors become unchecked, so callers of the count need no throws clause.
            throw new IllegalStateException("count failed: " + sql, e);
        }
    }
}
