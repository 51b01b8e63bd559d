package com.brisavel.uvpatch.interfaces;

/**
 * Called once with the overall recap's summary: the average risk zone, the names of the best and
 * worst weekdays, and how many times protection was used.
 */
public interface GraphDataListener {

    void onDataProcessed(int averageRisk, String bestDay, String worstDay, int timesProtection);

}
