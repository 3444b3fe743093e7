/*
 * Base for the store tests: before each test it opens an H2 in-memory database under a random UUID
 * name, so no test sees another's rows, and builds a SqlService on it.
 */
package com.eldanex.persistence.sql.impl;

import com.eldanex.base.impl.DatabaseService;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.NoNextPageException;
import org.junit.jupiter.api.BeforeEach;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A fresh in-memory database and the stores that SqlService hands out, for each test.
 */
abstract class StoreTest {

    DatabaseService db;
    SqlService sql;

    @BeforeEach
    void openDatabase() throws Exception {
        db = new DatabaseService("jdbc:h2:mem:" + UUID.randomUUID());
        sql = new SqlService(db);
    }

    /**
     * Collects every page until next() throws NoNextPageException, which ends the loop normally.
     */
    static List<Map<String, String>> all(IPagedResult pages) throws Exception {
        List<Map<String, String>> rows = new ArrayList<>();
        try {
            while (true) {
                rows.addAll(pages.next());
            }
        } catch (NoNextPageException end) {
            return rows;
        }
    }

    static List<String> column(List<Map<String, String>> rows, String name) {
        return rows.stream().map(row -> row.get(name)).toList();
    }
}
