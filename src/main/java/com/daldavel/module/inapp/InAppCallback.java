package com.daldavel.module.inapp;

/**
 * Results of the in-app library. _title carries the product id, _tid the transaction id; _data is
 * an ItemList[] for GET_ITEM_LIST, the String[] receipt fields (index 0 the market target) for
 * BUY_SUCCESS / RESTORE_SUCCESS / PURCHASE_UPDATED, and an ErrorStateValue for the failures.
 */
public interface InAppCallback {
    /**
     * All seven methods share one signature, so the receiver can tell what _data holds only by
     * which method was called, never by its declared type.
     */
    void GET_ITEM_LIST(String _title, int _quantity, String _pid, String _tid, Object _data);
    void BUY_SUCCESS(String _title, int _quantity, String _pid, String _tid, Object _data);
    void BUY_FAILED(String _title, int _quantity, String _pid, String _tid, Object _data);
    void RESTORE_FAILED(String _title, int _quantity, String _pid, String _tid, Object _data);
    void BUY_CANCELED(String _title, int _quantity, String _pid, String _tid, Object _data);
    void RESTORE_SUCCESS(String _title, int _quantity, String _pid, String _tid, Object _data);
    void PURCHASE_UPDATED(String _title, int _quantity, String _pid, String _tid, Object _data);

    /** One product of the market. */
    class ItemList {
        /**
         * No constructor: every field stays null, or 0 for amountMicros, until the library assigns
         * it.
         */
        public String productID;
        public String formattedString;
        public String localizedDescription;
        public String localizedTitle;
        public String currencyCode;
        public long amountMicros;
    }

    /** Why a purchase or restore failed. */
    class ErrorStateValue {
        public String errorMsg;
        public int errorCode;
        public String errorValue;

        /**
         * Nothing is checked here; nulls are stored as given.
         */
        public ErrorStateValue(String errorMsg, int errorCode, String errorValue) {
            this.errorMsg = errorMsg;
            this.errorCode = errorCode;
            this.errorValue = errorValue;
        }
    }
}
