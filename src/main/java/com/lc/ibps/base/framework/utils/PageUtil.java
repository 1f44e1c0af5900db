/*
 * Cuts one page out of an in-memory list using a PageResult's page and limit, and always returns a
 * new list.
 */
package com.lc.ibps.base.framework.utils;

import java.util.ArrayList;
import java.util.List;

import com.lc.ibps.base.framework.page.PageResult;

/**
 * 内存分页。
 */
public class PageUtil {

	/**
	 * 取 list 中当前页的元素（limit 不大于 0 时为全部）。
	 */
	public static <T> List<T> buildList(List<T> list, PageResult pageResult) {
		if (list == null) {
			return new ArrayList<>();
		}
		int limit = pageResult.getLimit();
		if (limit <= 0) {
			return new ArrayList<>(list);
		}
		// Page 3 with limit 10 starts at index 20; a page of 0 or less starts at 0.
		int from = Math.max(0, (pageResult.getPage() - 1) * limit);
		if (from >= list.size()) {
			return new ArrayList<>();
		}
		// The last page may be short: 25 items at page 3 and limit 10 give the items at indexes 20
		// to 24.
		return new ArrayList<>(list.subList(from, Math.min(from + limit, list.size())));
	}
}
