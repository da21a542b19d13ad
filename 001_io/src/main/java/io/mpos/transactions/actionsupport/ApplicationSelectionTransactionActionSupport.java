package io.mpos.transactions.actionsupport;

import io.mpos.paymentdetails.ApplicationInformation;

import java.util.List;

/**
 * The applications to choose from when the transaction asks for an application selection.
 */
public interface ApplicationSelectionTransactionActionSupport extends TransactionActionSupport {

    List<ApplicationInformation> getApplications();
}
