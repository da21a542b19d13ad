package io.mpos.transactionprovider;

/**
 * Hears the progress and the end of a card reading process.
 */
public interface ReadCardProcessListener {

    void onStatusChanged(CardProcess process, CardProcessDetails details);

    void onCompleted(CardProcess process, CardProcessDetails details);
}
