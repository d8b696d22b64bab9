/*
 * Holds the outcome of a fulfillment notice: an invoice id, an int status whose two named values
 * are SUCCESS and FAILED, and an error text, each read and written through its own getter and
 * setter.
 */
package com.brisavik.xapppayment;

public class NotifyFulFillmentResponse {

    public static final int SUCCESS = 123;
    public static final int FAILED = 100;

    private int invoice_id;
    private int status;
    private String error;

    public int getInvoice_id() {
        return invoice_id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setInvoice_id(int invoice_id) {
        this.invoice_id = invoice_id;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }


}
