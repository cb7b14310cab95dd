/*
 * Keeps one SessionFeedsManager per HTTP session in a concurrent map. createManager builds a
 * manager on demand and getManager only looks one up. cleanup and closeAllFeeds take managers out
 * of the map before closing them with a reason and an HTTP status. reapAllFeeds asks every current
 * manager to reap its feeds but leaves the map unchanged. Two executor services taken from the
 * factory at construction are handed out through getters and shut down together.
 */
package com.albenex.pss.manager.logic.feed;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.api.feed.SessionFeedsManager;
import com.albenex.pss.manager.webserver.api.feed.SubscriptionExecutorFactory;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

public class FeedsLogic
{
    private final ConcurrentHashMap<HttpSession, SessionFeedsManager> managers = new ConcurrentHashMap<>();
    private final Logic logic;
    private final ExecutorService subscriptionExecutorService;
    private final ExecutorService auditSubscriptionExecutorService;

    public FeedsLogic(Logic logic, SubscriptionExecutorFactory subscriptionExecutorFactory)
    {
        this.logic = logic;
        subscriptionExecutorService = subscriptionExecutorFactory.getGenericExecutor();
        auditSubscriptionExecutorService = subscriptionExecutorFactory.getAuditLogExecutor();
    }

    /**
     * Calls shutdown on both executors, so they take no new tasks; it closes no feeds, which is
     * the job of closeAllFeeds.
     */
    public void shutdown()
    {
        subscriptionExecutorService.shutdown();
        auditSubscriptionExecutorService.shutdown();
    }

    public ExecutorService getSubscriptionExecutorService()
    {
        return subscriptionExecutorService;
    }

    public ExecutorService getAuditSubscriptionExecutorService()
    {
        return auditSubscriptionExecutorService;
    }

    /**
     * Returns null for a null session or for a session with no manager yet; it never creates one.
     */
    public SessionFeedsManager getManager(HttpSession httpSession)
    {
        if (httpSession == null)
            return null;

        return managers.get(httpSession);
    }

    public SessionFeedsManager createManager(HttpSession httpSession)
    {
        if (httpSession == null)
            return null;

        // computeIfAbsent means concurrent first calls for the same session all get the one
        // manager that was built.
        return managers.computeIfAbsent(httpSession, key -> new SessionFeedsManager(logic));
    }

    public void cleanup(HttpSession httpSession)
    {
        if (httpSession == null)
            return;

        // The manager is removed before it is closed, so later lookups for this session find
        // nothing. A second cleanup of the same session returns early instead of closing it again.
        SessionFeedsManager manager = managers.remove(httpSession);
        if (manager == null)
            return;

        manager.close("http session closed", HttpServletResponse.SC_UNAUTHORIZED);
    }

    public void closeAllFeeds()
    {
        // Takes a snapshot and then clears the map, so the managers are closed outside the map and
        // new lookups see no manager while they close.
        ArrayList<SessionFeedsManager> currentManagers = new ArrayList<>(managers.values());
        managers.clear();
        for (SessionFeedsManager manager : currentManagers)
        {
            manager.close("reconfiguring or stopping server", HttpServletResponse.SC_GONE);
        }
    }

    public void reapAllFeeds()
    {
        // Iterates over a copy, so managers added or removed during reaping do not disturb the
        // loop; no manager is removed here.
        ArrayList<SessionFeedsManager> currentManagers = new ArrayList<>(managers.values());
        for (SessionFeedsManager manager : currentManagers)
        {
            manager.reapFeeds();
        }
    }
}
