package com.eldanex.base.service;

import java.util.List;
import java.util.Map;

/**
 * Runs SQL against one database.
 */
public interface IDatabaseService {

    void sqlExecute(String sql) throws Exception;

    /**
     * Rows keyed by column label, each value read as a string; params are bound to the ? marks in order.
     */
    List<Map<String, String>> sqlQuery(String sql, Object... params) throws Exception;

    /**
     * The first column of the first row, read as a number.
     */
    int sqlRecordCount(String sql);
}
