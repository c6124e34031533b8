/*
 * Operations the tracking screen asks for: building options, syncing order statuses, saving a
 * tracking number.
 */
package com.tordabex.orders.tracking;

interface TrackingPresenter {
    void loadWidgets();
    void syncStatuses();
    void saveTrackingNumber(final String orderId, final String trackingNumber, String newStatus, final boolean notifyCustomer, boolean changeStatus);
}
