/*
 * Serves a single export recording identified by a UUID: reading it, subscribing to its updates on
 * a feed, and retrying it. Each operation builds an ExportRecordingFilter limited to this
 * recording id. The filter is then passed to the database, the feed subscription or the export
 * logic, and the JSON form comes from ExportRecordingsResource.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.ExportRecording;
import com.albenex.pss.manager.model.ExportRecordingFilter;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.ExportRecordingAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import java.util.UUID;

@PssPermissionRequired(value = PssPermission.MANAGE_CCE_EXPORT_VIEW)
public class ExportRecordingResource extends PssSubResource {

  /**
   * Fixed at construction, and every filter built here is restricted to it.
   */
  private final UUID recordingId;

  public ExportRecordingResource(
      PssResourceContext ctxt,
      UUID recordingId
  ) {
    super(ctxt);
    this.recordingId = recordingId;
  }

  @GET
  public ExportRecordingAdto getExportRecording() {

    try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
      var filter = new ExportRecordingFilter();
      filter.recordingId = this.recordingId;

      // A null result is answered with 404.
      ExportRecording exportRecording = ctxt.db.exportRecordings.findUniqueByFilter(filter);
      if (exportRecording == null) {
        throw notFound();
      }
      return ExportRecordingsResource.createExportRecordingJson(getLogic(), exportRecording, true);
    }
  }


  @POST
  @Path("subscribe")
  public CreateSubscriptionResponseAdto subscribe(CreateSubscriptionRequestAdto data) {

    if (data == null) {
      throw noData();
    }

    // The feed is looked up by the client-supplied id before any subscription is created.
    FeedController controller = getFeedController(data.feedId);

    ExportRecordingFilter filter = new ExportRecordingFilter();
    filter.recordingId = recordingId;

    ExportRecordingsResource.ExportRecordingSubscription subscription = new ExportRecordingsResource.ExportRecordingSubscription(
        controller,
        filter,
        getLogic(),
        true
    );

    // The controller assigns the id that the response returns to the client.
    int subscriptionId = controller.addSubscription(subscription);

    return new CreateSubscriptionResponseAdto(subscriptionId);
  }

  @POST
  @Path("retry")
  public void retryExportRecording() {
    ExportRecordingFilter filter = new ExportRecordingFilter();
    filter.recordingId = recordingId;
    // Retry goes through the export logic with a filter for this recording only, together with the
    // caller's audit session.
    getLogic().recordingExportLogic().retryExportRecordings(filter,
        getAuditSession());
  }
}
