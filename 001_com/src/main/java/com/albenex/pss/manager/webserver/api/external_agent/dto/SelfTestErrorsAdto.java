/*
 * Serializable wrapper around a list of device self-test errors, with value equality and a
 * multi-line text form for logging or display.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * ADTO for transferring device self-test errors.
 */
public class SelfTestErrorsAdto implements Serializable {

    public List<DeviceSelfDiagnosedErrorAdto> errors;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SelfTestErrorsAdto that = (SelfTestErrorsAdto) o;
        // Two null lists are equal; otherwise lists compare element by element.
        return Objects.equals(errors, that.errors);
    }

    @Override
    public int hashCode() {
        return Objects.hash(errors);
    }

    @Override
    public String toString() {
        // A null list yields an empty body, and each error gets its own line through
        // String.valueOf, so a null element prints as null.
        String errorString = errors == null ?  "" : errors.stream().map(e -> String.valueOf(e)).collect(Collectors.joining("\n"));
        return String.format("Self Test Errors:\n%s", errorString);
    }
}
