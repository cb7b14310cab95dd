/*
 * Keeps two lookup tables between site identifiers and site names, built from the remote service's
 * paginated site list; the constructor also registers the site name and ID validators.
 * updateSiteMaps uses the first Auror export profile's config to open a session, then
 * fetchNextPage walks the list in pages of 500. Each following page is chained as a task on the
 * executor, and a future completes after the last page. The new maps are filled separately and
 * swapped in under siteMapLock only when every page has succeeded, so readers see either the
 * previous complete maps or the new ones.
 */
package com.albenex.pss.manager.logic.auror;

import com.albenex.pss.manager.logic.auror.dto.PagedSiteIdentifiersDto;
import com.albenex.pss.manager.logic.auror.validator.AurorSiteIdValidator;
import com.albenex.pss.manager.logic.auror.validator.AurorSiteNameValidator;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.ExportProfileAurorConfig;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;

public class AurorSiteMapper {
    private static final Log LOG = Log.makeLog();

    private final Logic logic;
    private final ScheduledExecutorService clientExecutor;
    private final Object siteMapLock = new Object();
    /**
     * Replaced as a whole and never edited in place; reads and the swap both synchronize on
     * siteMapLock.
     */
    private Map<String, String> siteIdToName = new HashMap<>();
    /**
     * Keys are lower-cased names, so lookups by name ignore case.
     */
    private Map<String, String> siteNameToId = new HashMap<>();
    private final AurorSiteNameValidator siteNameValidator;
    private final AurorSiteIdValidator siteIdValidator;

    public AurorSiteMapper(Logic logic, ScheduledExecutorService clientExecutor) {
        this.logic = logic;
        this.clientExecutor = clientExecutor;
        // the validators check that an Auror site name or ID is valid
        this.siteNameValidator = new AurorSiteNameValidator(logic);
        this.siteIdValidator = new AurorSiteIdValidator(logic);
        logic.customFieldValidationLogic().registerValidator(siteNameValidator);
        logic.customFieldValidationLogic().registerValidator(siteIdValidator);
    }

    void updateSiteMaps() {
        LOG.info("Updating Auror site maps");

        List<ExportProfile> profiles = logic.aurorLogic().getExportProfiles();
        // With no export profile there is no config to open a session with, so the existing maps
        // are kept.
        if (profiles.isEmpty()) {
            LOG.warn("No Auror export profiles found");
            return;
        }

        // Only the first profile's config is used for the session.
        ExportProfileAurorConfig config = profiles.get(0).asAurorConfig();

        Map<String, String> newSiteIdToName = new HashMap<>();
        Map<String, String> newSiteNameToId = new HashMap<>();

        logic.aurorLogic().getSession(false, null, config, sessionRes -> {
            if (sessionRes.failed()) {
                LOG.error(sessionRes.cause(), "Failed to get session for site map update: %s", sessionRes.cause().getMessage());
                return;
            }

            AurorSession session = sessionRes.result();
            CompletableFuture<Void> updateFuture = new CompletableFuture<>();

            fetchNextPage(session, null, newSiteIdToName, newSiteNameToId, updateFuture);

            // Blocks this callback's thread until the page chain finishes; a failed page makes
            // get() throw, so the old maps stay in place.
            try {
                // wait for the update to complete
                updateFuture.get();
                // update the maps
                synchronized (siteMapLock) {
                    siteIdToName = newSiteIdToName;
                    siteNameToId = newSiteNameToId;
                }

                session.close();
            } catch (Throwable e) {
                LOG.warn("Failed to update site maps: %s", e.getMessage());
            }
        });
    }

    public String getSiteName(String siteId) {
        synchronized (siteMapLock) {
            return siteIdToName.get(siteId);
        }
    }

    public String getSiteId(String siteName) {
        synchronized (siteMapLock) {
            // The name is lower-cased to match the keys stored by fetchNextPage, so "North Depot"
            // and "north depot" find the same id.
            return siteNameToId.get(siteName.toLowerCase());
        }
    }

    void fetchNextPage(AurorSession session, String pageToken, Map<String, String> siteIdToName, Map<String, String> siteNameToId, CompletableFuture<Void> updateFuture) {
        logic.aurorLogic().getSites(session, pageToken, 500, sitesRes -> {
            if (sitesRes.failed()) {
                LOG.warn("Failed to get sites for site map update: %s", sitesRes.cause().getMessage());
                updateFuture.completeExceptionally(new Exception("Failed to get sites for site map update: " + sitesRes.cause().getMessage()));
                return;
            }

            PagedSiteIdentifiersDto sites = sitesRes.result();
            sites.items.forEach(site -> {
                siteIdToName.put(site.identifier, site.name);
                // Two sites whose names differ only in case share one key, and the one seen later
                // wins.
                siteNameToId.put(site.name.toLowerCase(), site.identifier);
            });

            if (sites.hasNextPage) {
                // The next page starts from sites.lastItemToken and runs on clientExecutor; the
                // same maps and future are passed along, so all pages accumulate together.
                clientExecutor.submit(() -> fetchNextPage(session, sites.lastItemToken, siteIdToName, siteNameToId, updateFuture));
            } else {
                // Completing without an exception lets updateSiteMaps swap the new maps in.
                updateFuture.complete(null);
            }
        });
    }
}
