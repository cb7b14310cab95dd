/*
 * Reports the outcome of a test as a success flag and an error message, both given to the
 * constructor.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class TestResponseAdto {
    public boolean successful;
    public String errorMessage;

    public TestResponseAdto(boolean successful, String errorMessage) {
        this.errorMessage = errorMessage;
        this.successful = successful;
    }
}
