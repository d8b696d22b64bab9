package com.brisavik.xapppayment;

/**
 * Callbacks for the purchase and fulfillment flows, implemented by the host app.
 */
public interface XPayListener {

    /**
     * Called when the process of preparing for purchase has started.
     * You can start the loader on this method.
     */
    void onPurchaseStart(PurchaseResponse purchaseResponse);

    /**
     * Called when the purchase request has been sent to the server.
     * {@link PurchaseResponse#getInvoice_id()} will return zero on failed transaction.
     * You can dismiss the loader on this method.
     *
     * {@link PurchaseResponse#getInvoice_id()} includes the invoice_id of the transaction.
     * You can use the invoice_id as a reference for your purchase.
     */
    void onPurchaseResponse(PurchaseResponse purchaseResponse);

    /**
     * Called after {@link Payment#notifyFulfillment(int, String)} has been called.
     * {@link NotifyFulFillmentResponse#getError()} will return error code if any error occured.
     *
     * {@link NotifyFulFillmentResponse#getStatus()} returns success status if the notice has been sent.
     *
     * {@link NotifyFulFillmentResponse#getInvoice_id()} includes the invoice_id of the transaction.
     * You can use the invoice_id as a reference for your purchase.
     */
    void onNotifyFulfillmentResponse(NotifyFulFillmentResponse notifyFulFillmentResponse);
}
