/*
 * Tests how DefaultTransactionProcessService routes signature submissions and aborts to an execute
 * registered under a tag. Each test registers executes that wrap a proxy TransactionProcess. The
 * proxy records every call into the shared calls list and answers boolean methods with a chosen
 * value. The assertions therefore check both what the service returns and what it forwarded to the
 * process.
 */
package io.sydatra.payserver.server.service.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import io.mpos.transactionprovider.TransactionProcess;
import io.sydatra.payserver.bridge.model.message.request.submitsignature.SignatureType;
import io.sydatra.payserver.bridge.model.server.AbortStatus;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** SUBMIT_SIGNATURE and ABORT_OPERATION find the running execute by its tag here. */
public class DefaultTransactionProcessServiceTest {
    /**
     * Holds each call as its method name plus rendered arguments, in call order, across all
     * proxies of one test; JUnit creates a new instance per test, so the list starts empty.
     */
    private final List<String> calls = new ArrayList<>();
    private final DefaultTransactionProcessService service = new DefaultTransactionProcessService();

    /**
     * abortable is what the proxy returns from every boolean-returning method, and null is
     * returned otherwise; waitingForSignature is set before the execute is registered under tag.
     */
    private SdkCurrentExecuteProcess running(String tag, boolean waitingForSignature, boolean abortable) {
        TransactionProcess process = (TransactionProcess) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TransactionProcess.class}, (proxy, method, args) -> {
                    // Arrays.deepToString prints array arguments by content, so a byte array
                    // appears as [1, 2] in the expected strings.
                    calls.add(method.getName() + (args == null ? "" : Arrays.deepToString(args)));
                    return method.getReturnType() == boolean.class ? abortable : null;
                });
        SdkCurrentExecuteProcess execute = new SdkCurrentExecuteProcess(process);
        execute.setCurrentExecuteTransactionProcessWaitingForSignature(waitingForSignature);
        service.signUpTransactionProcessWithReferencedTag(execute, tag);
        return execute;
    }

    /**
     * The exception class must match exactly, not as a subclass; the AssertionError from fail is
     * not a RuntimeException, so the catch does not hide it.
     */
    private void assertSignatureRejected(String tag, SignatureType type, String data, Class<?> expected) {
        try {
            service.submitSignatureToExecuteTransaction(tag, type, data);
            fail("signature for " + tag + " must be rejected");
        } catch (RuntimeException e) {
            assertEquals(expected, e.getClass());
        }
    }

    @Test
    public void signatureIsTakenOnlyByAnExecuteWaitingForIt() {
        running("busy", false, true);
        running("signing", true, true);
        // An unknown tag and an execute that is not waiting both give IllegalStateException, while
        // DIGITAL with null data gives IllegalArgumentException.
        assertSignatureRejected("unknown", SignatureType.ON_RECEIPT, null, IllegalStateException.class);
        assertSignatureRejected("busy", SignatureType.ON_RECEIPT, null, IllegalStateException.class);
        assertSignatureRejected("signing", SignatureType.DIGITAL, null, IllegalArgumentException.class);

        // The data string reaches the process as a byte array with true, and it is the only call
        // recorded so far.
        service.submitSignatureToExecuteTransaction("signing", SignatureType.DIGITAL, "AQI=");
        assertEquals(List.of("continueWithCustomerSignature[[1, 2], true]"), calls);
        // After one accepted signature, the same tag no longer accepts another.
        assertSignatureRejected("signing", SignatureType.ON_RECEIPT, null, IllegalStateException.class);
    }

    @Test
    public void abortAnswersByWhatTheExecuteIsDoing() {
        // This execute answers false to the boolean call, so the abort reports CANNOT_BE_ABORTED.
        SdkCurrentExecuteProcess refusing = running("refusing", false, false);
        running("signing", true, true);
        assertEquals(AbortStatus.NOTHING_TO_ABORT, service.abortOperation("unknown"));
        assertEquals(AbortStatus.CANNOT_BE_ABORTED, service.abortOperation("refusing"));
        // A refused abort leaves the execute registered under its tag.
        assertSame(refusing, service.findTransactionProcessByReferencedTag("refusing"));

        assertEquals(AbortStatus.OK, service.abortOperation("signing"));
        // Index 1 is checked because the "refusing" abort recorded one call first; a signing
        // execute is aborted by continuing with null and false.
        assertEquals("continueWithCustomerSignature[null, false]", calls.get(1));
        // An aborted execute is no longer found by its tag.
        assertEquals(AbortStatus.NOTHING_TO_ABORT, service.abortOperation("signing"));
    }
}
