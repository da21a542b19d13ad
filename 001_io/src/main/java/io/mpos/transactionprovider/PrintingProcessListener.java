package io.mpos.transactionprovider;

/**
 * Hears the progress and the end of a receipt printing process.
 */
public interface PrintingProcessListener {

    void onStatusChanged(PrintingProcess process, PrintingProcessDetails details);

    void onCompleted(PrintingProcess process, PrintingProcessDetails details);
}
