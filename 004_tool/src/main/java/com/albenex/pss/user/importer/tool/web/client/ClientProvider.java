/*
 * Lends a WebApiClient to a caller's action, in one form that returns a value and one that does
 * not. Both methods declare Exception, so checked exceptions from the action can pass through.
 */
package com.albenex.pss.user.importer.tool.web.client;

public interface ClientProvider {
    @FunctionalInterface
    interface ThrowingFunction<T, R> {
        R apply(T t) throws Exception;
    }

    @FunctionalInterface
    interface ThrowingConsumer<T> {
        void accept(T t) throws Exception;
    }

    <T> T withClientReturning(ThrowingFunction<WebApiClient, T> action) throws Exception;

    void withClient(ThrowingConsumer<WebApiClient> action) throws Exception;
}
