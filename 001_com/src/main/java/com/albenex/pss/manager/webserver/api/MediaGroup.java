/*
 * Creates a media batch, optionally audit logged, that reports cookie directives to a target.
 */
package com.albenex.pss.manager.webserver.api;

public interface MediaGroup
{
    MediaGroupBatch createBatch(boolean doAuditLog, MediaGroupBatchCookieDirectiveTarget cookieDirectiveTarget);
}
