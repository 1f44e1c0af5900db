/*
 * Holds a 1-based page number, a page size and a total row count, and derives the page count and
 * the next page from them.
 */
package com.lc.ibps.base.framework.page;

/**
 * 分页信息：页码从 1 开始。
 */
public class PageResult {

	private int page;
	private final int limit;
	private final int totalCount;

	public PageResult(int page, int limit, int totalCount) {
		this.page = page;
		this.limit = limit;
		this.totalCount = totalCount;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getLimit() {
		return limit;
	}

	public int getTotalPages() {
		if (limit <= 0) {
			// A limit of 0 or less means a single page holding every row, or no page when there
			// are no rows.
			return totalCount > 0 ? 1 : 0;
		}
		// Ceiling division: 25 rows at 10 per page gives (25 + 9) / 10 = 3.
		return (totalCount + limit - 1) / limit;
	}

	public boolean isHasNextPage() {
		return page < getTotalPages();
	}

	public int getNextPage() {
		// On the last page, or beyond it, the next page stays the current one.
		return isHasNextPage() ? page + 1 : page;
	}
}
