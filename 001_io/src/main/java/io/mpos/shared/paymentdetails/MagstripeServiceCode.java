package io.mpos.shared.paymentdetails;

/**
 * The service code of a magnetic stripe and what it says about the card.
 */
public interface MagstripeServiceCode {

    String getServiceCode();

    boolean serviceCodeIndicatesChipPresent();

    boolean serviceCodeIndicatesPINRequired();

    boolean serviceCodeIndicatesPINWhenFeasible();

    boolean serviceCodeIndicatesGoodsAndServicesAllowed();
}
