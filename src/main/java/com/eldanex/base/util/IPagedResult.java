package com.eldanex.base.util;

import java.util.List;
import java.util.Map;

/**
 * Rows of a query, a page at a time.
 */
public interface IPagedResult {

    /**
     * The next page of rows; throws NoNextPageException when no row is left.
     */
    List<Map<String, String>> next() throws Exception;
}
