package com.albenex.pss.mediaserver;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Given a request URL, this object finds the {@link MediaResource} that handles that URL form.
 */
public interface MediaRequestResourceProvider {

    /**
     *
     * @param path  the request pathinfo path elements
     * @param request  the original servlet request
     * @param queryParams  the previously parsed request query parameters
     * @param form  the media resource form to fulfill
     * @param receiver  the "successful" callback
     */
    void findResource(List<String> path, HttpServletRequest request, MediaRequestQueryParams queryParams, MediaResourceForm form, MediaRequestResourceReceiver receiver);
    /**
     * Called to parse queries, so providers can return a subclass with custom parameters.
     */
    MediaRequestQueryParams createQueryParams();

    Executor getMediaExecutor();
    /**
     * Defaults do nothing.
     */
    default void init(ScheduledExecutorService asyncExecutor) {};
    default void shutdown() {};

    /**
     * Defaults to allowing any origin on error responses.
     */
    default String getErrorAllowOrigin() {
        return "*";
    }

    default boolean requireCookies() {
        return false;
    }
}
