/*
 * Declares the asynchronous Auror operations, each of which reports through a ResultHandler. Every
 * default fails with NotImplementedException through the handler instead of throwing, so an
 * implementation overrides only the calls it supports. Only shutdown has to be implemented.
 */
package com.albenex.pss.manager.logic.auror;

import com.albenex.pss.manager.logic.auror.dto.DraftEventDto;
import com.albenex.pss.manager.logic.auror.dto.EventConfigurationDto;
import com.albenex.pss.manager.logic.auror.dto.EventDto;
import com.albenex.pss.manager.logic.auror.dto.FileReferenceDto;
import com.albenex.pss.manager.logic.auror.dto.PagedSiteIdentifiersDto;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.NotImplementedException;
import com.albenex.pss.manager.util.ResultHandler;

public interface AurorService {

    /**
     * A Void success means a token is ready for the next call. AurorLogic always passes a
     * backoffTime of 0 before each operation.
     */
    default void getAccessToken(long backoffTime, ResultHandler<Void> result)
    {
        result.handle(AsyncResult.failedResult(new NotImplementedException()));
    }

    default void getSites(String pageToken, int pageSize, ResultHandler<PagedSiteIdentifiersDto> result)
    {
        result.handle(AsyncResult.failedResult(new NotImplementedException()));
    }

    default void clientAuthCheck(ResultHandler<Integer> result)
    {
        result.handle(AsyncResult.failedResult(new NotImplementedException()));
    }

    default void createDraftEvent(DraftEventDto metadata, ResultHandler<DraftEventDto> result)
    {
        result.handle(AsyncResult.failedResult(new NotImplementedException()));
    }

    /**
     * AurorLogic passes the session's event and site ids here, and retries on failure when the
     * AurorException allows it.
     */
    default void getEvent(String eventId, String siteId, ResultHandler<EventDto> result)
    {
        result.handle(AsyncResult.failedResult(new NotImplementedException()));
    }

    default void addFileToEvent(String eventId, FileReferenceDto file, ResultHandler<FileReferenceDto> result)
    {
        result.handle(AsyncResult.failedResult(new NotImplementedException()));
    }

    default void getEventConfiguration(ResultHandler<EventConfigurationDto> result)
    {
        result.handle(AsyncResult.failedResult(new NotImplementedException()));
    }

    /**
     * The only abstract method, so every implementation must provide it.
     */
    void shutdown();
}
