package com.lannoren.appmakerstorenative.data.gadget_item;

/**
 * An item with upper-cased copies of its searchable fields, filled once when it is parsed.
 */
public interface RealmSearchableItem {
    /**
     * The copies go stale if a searched field changes after this runs.
     */
    void updateSearchFieldsToUpperCase();

    /**
     * Null stays null, so an item without a title simply never matches a search.
     */
    static String getInUpperCase(String value) {
        // Uses the default locale, so a query must be upper-cased the same way to match.
        return value == null ? null : value.toUpperCase();
    }
}
