package io.mpos.paymentdetails;

/**
 * One application on a card, offered to the customer when the card has several.
 */
public interface ApplicationInformation {

    String getApplicationName();
}
