/*
 * Serves the shareable access control keys over REST: listing, creating, importing, exporting,
 * deleting and choosing the default key. The class annotation requires ACCESSKEY_VIEW for every
 * request, and each changing or exporting method adds its own permission. Keys are looked up by
 * fingerprint through getKey, which turns an unknown fingerprint into a 404. Storage, default
 * handling and auditing go through shareableKeyLogic, which is given the audit session on each
 * change. makeAdto builds every response and sets which actions the caller may take on that key.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.Key;
import com.albenex.pss.manager.util.RSAKeyFactory;
import com.albenex.pss.manager.webserver.api.dto.AccessControlKeyAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.List;

import org.apache.cxf.jaxrs.model.wadl.Description;

@PssPermissionRequired(PssPermission.ACCESSKEY_VIEW)
public class AccessControlKeysResource extends PssSubResource {
  public AccessControlKeysResource(PssResourceContext resourceContext) {
    super(resourceContext);
  }

  @GET
  public List<AccessControlKeyAdto> getKeys(@QueryParam("description") @Description("Only find the access control keys which contain the text in their description") String description) {
    ArrayList<AccessControlKeyAdto> result = new ArrayList<>();
    // The default key is listed first, and only when the description filter is empty or matches
    // its description case-insensitively.
    Key defaultKey = getLogic().shareableKeyLogic().getDefaultShareableKey();
    if (defaultKey != null) {
      if (StringUtil.isEmpty(description) || StringUtil.containsIgnoreCase(defaultKey.getDescription(), description)) {
        result.add(makeAdto(defaultKey, true, false));
      }
    }
    // Any default key in the query result is dropped here, so it never appears twice in the list.
    getLogic().shareableKeyLogic().getShareableKeysByDescription(true, description).stream()
        .filter(k -> !ObjectUtil.areEqual(k, defaultKey))
        .forEach(k -> result.add(makeAdto(k, false, false)));
    return result;
  }

  @POST
  @PssPermissionRequired(PssPermission.ACCESSKEY_EDIT)
  public AccessControlKeyAdto createKey(AccessControlKeyAdto adto) {
    // A null description passes this check; anything longer than 40 characters is rejected, with
    // 40 passed as the message argument.
    if (adto.description!=null && adto.description.length() > 40) {
      throw new PssWebApplicationException("errorAccessControlKeyDescriptionTooLong", 40);
    }
    List<Key> keys = getLogic().shareableKeyLogic().getShareableKeys(false);
    // Rejects the request if any stored key already has the same description or the same
    // fingerprint as the one sent in the request.
    for (Key key : keys) {
      if (key.getDescription().equals(adto.description)) {
        throw new PssWebApplicationException("errorAccessControlKeyDuplicateDescription");
      }
      if (key.getFingerprint().equals(adto.fingerprint)) {
        throw new PssWebApplicationException("errorAccessControlKeyDuplicateFingerprint");
      }
    }
    Key key;
    try {
      // Uses the supplied key text when present; otherwise the private key of a newly generated
      // RSA key pair becomes the key text. Any failure while building or storing the key is
      // reported as a creation error carrying the cause's message.
      key = new Key(adto.description, adto.keyText!=null?adto.keyText.toCharArray():RSAKeyFactory.getKeyPair().getPrivateKeyChars(), true);
      getLogic().shareableKeyLogic().addKey(key, getAuditSession());
    } catch (Throwable ex) {
      throw new PssWebApplicationException("errorAccessControlKeyCreationError", ex.getMessage());
    }
    return makeAdto(key, false, false);
  }

  @POST
  @Path("{fingerprint}/default")
  @PssPermissionRequired(PssPermission.ACCESSKEY_EDIT)
  public void setDefaultKey(@PathParam("fingerprint") String fingerprint) {
    final Key key = getKey(fingerprint);
    getLogic().shareableKeyLogic().setDefaultShareableKey(key, getAuditSession());
  }

  @GET
  @Path("{fingerprint}/export")
  @Produces(MediaType.APPLICATION_OCTET_STREAM)
  @PssPermissionRequired(PssPermission.ACCESSKEY_EXPORT)
  public Response exportKey(@PathParam("fingerprint") String fingerprint) {
    Key key = getKey(fingerprint);
    // The file name comes from the description with spaces turned into underscores, so "Site A"
    // downloads as "Site_A.key".
    String fileName = key.getDescription().replace(' ', '_') + ".key";
    return createFileDownloadResponseWithAuditTemplateAndParams(key.getKeyText(), fileName, AuditTemplateType.DEVICE_KEY_EXPORT_TO_WEB);
  }

  @DELETE
  @Path("{fingerprint}")
  @PssPermissionRequired(PssPermission.ACCESSKEY_DELETE)
  public void expungeKey(@PathParam("fingerprint") String fingerprint) {
    Key key = getKey(fingerprint);
    // The current default key cannot be deleted; another key must be made the default first.
    if (ObjectUtil.areEqual(key, getLogic().shareableKeyLogic().getDefaultShareableKey())) {
      throw new PssWebApplicationException("errorAccessControlKeyCannotDeleteDefault");
    }
    getLogic().shareableKeyLogic().deleteShareableKey(key, getAuditSession());
  }

  private Key getKey(String fingerprint) {
    final Key key = getLogic().shareableKeyLogic().getShareableKey(fingerprint);
    if (key == null) throw new WebApplicationException(Status.NOT_FOUND);
    return key;
  }

  @POST
  @Path("import")
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  @PssPermissionRequired(PssPermission.ACCESSKEY_EDIT)
  public AccessControlKeyAdto importKey(byte[] data) {
    // Each byte is widened to a char with & 0xff, so byte -1 becomes char 255 rather than a
    // sign-extended value.
    char[] keyText = new char[data.length];
    for (int i=0; i < data.length; ++i) {
      keyText[i] = (char)(data[i] & 0xff);
    }
    try {
      // The key is parsed with an empty description and is not stored here; it is only checked
      // against existing fingerprints and returned flagged as importing.
      Key key = new Key("", keyText, true);
      List<Key> keys = getLogic().shareableKeyLogic().getShareableKeys(false);
      for (Key existingKey : keys) {
        if (existingKey.getFingerprint().equals(key.getFingerprint())) {
          throw new PssWebApplicationException("errorAccessControlKeyAlreadyExists");
        }
      }
      return makeAdto(key, false, true);
    } catch (InvalidKeyException | IOException ex) {
      throw new PssWebApplicationException("errorAccessControlKeyInvalidFile");
    }
  }

  private AccessControlKeyAdto makeAdto(Key key, boolean isDefault, boolean importing) {
    // The delete flag is false for the default key even when the caller holds ACCESSKEY_DELETE,
    // which matches the rule in expungeKey.
    final AccessControlKeyAdto adto = new AccessControlKeyAdto(key,
        hasPermission(PssPermission.ACCESSKEY_EXPORT),
        hasPermission(PssPermission.ACCESSKEY_DELETE) && !isDefault,
        importing);
    adto.isDefault = isDefault;
    return adto;
  }
}
