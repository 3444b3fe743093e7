package com.eldanex.base.impl;

import com.eldanex.base.service.IDatabaseService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Helpers for SQL built as text.
 */
public final class SqlUtil {

    private SqlUtil() {
    }

    /**
     * Doubles single quotes for use inside a quoted SQL literal; null stays null.
     */
    public static String escape(String text) {
        return text == null ? null : text.replace("'", "''");
    }

    /**
     * The name of a table kept for one id: table, '_' and id, with each character that cannot stand in an
     * identifier turned into '_'.
     */
    public static String spaceTable(String table, String id) {
        return (table + "_" + id).replaceAll("[^A-Za-z0-9_]", "_");
    }

    /**
     * The rows of a query, or an empty list when it fails.
     */
    public static List<Map<String, String>> queryRows(String sql, IDatabaseService database) {
        try {
            return database.sqlQuery(sql);
        } catch (Exception e) {
            return new ArrayList<>(0);
        }
    }
}
