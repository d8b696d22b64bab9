package com.brisavik.xapppayment;

/**
 * InternalCallback.java
 *
 * Interface to be implemented, taking result objects of any type.
 *
 * @method onSuccess - Execute on successful completion of internal request.
 * @method onFailed - Execute on error encountered from internal request.
 *
 */
public interface InternalCallback {

    /**
     * The arguments depend on the request, such as a PurchaseResponse or a ProductData.
     */
    void onSuccess(Object... obj);

    /**
     * May be called with no arguments, one message, or a message and an error code.
     */
    void onFailed(Object... obj);

}
