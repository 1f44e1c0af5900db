package com.lc.ibps.api.base.query;

/**
 * Paging information of a query; a null page means all rows.
 */
public interface Page {

}
