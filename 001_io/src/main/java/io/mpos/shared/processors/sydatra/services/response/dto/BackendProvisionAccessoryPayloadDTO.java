/*
 * Carries the model and serial number of a reader to provision, both plain strings set through the
 * setters. Under NON_NULL, an unset model or serial number is left out of the JSON rather than
 * sent as null.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Body of the provisioning of a reader.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendProvisionAccessoryPayloadDTO {
    private String model;
    private String serialNo;

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    @Override
    public String toString() {
        return "BackendProvisionAccessoryPayloadDTO{" +
                "model=" + model +
                ", serialNo=" + serialNo +
                '}';
    }
}
