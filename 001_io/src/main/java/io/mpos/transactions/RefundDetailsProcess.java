package io.mpos.transactions;

/**
 * How a transaction can be refunded: without a card, with the same card or with any card.
 */
public enum RefundDetailsProcess {
	WITHOUT_CARD,
	SAME_CARD,
	ANY_CARD
}
