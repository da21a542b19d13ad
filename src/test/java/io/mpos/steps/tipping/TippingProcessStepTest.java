/*
 * Runs the real tipping step against proxy fakes of the tip component, the accessory and the
 * process context, and checks how the reader's answer changes the charge parameters or ends the
 * step. Each run stores the listener's verdict in the shared outcome field, and the assertions
 * read it right after run returns, so they depend on the step answering within that call. The
 * reader consumer picks the answer by calling success or failure on the listener that the step
 * hands to askForTip.
 */
package io.mpos.steps.tipping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.components.input.AskForTipListener2;
import io.mpos.accessories.components.input.TippingAccessoryComponent;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.steps.TransactionProcessContext;
import io.mpos.transactionprovider.processparameters.steps.tipping.TippingProcessStepParameters;
import io.mpos.transactions.Currency;
import io.mpos.transactions.parameters.TransactionParameters;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.function.Consumer;

import org.junit.Test;

/** The ask-for-tip step of a charge changes its amount before the charge is registered. */
public class TippingProcessStepTest {
    /**
     * Holds "success" or the failing error's type. It is never reset, so each assertion sees
     * whatever the latest answering run wrote.
     */
    private Object outcome;

    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, java.util.function.Function<Object[], Object> answer, String method) {
        return (T) Proxy.newProxyInstance(TippingProcessStepTest.class.getClassLoader(), new Class<?>[]{type},
                (proxy, m, args) -> m.getName().equals(method) ? answer.apply(args)
                        : m.getReturnType() == boolean.class ? false : null);
    }

    private void run(TippingProcessStepParameters step, TransactionParameters charge, String session, Consumer<AskForTipListener2> reader) {
        // The step's listener is the second askForTip argument; handing it to the reader consumer
        // lets each test choose the reader's answer.
        TippingAccessoryComponent tipping = fake(TippingAccessoryComponent.class, args -> {
            reader.accept((AskForTipListener2) args[1]);
            return null;
        }, "askForTip");
        // Returns the tipping fake for every getAccessoryComponent call, whatever component is
        // asked for.
        Accessory accessory = fake(Accessory.class, args -> tipping, "getAccessoryComponent");
        // Only these three context methods answer. The session comes from the test, so a non-null
        // value can be used to trigger the step's refusal.
        TransactionProcessContext context = (TransactionProcessContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TransactionProcessContext.class}, (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "getSessionIdentifier": return session;
                        case "getTransactionParameters": return charge;
                        case "getAccessory": return accessory;
                        default: return null;
                    }
                });
        new TippingProcessStep(step).start(context, new SuccessFailureListener() {
            public void onSuccess(Object result) { outcome = "success"; }
            public void onFailure(MposError error) { outcome = error.getErrorType(); }
        });
    }

    private static TransactionParameters charge() {
        return new TransactionParameters.Builder().charge(new BigDecimal("10.00"), Currency.EUR).build();
    }

    @Test
    public void enteredTotalGivesTheTipAsTheDifference() {
        // Charge of 10.00 and entered total of 12.50: the amount becomes 12.50 and the tip is the
        // difference, 12.50 − 10.00 = 2.50.
        TippingProcessStepParameters total = new TippingProcessStepParameters.Builder().askForTotalAmount().build();
        TransactionParameters charge = charge();
        run(total, charge, null, listener -> listener.success(new BigDecimal("12.50")));
        assertEquals("success", outcome);
        assertEquals(new BigDecimal("12.50"), charge.getAmount());
        assertEquals(new BigDecimal("2.50"), charge.getIncludedTipAmount());

        TransactionParameters untipped = charge();
        // A total of 10.0 equals the 10.00 amount in value though not in scale, and no tip is
        // recorded.
        run(total, untipped, null, listener -> listener.success(new BigDecimal("10.0")));
        assertNull(untipped.getIncludedTipAmount());
    }

    @Test
    public void registeredOrTippedChargesAreRefusedAndAReaderNeedingAnUpdateSkipsTheStep() {
        TippingProcessStepParameters tip = new TippingProcessStepParameters.Builder().askForTipAmount().build();
        // A session identifier in the context, or a tip already in the parameters, makes the step
        // refuse with PARAMETER_INVALID.
        run(tip, charge(), "session", listener -> listener.success(BigDecimal.ONE));
        assertEquals(ErrorType.PARAMETER_INVALID, outcome);
        run(tip, new TransactionParameters.Builder().charge(BigDecimal.TEN, Currency.EUR).includedTipAmount(BigDecimal.ONE).build(),
                null, listener -> listener.success(BigDecimal.ONE));
        assertEquals(ErrorType.PARAMETER_INVALID, outcome);

        TransactionParameters charge = charge();
        // A reader that needs an update ends the step successfully and leaves the amount at 10.00.
        // Any other accessory error is passed on unchanged.
        run(tip, charge, null, listener -> listener.failure(new DefaultMposError(ErrorType.ACCESSORY_REQUIRES_UPDATE)));
        assertEquals("success", outcome);
        assertEquals(new BigDecimal("10.00"), charge.getAmount());
        run(tip, charge, null, listener -> listener.failure(new DefaultMposError(ErrorType.ACCESSORY_ERROR)));
        assertEquals(ErrorType.ACCESSORY_ERROR, outcome);
    }
}
