/*
 * Adds limit and offset marks to a fixed query and reads one page on each next call, moving the
 * offset only after a page that has rows.
 */
package com.eldanex.base.util;

import com.eldanex.base.service.IDatabaseService;

import java.util.List;
import java.util.Map;

/**
 * Pages through the rows of a query with limit and offset.
 */
public class PagedResult implements IPagedResult {

    private final IDatabaseService database;
    private final String sql;
    private final long pageSize;
    private long offset;

    public PagedResult(IDatabaseService database, String sql, long pageSize) {
        this.database = database;
        this.sql = sql;
        this.pageSize = pageSize;
    }

    @Override
    public List<Map<String, String>> next() throws Exception {
        // With page size 2 and five rows, offsets 0, 2 and 4 give 2, 2 and 1 rows; offset 6 gives
        // none and throws.
        List<Map<String, String>> rows = database.sqlQuery(sql + " limit ? offset ?", pageSize, offset);
        if (rows.isEmpty()) {
            throw new NoNextPageException();
        }
        offset += pageSize;
        return rows;
    }
}
