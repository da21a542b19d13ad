/*
 * Wraps a list of metrics under one metrics key for submission. Each entry is written by
 * BackendMetricsDTO, and a null list leaves the key out, so the body becomes {}.
 */
package io.mpos.shared.processors.sydatra.services.offline.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.mpos.shared.processors.sydatra.services.response.dto.BackendMetricsDTO;

import java.util.List;

/**
 * Body of the metrics batch submission.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendSubmitMetricsRequestDTO {
    private List<BackendMetricsDTO> metrics;

    public List<BackendMetricsDTO> getMetrics() {
        return metrics;
    }

    public void setMetrics(List<BackendMetricsDTO> metrics) {
        this.metrics = metrics;
    }

    @Override
    public String toString() {
        return "BackendSubmitMetricsRequestDTO{" +
                "metrics=" + metrics +
                '}';
    }
}
