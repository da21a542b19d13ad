package io.mpos.backend.json

import io.mpos.shared.processors.sydatra.services.offline.dto.BackendOfflineSignatureDTO
import io.mpos.shared.processors.sydatra.services.response.BackendObjectMapper
import io.mpos.shared.processors.sydatra.services.response.dto.BackendAccessoryFileDTO
import io.mpos.shared.processors.sydatra.services.response.dto.BackendCustomerVerificationSignatureDTO
import io.mpos.shared.processors.sydatra.services.response.dto.BackendGiftCardDataDTO

/**
 * Utility class which serializes backend DTOs as JSON using the Jackson library.
 */
object BackendJsonSerializer {

    /**
     * Serializes a given DTO.
     *
     * @param payload the backend DTO to be serialized.
     * @param <T> the type of the serialized DTO.
     * @return the serialized String.
     */
    fun <T : Any> serialize(payload: T): String =
            logObjectMapper.writeValueAsString(payload)

    /**
     * Must stay above the init block, because property initializers and init blocks run in text
     * order.
     */
    private val logObjectMapper = BackendObjectMapper()

    /**
     * Runs once on first access of the object, so the mixins are registered before any serialize
     * call.
     */
    init {
        logObjectMapper
                .addMixIn(BackendCustomerVerificationSignatureDTO::class.java, CustomerVerificationSignatureMixin::class.java)
                .addMixIn(BackendOfflineSignatureDTO::class.java, OfflineSignatureMixin::class.java)
                .addMixIn(BackendGiftCardDataDTO::class.java, GiftCardDataMixin::class.java)
                .addMixIn(BackendAccessoryFileDTO::class.java, AccessoryFileMixin::class.java)
    }
}
