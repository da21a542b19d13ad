/*
 * Hands the card's applications and the reader's prompt text to the integrator during application
 * selection; both are stored as given.
 */
package io.mpos.shared.transactions.actionsupport;

import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.transactions.actionsupport.ApplicationSelectionTransactionActionSupport;

import java.util.List;

/**
 * The applications the card offers, with the text the reader shows for the selection.
 */
public class DefaultApplicationSelectionTransactionActionSupport implements ApplicationSelectionTransactionActionSupport {

    private final List<ApplicationInformation> mApplications;
    /**
     * Only toString reads the text; no getter here exposes it.
     */
    private final String[] mText;

    public DefaultApplicationSelectionTransactionActionSupport(List<ApplicationInformation> applications, String[] text) {
        mApplications = applications;
        mText = text;
    }

    @Override
    public List<ApplicationInformation> getApplications() {
        return mApplications;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the text elements, or "null" for a null array, instead of the
        // array's identity hash.
        return "DefaultApplicationSelectionTransactionActionSupport{applications=" + mApplications
                + ", text=" + java.util.Arrays.toString(mText) + '}';
    }
}
