/*
 * Drives RequestCreditDebitSelectionFragment on a MOCK payment accessory whose WorkflowInteraction
 * plays the merchant answering the credit or debit question. In the first test requestAction
 * answers DEBIT at once through the accessory's interaction module, and the listener must have
 * seen only onCompleted by the time start returns. In the second test requestAction only records
 * the action. The test then aborts the fragment, sends the DEBIT answer late, and expects no
 * listener call at all. Each listener appends a marker to a StringBuilder, so the whole sequence
 * of calls is compared as one string.
 */
package io.mpos.payment.workflow.request;

import io.mpos.errors.MposError;
import io.mpos.mock.accessories.payment.MockPaymentAccessory;
import io.mpos.platform.android.ResourceAssetsLoader;
import io.mpos.shared.helper.AssetsHandler;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.actionresponse.TransactionActionCreditDebitSelectionResponse;
import io.mpos.shared.workflows.WorkflowInteraction;
import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.actionresponse.TransactionActionResponse;
import io.mpos.transactions.actionsupport.TransactionActionSupport;
import io.mpos.transactions.callbacks.TransactionStatusListener;
import org.junit.BeforeClass;
import org.junit.Test;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;

public class RequestCreditDebitSelectionFragmentTest {

    @BeforeClass
    public static void loadAssets() {
        AssetsHandler.init(new ResourceAssetsLoader());
    }

    @Test
    public void debitChoiceCompletesTheStep() {
        final MockPaymentAccessory accessory = new MockPaymentAccessory(null);
        accessory.setWorkflowInteraction(new WorkflowInteraction() {
            @Override
            public void requestAction(TransactionAction action, TransactionActionSupport actionSupport) {
                // The answer goes back through the accessory's interaction module, the path the
                // fragment waits on. Because it is sent inside requestAction, the whole step
                // finishes during start.
                accessory.getInteractionModule().continueWithAction(action,
                        new TransactionActionCreditDebitSelectionResponse(TransactionActionCreditDebitSelectionResponse.Type.DEBIT));
            }

            // Left empty because the answer travels through the interaction module, not through
            // this method.
            @Override
            public void continueWithAction(TransactionAction action, TransactionActionResponse actionResponse) {
            }
        });
        DefaultTransaction transaction = new DefaultTransaction(new BigDecimal("10.00"), Currency.USD, TransactionType.CHARGE);
        // The fragment reaches the accessory through the transaction, so the accessory has to be
        // set before start.
        transaction.setAccessory(accessory);
        final StringBuilder outcome = new StringBuilder();

        new RequestCreditDebitSelectionFragment(transaction, new TransactionStatusListener() {
            public void onPending() { outcome.append("pending"); }
            public void onCompleted() { outcome.append("completed"); }
            public void onStatusDetails(TransactionStatusDetailsCodes code) { outcome.append(code); }
            public void onError(MposError error) { outcome.append("error"); }
        }).start();

        // The assertion runs right after start with no waiting, so completion is expected on the
        // calling thread. Any pending or status-details call would also appear in the string and
        // fail the check.
        assertEquals("completed", outcome.toString());
    }

    @Test
    public void answerAfterAbortReportsNothing() {
        final MockPaymentAccessory accessory = new MockPaymentAccessory(null);
        // Keeps the requested action so the test can answer it later, after the abort.
        final TransactionAction[] requested = new TransactionAction[1];
        accessory.setWorkflowInteraction(new WorkflowInteraction() {
            @Override
            public void requestAction(TransactionAction action, TransactionActionSupport actionSupport) {
                requested[0] = action;
            }

            @Override
            public void continueWithAction(TransactionAction action, TransactionActionResponse actionResponse) {
            }
        });
        DefaultTransaction transaction = new DefaultTransaction(new BigDecimal("10.00"), Currency.USD, TransactionType.CHARGE);
        transaction.setAccessory(accessory);
        final StringBuilder outcome = new StringBuilder();
        RequestCreditDebitSelectionFragment fragment = new RequestCreditDebitSelectionFragment(transaction, new TransactionStatusListener() {
            public void onPending() { outcome.append("pending"); }
            public void onCompleted() { outcome.append("completed"); }
            public void onStatusDetails(TransactionStatusDetailsCodes code) { outcome.append(code); }
            public void onError(MposError error) { outcome.append("error"); }
        });
        // Since requestAction does not answer, the fragment is left waiting for the selection
        // after start.
        fragment.start();

        // The abort comes before the answer, so the DEBIT response sent next arrives too late and
        // must not complete the step.
        fragment.abort();
        accessory.getInteractionModule().continueWithAction(requested[0],
                new TransactionActionCreditDebitSelectionResponse(TransactionActionCreditDebitSelectionResponse.Type.DEBIT));

        // An empty string means that neither the abort nor the late answer reached the listener.
        assertEquals("", outcome.toString());
    }
}
