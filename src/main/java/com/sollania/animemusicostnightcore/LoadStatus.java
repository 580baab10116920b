package com.sollania.animemusicostnightcore;

/**
 * Where a playlist manager's load, expand or save stands, or how it ended.
 */
public enum LoadStatus {
    /**
     * Grouped by phase: load, then expand, then save, each with its running and end states.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
