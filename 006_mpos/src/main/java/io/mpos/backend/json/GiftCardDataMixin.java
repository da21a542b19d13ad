package io.mpos.backend.json;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Log-only Jackson mix-in for BackendGiftCardDataDTO: leaves out the card security code, so that logged JSON does not carry it.
 */
abstract class GiftCardDataMixin {

    @JsonIgnore
    abstract String getSecurityCode();
}
