package com.zenrolia.automobile;

/**
 * A screen that shows data and can reload it, e.g. after the entry dialog saved a record.
 */
public interface IRefreshable {
    void refresh();
}
