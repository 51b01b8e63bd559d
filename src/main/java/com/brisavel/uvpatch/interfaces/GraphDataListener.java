package com.brisavel.uvpatch.interfaces;

/**
 * Callback for one processed data point, keyed by day with its two date strings and total.
 */
public interface GraphDataListener {

    void onDataProcessed(int day, String dateString, String date, int total);

}
