package com.dorvofen.mapping.manager;

/**
 * Network entity for pagination.
 */
class Pagination {
    /**
     * For example, the second page of 20 items out of 45 covers from 20 to 39 of a total of 45.
     */
    Results results; // First and last index on the current page
    static class Results {
        int from;
        int to;
        int total;
    }

    Pages pages; // Paging info
    static class Pages {
        int current;
        String prev; // Url
        String next; // Url
        /**
         * The page total is a count of pages, not of items.
         */
        int total;   // Total number of pages
    }
}
