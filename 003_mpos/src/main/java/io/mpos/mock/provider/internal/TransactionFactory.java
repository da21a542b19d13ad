/*
 * Creates DefaultTransaction objects for the mock backend, from either a TransactionTemplate or
 * TransactionParameters, and fills missing values with defaults. Both overloads funnel into
 * buildTransaction. The template overload always turns auto-capture on, while the parameters
 * overload takes it from isAutoCapture(). Every result starts INITIALIZED, with UNKNOWN-scheme
 * payment details from the injected factory and refund details that allow partial and full refunds
 * without a card. Callers that want a finished transaction must set its status afterwards.
 */
package io.mpos.mock.provider.internal;

import io.mpos.paymentdetails.PaymentDetailsFactory;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.transactions.DefaultRefundDetails;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Currency;
import io.mpos.transactions.RefundDetailsProcess;
import io.mpos.transactions.RefundDetailsStatus;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionTemplate;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.parameters.TransactionParameters;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumSet;

public class TransactionFactory {
    /**
     * Package-private and set only by the constructor. Every built transaction gets its payment
     * details from it.
     */
    PaymentDetailsFactory paymentDetailsFactory;

    public TransactionFactory(PaymentDetailsFactory factory) {
        this.paymentDetailsFactory = factory;
    }
    
    public DefaultTransaction createTransaction(final TransactionTemplate template, final String sessionIdentifier, final String identifier) {
        // Auto-capture is passed as a constant true here because this overload does not read it
        // from the template.
        return buildTransaction(sessionIdentifier, identifier, template.getType(), true, template.getAmount(), template.getCurrency(), template.getCustomIdentifier(), template.getSubject(), template.getStatementDescriptor(), template.getReferencedTransactionIdentifier());
    }
    
    public DefaultTransaction createTransaction(final TransactionParameters template, final String sessionIdentifier, final String identifier) {
        return buildTransaction(sessionIdentifier, identifier, template.getType(), template.isAutoCapture(), template.getAmount(), template.getCurrency(), template.getCustomIdentifier(), template.getSubject(), template.getStatementDescriptor(), template.getReferencedTransactionIdentifier());
    }
    
    private DefaultTransaction buildTransaction(String sessionIdentifier, String identifier, TransactionType type, boolean isAutocapture, BigDecimal amount, Currency currency, String customIdentifier, String subject, String statementDescriptor, String referencedTransactionIdentifier) {
        // A null session identifier is replaced by one fixed constant, so all such transactions
        // share the same session.
        if(sessionIdentifier == null) {
            sessionIdentifier = "d8ccd88b-bd40-4fce-bc1e-981496dfb018";
        }
        
        // A random UUID is generated for each call that passes null, so those transactions never
        // share an identifier.
        if(identifier == null) {
            identifier = Helper.createRandomUUID();
        }
        
        // A null amount becomes 1.23. For example, a template without a charge produces a 1.23
        // transaction.
        BigDecimal actualAmount = (amount != null ? amount : new BigDecimal("1.23"));
        // Both null and UNKNOWN fall back to EUR. Any other currency, such as USD, is kept.
        Currency actualCurrency = (currency == null || currency.equals(Currency.UNKNOWN) ? Currency.EUR : currency);
        
        DefaultTransaction result = new DefaultTransaction(actualAmount, actualCurrency, type);
        result.setAutoCapture(isAutocapture);
        result.setSessionIdentifier(sessionIdentifier);
        result.setIdentifier(identifier);
        result.setCustomIdentifier(customIdentifier);
        result.setSubject(subject);
        // Uses the wall-clock time in milliseconds at build time, so two builds of the same
        // template differ in timestamp.
        result.setCreatedTimestamp(System.currentTimeMillis());
        // Always starts INITIALIZED. MockProvider overwrites this with APPROVED before returning
        // results.
        result.setStatus(TransactionStatus.INITIALIZED);
        result.setStatementDescriptor(statementDescriptor);
        result.setReferencedTransactionIdentifier(referencedTransactionIdentifier);
        // Payment details carry the UNKNOWN scheme, since no card is involved.
        result.setPaymentDetails(this.paymentDetailsFactory.createPaymentDetails(PaymentDetailsScheme.UNKNOWN));
        
        // Every mock transaction is refundable, in part or in full and without the card, and
        // starts with no refunds.
        DefaultRefundDetails refundDetails = new DefaultRefundDetails();
        refundDetails.setRefundDetailsProcesses(EnumSet.of(RefundDetailsProcess.WITHOUT_CARD));
        refundDetails.setRefundDetailsStatus(RefundDetailsStatus.REFUNDABLE_PARTIAL_AND_FULL);
        // A new empty list per transaction, so refund lists are never shared between transactions.
        refundDetails.setRefundTransactions(new ArrayList<>());
        result.setRefundDetails(refundDetails);
        
        return result;
    }
}
