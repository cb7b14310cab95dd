/*
 * Root resource for site exports. It routes /site-exports/{id} to a VdsSiteExportResource and
 * creates feed subscriptions that push updates to the export list. A subscription loads up to
 * maxResults matching exports and converts each one to an ADTO with cancel and retry flags. It
 * refreshes when the server listener reports an export update or a relevant site change.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.logic.vds.VdsSiteExportManager;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.manager.model.vds.VdsSiteExportFilter;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.VdsSiteExportAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicListSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Controller;

@Controller
@Path("/site-exports")
@PssPermissionRequired(PssPermission.VDS_SITE_LIST)
public class VdsSiteExportsResource extends PssRootResource {
	private static final int SUBSCRIPTION_SIZE_MIN = 1;
	private static final int SUBSCRIPTION_SIZE_MAX = 1000;
	/**
	 * Used when the request omits maxResults. An explicit value must lie between 1 and 1000.
	 */
	private static final int SUBSCRIPTION_SIZE_DEFAULT = 101;

	@Path("/{siteExportId:\\d+}")
	public VdsSiteExportResource getVdsSiteExportResource(@PathParam("siteExportId") long siteExportId) {
		// The path pattern allows only digits, so 0 is the one id rejected here, and it gets null
		// instead of a sub-resource.
		if (siteExportId != 0)
			return new VdsSiteExportResource(getResourceContext(), siteExportId);
		else
			return null;
	}
	
	@PssPermissionRequired(PssPermission.VDS_SITE_LIST)
	@POST
    @Path("subscribe")
    @Produces(MediaType.APPLICATION_JSON)
	public CreateSubscriptionResponseAdto subscribe(VdsSiteExportAdto.VdsSiteExportSubscriptionAdto data) {
		if (data == null)
			throw noData();

		// The default is written back into the request object, so the subscription always receives
		// a non-null value.
		if (data.maxResults == null)
			data.maxResults = SUBSCRIPTION_SIZE_DEFAULT;
		else
			validateRangeValue(data.maxResults, "maxResults", SUBSCRIPTION_SIZE_MIN, SUBSCRIPTION_SIZE_MAX);

		FeedController controller = getFeedController(data.feedId);
		VdsSiteExportFilter filter = new VdsSiteExportFilter()
				.setIncludeCompleted(data.includeCompleted)
				.setIncludeFailed(data.includeFailed)
				.setMinCompleteTime(data.minCompleteTime)
				.setSiteId(data.siteId);
		// Registered on the feed chosen by data.feedId. The response returns the subscription's
		// id.
		VdsSiteExportSubscription subscription = new VdsSiteExportSubscription(controller, filter, data.maxResults, getLogic());
		controller.addSubscription(subscription);
		return new CreateSubscriptionResponseAdto(subscription.getId());
	}
	
	/**
	 * Is both a list subscription and a site listener. getList fills exportSites, and
	 * vdsSiteChanged reads it to skip sites that have no listed exports.
	 */
	static class VdsSiteExportSubscription extends FeedLogicListSubscription<Long, VdsSiteExport, VdsSiteExportAdto> implements PssServerListener.VdsSiteListener {
		private final VdsSiteExportFilter filter;
		private final int maxResults;
		private final Logic logic;
		private Set<Long> exportSites;
		
		public VdsSiteExportSubscription(FeedController feed, VdsSiteExportFilter filter, int maxResults, Logic logic) {
			super(feed, true);
			this.filter = filter;
			this.maxResults = maxResults;
			this.logic = logic;
		}
		
		@Override
		protected List<VdsSiteExport> getList() {
			try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
				List<VdsSiteExport> exports = ctxt.db.vdsSiteExports.findWithJoins(filter, maxResults);
				// Rebuilt on every load. Before the first load it is null, and vdsSiteChanged then
				// does not filter by site.
				exportSites = exports.stream().map(s -> s.getSite().getId()).collect(Collectors.toSet());
				return exports;
			}
		}
		
		@Override
		protected Long getId(VdsSiteExport export) {
			return export.getId();
		}
		
		@Override
		protected Long getIdFromAdto(VdsSiteExportAdto adto) {
			return adto.id;
		}

		@Override
		protected boolean matchesFilter(VdsSiteExport export) {
			return filter.matches(export);
		}

		@Override
		protected VdsSiteExportAdto createAdto(VdsSiteExport entry) {
			VdsSiteController site = logic.vdsLogic().getSiteManager().getSiteById(entry.getSite().getId());
			VdsSiteExportAdto adto = VdsSiteExportAdto.fromVdsSiteExport(entry, site);
			// canCancel holds for any state that is not an end state, and canRetry only for
			// CANCELLED or FAILED.
			adto.canCancel = ! entry.getState().isEndState();
			adto.canRetry = entry.getState() == VdsSiteExport.VdsSiteExportState.CANCELLED || entry.getState() == VdsSiteExport.VdsSiteExportState.FAILED; 
			return adto;
		}

		@Override
		protected FeedEventAdto storeUpdatesInEvent(List<VdsSiteExportAdto> statuses, List<Long> removedIds) {
			return new FeedEventAdto.SiteExports(statuses, removedIds);
		}

		@Override
		public void vdsSiteExportUpdated(VdsSiteExport export) {
			objChanged(export);
		}

		/**
		 * Returns early unless bit 1 or bit 4 of changedFlag is set. A flag of 2 gives 2 & 5 = 0
		 * and is ignored, while a flag of 4 gives 4 and continues. A relevant change fetches that
		 * site's exports through the export manager and reports them as changed.
		 */
		@Override
		public void vdsSiteChanged(VdsSiteController site, int changedFlag) {
			// Ignore kinds of change that cannot affect site exports.
			if ((changedFlag & 5) == 0)
				return;
			
			// Performance optimisation.
			if (exportSites != null && ! exportSites.contains(site.getId()))
				return;

			VdsSiteExportManager siteExportManager = this.logic.vdsLogic().getSiteExportManager();
			objsChanged(siteExportManager.findVdsSiteExports(site, true, true, false, null));
		}
	}
}
