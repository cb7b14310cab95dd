/*
 * Holds the list of self-diagnosed error DTOs for a device. Two holders are equal when their lists
 * are equal, and asCodeKeyList flattens the errors into one comma-separated string. The nested
 * user type passes this class to JsonUserType for mapping.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceSelfDiagnosedErrorAdto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class DeviceSelfDiagnosedErrors implements Serializable {
    public List<DeviceSelfDiagnosedErrorAdto> errors = new ArrayList<>();

    public DeviceSelfDiagnosedErrors(DeviceSelfDiagnosedErrorAdto... errors) {
        // List.of yields an unmodifiable list and throws if any error passed in is null.
        this.errors = List.of(errors);
    }

    /**
     * Keeps the mutable empty ArrayList from the field initializer, so asCodeKeyList gives an
     * empty string.
     */
    protected DeviceSelfDiagnosedErrors() {

    }

    public String asCodeKeyList() {
        // Two errors give their two code keys joined by a single comma, with no spaces.
        return errors.stream().map(DeviceSelfDiagnosedErrorAdto::asCodeKey).collect(Collectors.joining(","));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeviceSelfDiagnosedErrors that = (DeviceSelfDiagnosedErrors) o;
        // List.equals compares elements in order, so an ArrayList and a List.of list with the same
        // errors count as equal.
        return errors.equals(that.errors);
    }

    @Override
    public int hashCode() {
        return Objects.hash(errors);
    }


    public static class DeviceSelfDiagnosedErrorsUserType extends JsonUserType<DeviceSelfDiagnosedErrors> {
        public DeviceSelfDiagnosedErrorsUserType() {
            super(DeviceSelfDiagnosedErrors.class);
        }
    }


}
