package com.ncapdevi.fragnav;

/**
 * Replacement for FragNav's tab switch callback (the library is not served here): how the app
 * switches tabs for the controller.
 */
public interface FragNavSwitchController {
    void switchTab(int index, FragNavTransactionOptions transactionOptions);
}
