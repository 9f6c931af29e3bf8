package com.dorvofen.mapping.manager;

import java.util.List;

/**
 * Wrapper for a paginated response
 */
class PaginatedQuery<T> {
    /**
     * data holds only the current page; further pages are not fetched.
     */
    String expiry;
    List<T> data;
    Pagination pagination;
}
