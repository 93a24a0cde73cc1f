package de.landevex.jira.addon.IUM.servlet;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a list for the templates: the items of the page, the 1-based page number, the page
 * size and the number of pages.
 */
public class Pagination<T> {

    private final List<T> items;
    private final int page;
    private final int pageSize;
    private final int pageCount;

    public Pagination(List<T> items, int page, int pageSize, int pageCount) {
        this.items = items != null ? items : new ArrayList<>();
        this.page = page;
        this.pageSize = pageSize;
        this.pageCount = pageCount;
    }

    public List<T> getItems() {
        return items;
    }

    public int getPage() {
        return page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getPageCount() {
        return pageCount;
    }

    public boolean isHasPrevious() {
        return page > 1;
    }

    public boolean isHasNext() {
        return page < pageCount;
    }

    public int getPreviousPage() {
        return page > 1 ? page - 1 : 1;
    }

    public int getNextPage() {
        return page < pageCount ? page + 1 : page;
    }

    /**
     * The page numbers 1 to pageCount.
     */
    public List<Integer> getPages() {
        List<Integer> pages = new ArrayList<>();
        for (int i = 1; i <= pageCount; i++) {
            pages.add(i);
        }
        return pages;
    }
}
