package com.brisavik.xapppayment;

import java.util.List;

/**
 * IPostPendingOrders.java
 *
 * Interface to be implemented.
 *
 * @method onSuccess - Execute on successful completion of internal request.
 * @method onFailed - Execute on error encountered from internal request.
 *
 */
public interface IPostPendingOrders {

    /**
     * Receives the parsed list of pending orders.
     */
    void onSuccess(List<PendingOrders> pendingOrdersResponse);

    /**
     * Receives the server's or the library's error text.
     */
    void onFailed(String response);

}
