/*
 * Base for modules that drive a payment accessory's display: subclasses supply text output, the
 * idle screen, PIN-try updates and a timed return to the idle screen that can be cancelled.
 */
package io.mpos.shared.accessories.modules;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;
import io.mpos.shared.accessories.modules.listener.DisplayPinUpdateListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

public abstract class AbstractDisplayModule extends AbstractModule {

	/**
	 * Stays 0 until a subclass calls setLineWidth.
	 */
	int mLineWidth;

	public AbstractDisplayModule(PaymentAccessory accessory) {
		super(accessory);
	}

	public abstract void displayText(String[] lines, GenericOperationSuccessFailureListener<Accessory, String[]> listener);

	public void displayText(DisplayHtmlData displayHtmlData, GenericOperationSuccessFailureListener<Accessory, String[]> listener) {
		// Only the text lines are forwarded; the footer text is dropped unless a subclass
		// overrides this overload.
		displayText(displayHtmlData.getText(), listener);
	}

	public abstract void displayIdleScreen(DisplayIdleScreenListener listener);

	public abstract void displayPinUpdate(PinInformation remainingPinTries, String[] successMessage, DisplayPinUpdateListener displayPinUpdateListener);

	public abstract void displayIdleScreenAfterTimeout();

	public abstract void cancelDisplayIdleScreenAfterTimeout();

	/**
	 * No-op by default, so a subclass must override it to react to any action answer.
	 */
	public void continueWithAction(TransactionAction action, TransactionActionResponse response) { }

	public int getLineWidth() {
		return mLineWidth;
	}

	protected void setLineWidth(int lineWidth) {
		mLineWidth = lineWidth;
	}
}
