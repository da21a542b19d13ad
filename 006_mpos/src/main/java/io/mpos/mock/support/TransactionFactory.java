/*
 * Creates mock transaction objects. createTransaction fills a DefaultTransaction from
 * TransactionParameters, substituting fixed defaults for a missing session id, identifier, amount
 * or currency. It attaches the same refund details every time and, for typed transactions,
 * gift-card details. createTipAdjustedTransaction reuses createTransaction for a fixed base charge
 * and then adds the tip. createSubmittedTransaction builds an offline submitted transaction from
 * status codes alone. The private helpers mutate the transaction passed in and return that same
 * instance.
 */
package io.mpos.mock.support;

import io.mpos.core.network.gateway.support.format.ExpiryDateFormat;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.paymentdetails.PaymentDetailsFactory;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.helper.TimeHelper;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.transactions.DefaultGiftCardDetails;
import io.mpos.shared.transactions.DefaultRefundDetails;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.DefaultTransactionStatusDetails;
import io.mpos.shared.transactions.offline.DefaultSubmittedRefundDetails;
import io.mpos.shared.transactions.offline.DefaultSubmittedTransaction;
import io.mpos.transactions.Currency;
import io.mpos.transactions.DefaultTransactionDetails;
import io.mpos.transactions.RefundDetailsProcess;
import io.mpos.transactions.RefundDetailsStatus;
import io.mpos.transactions.TipAdjustStatus;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionWorkflowType;
import io.mpos.transactions.offline.SubmittedTransaction;
import io.mpos.transactions.parameters.TransactionParameters;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.UUID;

public class TransactionFactory {
    private final PaymentDetailsFactory paymentDetailsFactory;

    public TransactionFactory(PaymentDetailsFactory paymentDetailsFactory) {
        this.paymentDetailsFactory = paymentDetailsFactory;
    }

    /**
     * Defaults apply per field: a null session id becomes a fixed id, and a null transaction id
     * becomes a random UUID with its hyphens removed. A null amount becomes 1.23, and a null or
     * UNKNOWN currency becomes EUR. Example: parameters with no amount and currency UNKNOWN give a
     * 1.23 EUR transaction. The params argument itself must be non-null.
     */
    public DefaultTransaction createTransaction(TransactionParameters params, String sessionIdentifier,
                                                String transactionIdentifier, TransactionMode mode) {
        String sessionId =
                sessionIdentifier != null ? sessionIdentifier
                        : "d8ccd88b-bd40-4fce-bc1e-981496dfb018";
        String transactionId =
                transactionIdentifier != null ? transactionIdentifier
                        : Helper.createRandomUUID().replace("-", "");
        BigDecimal amount =
                params.getAmount() != null ? params.getAmount() : new BigDecimal("1.23");
        Currency currency =
                params.getCurrency() != null
                        && !params.getCurrency().equals(Currency.UNKNOWN) ? params.getCurrency()
                        : Currency.EUR;

        // The type is copied unchanged from params and may be null; later it decides whether
        // gift-card handling runs at all.
        DefaultTransaction transaction = new DefaultTransaction(amount, currency, params.getType());

        transaction.setAutoCapture(params.isAutoCapture());
        transaction.setSessionIdentifier(sessionId);
        transaction.setIdentifier(transactionId);
        transaction.setCustomIdentifier(params.getCustomIdentifier());
        transaction.setSubject(params.getSubject());
        transaction.setCreatedTimestamp(System.currentTimeMillis());
        transaction.setCreatedTimeZone(TimeHelper.getCurrentTimeZone());
        transaction.setStatus(TransactionStatus.INITIALIZED);
        transaction.setState(TransactionState.IDLE);
        transaction.setStatementDescriptor(params.getStatementDescriptor());
        transaction.setReferencedTransactionIdentifier(params.getReferencedTransactionIdentifier());
        transaction.setMode(mode);
        transaction.setWorkflow(params.getWorkflow());
        // Payment details start out all UNKNOWN; only the workflow comes from params.
        transaction.setPaymentDetails(this.paymentDetailsFactory.createPaymentDetails(
                PaymentDetailsScheme.UNKNOWN, PaymentDetailsSource.UNKNOWN,
                PaymentDetailsCustomerVerificationDetailed.UNKNOWN, params.getWorkflow()));

        // Every transaction created here is refundable, partially or fully, without the card, and
        // starts with an empty list of refund transactions.
        DefaultRefundDetails refundDetails = new DefaultRefundDetails();
        refundDetails.setRefundDetailsProcesses(EnumSet.of(RefundDetailsProcess.WITHOUT_CARD));
        refundDetails.setRefundDetailsStatus(RefundDetailsStatus.REFUNDABLE_PARTIAL_AND_FULL);
        refundDetails.setRefundTransactions(new ArrayList<>());

        transaction.setRefundDetails(refundDetails);

        DefaultTransactionDetails details = new DefaultTransactionDetails();
        details.setTipAdjustStatus(params.isTipAdjustable() ? TipAdjustStatus.ADJUSTABLE
                : TipAdjustStatus.NOT_ADJUSTABLE);
        details.setIncludedTipAmount(params.getIncludedTipAmount());
        details.setApplicationFee(params.getApplicationFee());
        details.setMetadata(params.getMetadata());
        transaction.setDetails(details);

        // A null type skips this step. Any other type passes through addGiftCardDetails, which may
        // null the amount and set the currency to UNKNOWN, and which sets the gift-card details to
        // null for types it does not handle.
        if(transaction.getType() != null){
            transaction = addGiftCardDetails(transaction);
        }

        return transaction;
    }

    /**
     * The base charge of 10 is built in the caller's currency with a mock subject and custom
     * identifier. The caller's referenced transaction id becomes this transaction's own
     * identifier, and the session id falls back to the default. The requested amount is then added
     * as the tip. Example: params amount 2 gives a transaction amount of 12, an included tip of 2
     * and status ADJUSTED. A null params amount fails at the add call.
     */
    public DefaultTransaction createTipAdjustedTransaction(TransactionParameters params) {
        DefaultTransaction transaction =
                createTransaction(new TransactionParameters.Builder()
                                .charge(BigDecimal.TEN, params.getCurrency()).subject("mockSubject")
                                .customIdentifier("mockCustomIdentifier").tipAdjustable(true).build(),
                        null, params.getReferencedTransactionIdentifier(), TransactionMode.ONLINE);
        // The cast holds because createTransaction always stores a DefaultTransactionDetails.
        DefaultTransactionDetails details = (DefaultTransactionDetails) transaction.getDetails();
        transaction.setAmount(transaction.getAmount().add(params.getAmount()));
        details.setTipAdjustStatus(TipAdjustStatus.ADJUSTED);
        details.setIncludedTipAmount(params.getAmount());
        return transaction;
    }

    /**
     * The code's name serves as both description texts. The identifier is a fresh random UUID, and
     * the refund details allow only a full refund.
     */
    public SubmittedTransaction createSubmittedTransaction(TransactionStatusDetailsCodes codes) {

        DefaultTransactionStatusDetails details = new DefaultTransactionStatusDetails(codes, codes.name(), codes.name());

        SubmittedTransaction transaction =
                new DefaultSubmittedTransaction(UUID.randomUUID().toString(), details,
                        new DefaultSubmittedRefundDetails(RefundDetailsStatus.REFUNDABLE_FULL_ONLY, null));

        return transaction;

    }

    /**
     * A failure parsing the fixed expiry date is rethrown as an unchecked MposRuntimeException
     * with INTERNAL_INCONSISTENCY. Every branch uses that date, EUR, and a starting balance of
     * 100.
     */
    private DefaultTransaction addGiftCardDetails(DefaultTransaction transaction){
        DefaultGiftCardDetails defaultGiftCardDetails = null;
        DefaultTransactionDetails defaultTransactionDetails = null;
        Date mockExpDate;

        try {
            mockExpDate = new ExpiryDateFormat().parse("2030-05-01");
        } catch (ParseException e) {
            throw new MposRuntimeException(new DefaultMposError(ErrorType.INTERNAL_INCONSISTENCY, "Error when parsing expiration date"));
        }

        //preset mock balance
        BigDecimal currentBalance = new BigDecimal("100");

        // An activation loads the card with the transaction amount and sets no previous balance.
        if(TransactionType.ACTIVATION.equals(transaction.getType())){
            defaultGiftCardDetails = new DefaultGiftCardDetails();
            defaultGiftCardDetails.setCurrentBalance(transaction.getAmount());
            defaultGiftCardDetails.setCurrency(Currency.EUR);
            defaultGiftCardDetails.setExpiryDate(mockExpDate);

        }else if(TransactionType.BALANCE_INQUIRY.equals(transaction.getType())){
            // A balance inquiry reports 100 as both current and previous balance and carries no
            // amount of its own.
            defaultGiftCardDetails = new DefaultGiftCardDetails();
            defaultGiftCardDetails.setCurrentBalance(currentBalance);
            defaultGiftCardDetails.setPreviousBalance(currentBalance);
            defaultGiftCardDetails.setCurrency(Currency.EUR);
            defaultGiftCardDetails.setExpiryDate(mockExpDate);
            transaction = clearAmount(transaction);

        }else if(TransactionType.CASHOUT.equals(transaction.getType())){
            // A cashout drains the card from 100 to 0, and its own amount is cleared.
            defaultGiftCardDetails = new DefaultGiftCardDetails();
            defaultGiftCardDetails.setCurrentBalance(new BigDecimal(0));
            defaultGiftCardDetails.setPreviousBalance(currentBalance);
            defaultGiftCardDetails.setCurrency(Currency.EUR);
            defaultGiftCardDetails.setExpiryDate(mockExpDate);
            transaction = clearAmount(transaction);

        }else if((TransactionType.CHARGE.equals(transaction.getType()) && TransactionWorkflowType.GIFT_CARD.equals(transaction.getWorkflow()))){

            // Only CHARGE with the GIFT_CARD workflow takes this branch; the balance is 100 minus
            // the amount, floored at zero. Example: a charge of 30 leaves 70, while a charge of
            // 150 leaves 0 instead of -50.
            defaultGiftCardDetails = new DefaultGiftCardDetails();
            BigDecimal balance = currentBalance.subtract(transaction.getAmount());
            if(balance.compareTo(BigDecimal.ZERO) < 0){ //balance would get negative
                balance = BigDecimal.ZERO;
            }
            defaultGiftCardDetails.setCurrentBalance(balance);
            defaultGiftCardDetails.setPreviousBalance(currentBalance);
            defaultGiftCardDetails.setCurrency(Currency.EUR);
            defaultGiftCardDetails.setExpiryDate(mockExpDate);

        }

        // Types not matched above, such as a CHARGE in another workflow, get null gift-card
        // details here.
        transaction.setGiftCardDetails(defaultGiftCardDetails);;
        return transaction;
    }

    /**
     * Leaves the amount null and the currency UNKNOWN, so code reading these transactions must
     * handle a null amount.
     */
    private DefaultTransaction clearAmount(DefaultTransaction transaction){
        transaction.setAmount(null);
        transaction.setCurrency(Currency.UNKNOWN);
        return transaction;
    }
}
