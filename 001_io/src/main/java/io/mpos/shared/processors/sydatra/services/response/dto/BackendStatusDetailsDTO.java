/*
 * Holds a status code with a description and a developer description. Unlike the other DTOs here
 * it defines equals and hashCode, both over all three fields. Two instances are equal exactly when
 * each pair of fields is equal, and two nulls count as equal.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Objects;

/**
 * Status details: the code and its descriptions.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendStatusDetailsDTO {
    private String code;
    private String description;
    private String developerDescription;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDeveloperDescription() {
        return developerDescription;
    }

    public void setDeveloperDescription(String developerDescription) {
        this.developerDescription = developerDescription;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals an instance of this class.
        if (o == null || getClass() != o.getClass()) return false;
        BackendStatusDetailsDTO that = (BackendStatusDetailsDTO) o;
        return Objects.equals(code, that.code)
                && Objects.equals(description, that.description)
                && Objects.equals(developerDescription, that.developerDescription);
    }

    @Override
    public int hashCode() {
        // The fields are mutable, so changing one after the object is used as a map key or set
        // member changes its hash.
        return Objects.hash(code, description, developerDescription);
    }

    @Override
    public String toString() {
        return "BackendStatusDetailsDTO{" +
                "code=" + code +
                ", description=" + description +
                ", developerDescription=" + developerDescription +
                '}';
    }
}
