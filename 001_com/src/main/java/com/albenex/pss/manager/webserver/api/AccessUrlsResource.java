/*
 * Manages temporary access URLs over REST, with subclasses deciding which URLs are visible
 * (getEntities, isInScope), how a new URL is set up, which type the template uses and how audit
 * messages are recorded. Create, update and delete each run inside a Hibernate thread context.
 * Each one validates and copies the request DTO into the entity through updateAccessUrlFromAdto,
 * audits with a readable name and the recipient's audit user, commits, and only then calls the
 * urlsChanged hook. Lookups by id go through getUrl, which reports out-of-scope URLs as not found.
 */
package com.albenex.pss.manager.webserver.api;

import static com.albenex.pss.manager.model.TemporaryAccessUrl.AccessUrlType.CUSTOM;

import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Changes;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.TemporaryAccessUrl;
import com.albenex.pss.manager.model.TemporaryAccessUrl.AccessUrlType;
import com.albenex.pss.manager.webserver.api.dto.AccessUrlAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.PasswordStorage;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.text.DateFormat;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class AccessUrlsResource extends PssSubResource {
  protected AccessUrlsResource(PssResourceContext resourceContext) {
    super(resourceContext);
  }

  @GET
  public List<AccessUrlAdto> getList() {
    final ArrayList<AccessUrlAdto> result = new ArrayList<>();
    for (TemporaryAccessUrl accessUrl : getEntities()) {
      result.add(makeAdto(accessUrl));
    }
    return result;
  }

  @POST
  public AccessUrlAdto addEntry(AccessUrlAdto createAdto) {
    // A missing request body is rejected before any entity is built.
    if (createAdto==null) throw noData();
    TemporaryAccessUrl accessUrl = new TemporaryAccessUrl();
    // The order matters: fields are validated and copied first, the subclass then fills in its own
    // setup, and the path is created last because the audit message below includes it.
    updateAccessUrlFromAdto(accessUrl, createAdto);
    setupNewAccessUrl(accessUrl);
    accessUrl.createPath();
    try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
      // The expiry date is formatted as a short date in the JVM default locale, for the audit text
      // only.
      final String expiryStr = DateFormat.getDateInstance(DateFormat.SHORT).format(accessUrl.getExpiryDate());
      final String path = accessUrl.getUrlPath();
      // The audit entry is written before the save, and both happen before the commit.
      audit("Create "+name(accessUrl)+": expires "+expiryStr+", path:"+path, getAffectedUser(ctxt, accessUrl));
      ctxt.db.temporaryAccessUrls.save(accessUrl);
      ctxt.commit();
      urlsChanged();
      return makeAdto(accessUrl);
    }
  }

  @PUT
  @Path("{id:\\d+}")
  public AccessUrlAdto updateEntry(@PathParam("id") long id, final AccessUrlAdto updateAdto) {
    if (updateAdto==null) throw noData();
    try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
      final TemporaryAccessUrl accessUrl = getUrl(ctxt, id);
      final Changes changes = updateAccessUrlFromAdto(accessUrl, updateAdto);
      // Audit entries and the urlsChanged hook happen only when setNewValues reported a real
      // change; the commit runs either way.
      if (changes.hasChanged()) {
        audit("Updated "+name(accessUrl)+": Changed "+changes.toString(), getAffectedUser(ctxt, accessUrl));
      }
      ctxt.commit();
      if (changes.hasChanged()) urlsChanged();
      return makeAdto(accessUrl);
    }
  }

  @GET
  @Path("template")
  public AccessUrlAdto getTemplate(@QueryParam("title") String title) {
    TemporaryAccessUrl t = new TemporaryAccessUrl();
    t.setType(getTemplateUrlType());
    t.setTitle(StringUtil.defaultIfEmpty(title, ""));
    // Expiry is now plus the configured default expiry in seconds; a setting of 86400 gives a date
    // one day ahead.
    t.setExpiryDate(Date.from(DateUtil.getInstant().plus(getLogic().getSettings().getDefaultAnonymousLinkExpiryTime(), ChronoUnit.SECONDS)));
    t.setRecipientEmail(getLogic().getSettings().getDefaultAnonymousLinkEmail());
    // The template has no URL because no path has been created for it.
    return new AccessUrlAdto(t, null);
  }

  /**
   * Builds the readable name used in audit messages, falling back to "?" for a type that is none
   * of the three checked.
   */
  private String name(TemporaryAccessUrl url) {
    if (url.isCustom()) {
      return "Custom URL '"+url.getTitle()+"'";
    } else if (url.isExportDownload()) {
      return "Download URL for '"+url.getRecipientEmail()+"'";
    } else if (url.isIncidentAccess()) {
      return "Incident URL for '"+url.getRecipientEmail()+"'";
    } else {
      return "?";
    }
  }

  private AuditUser getAffectedUser(PssHibernateThreadContext ctxt, TemporaryAccessUrl url) {
    // Custom URLs have their recipient email cleared during validation, so they never have an
    // affected user.
    if (url.getRecipientEmail()==null) return null;
    return ctxt.db.auditUsers.findOrCreateForEmail(url.getRecipientEmail());
  }

  private Changes updateAccessUrlFromAdto(TemporaryAccessUrl url, AccessUrlAdto adto) {
    // Title, expiry date and type are required, and each missing one gives a 400 with a plain-text
    // reason.
    if (adto.title==null) throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("Title not set").build());
    if (adto.expiryDate==null) throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("expiryDate required").build());
    if (adto.type==null) throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("Type not set").build());
    // These lines change the incoming DTO. Non-custom types lose any text and must name a
    // recipient email. Custom types lose any recipient email.
    if (adto.type != CUSTOM) adto.text = null;
    if (adto.type != CUSTOM) {
      if (adto.recipientEmail==null) throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("recipientEmail required").build());
    } else {
      adto.recipientEmail = null;
    }
    // Password input is trimmed, so an empty or blank value becomes null and clears the password.
    // The value "-(noChange)-" keeps the stored hash, and anything else is hashed as anonymous app
    // user credentials.
    String passwordHash = StringUtil.trimToNull(adto.password);
    if ("-(noChange)-".equals(passwordHash)) {
      passwordHash = url.getPasswordHash();
    } else if (passwordHash != null) {
      passwordHash = PasswordStorage.createPasswordHash(Credentials.forAnonymousAppUser(passwordHash.toCharArray()));
    }
    // setNewValues returns the Changes that callers use to decide whether to audit.
    return url.setNewValues(adto.type, adto.title, adto.expiryDate, adto.recipientEmail, adto.text, passwordHash);
  }

  @DELETE
  @Path("{id:\\d+}")
  public void deleteEntry(@PathParam("id") long id) {
    try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
      final TemporaryAccessUrl accessUrl = getUrl(ctxt, id);
      // Auditing happens before the delete because the name and the affected user are read from
      // the entity.
      audit("Delete "+name(accessUrl), getAffectedUser(ctxt, accessUrl));
      ctxt.db.temporaryAccessUrls.delete(accessUrl);
      ctxt.commit();
      urlsChanged();
    }
  }

  private TemporaryAccessUrl getUrl(PssHibernateThreadContext ctxt, long id) {
    final TemporaryAccessUrl accessUrl = ctxt.db.temporaryAccessUrls.getById(id);
    if (accessUrl==null) {
      throw new WebApplicationException(Status.NOT_FOUND);
    }
    // A URL outside this resource's scope gives the same 404 as a missing one, so callers cannot
    // tell the two apart.
    if (!isInScope(accessUrl)) {
      throw new WebApplicationException(Status.NOT_FOUND);
    }
    return accessUrl;
  }

  public AccessUrlAdto makeAdto(TemporaryAccessUrl accessUrl) {
    // The public link is the server URI for "/access/" followed by the URL's path.
    String url = makeAbsoluteUrl("/access/"+accessUrl.getUrlPath());
    return new AccessUrlAdto(accessUrl, url);
  }

  protected String makeAbsoluteUrl(String path) {
    return getLogic().getWebServerController().getServerUri(path);
  }

  /**
   * Does nothing by default; it runs only after a successful commit that changed something.
   */
  protected void urlsChanged() {
  }

  protected abstract AccessUrlType getTemplateUrlType();

  protected abstract List<TemporaryAccessUrl> getEntities();

  protected abstract void setupNewAccessUrl(TemporaryAccessUrl accessUrl);

  /**
   * Used by getUrl to hide URLs that belong to another subclass's scope.
   */
  protected abstract boolean isInScope(TemporaryAccessUrl accessUrl);
  protected abstract void audit(String message, AuditUser user);
}
