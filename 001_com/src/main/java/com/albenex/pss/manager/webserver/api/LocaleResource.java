/*
 * Serves the /locale REST endpoints for language packs: listing, enabling, deleting, uploading and
 * downloading them, returning UI string maps to the web client, and streaming help pages out of
 * zip archives. Each edit runs inside a Hibernate thread context and calls refreshCachedLocales
 * before commit, so the cached locale data follows the change. UI strings are read through a
 * UiBundle accessor, whose entity tag lets clients revalidate with conditional requests. Help
 * pages come either from a default help.zip under the web server file root or from a language
 * pack's uploaded archive, which is first copied into a temp directory and then read entry by
 * entry.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.i18n.SpecialResourceBundleUtil;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.i18n.YamlResourceBundleUtil;
import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.hibernate.LanguagePack;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.logic.locale.LocaleErrorParser;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLanguagePack;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.webserver.api.dto.LocaleAdto;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.FileOutputStream;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.StringUtil;
import com.google.common.reflect.TypeToken;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.EntityTag;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Request;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.jetty.http.MimeTypes;
import org.springframework.stereotype.Controller;

@Controller
@Path("/locale")
public class LocaleResource extends PssRootResource
{
    /**
     * Folder prefixes tried in this order by lookupZipEntry when a requested path is not found at
     * the root of the help zip.
     */
    private static final String[] LEGACY_ROOT_HELP_FILE_ZIP_DIRS = {
        "vm-admin-html",
        "vm-user-html",
    };
    
    /**
     * Set once when the class loads, so the tag changes after each restart and clients must
     * refetch the default help pages.
     */
    private static final String DEFAULT_HELP_ETAG = "h" + System.currentTimeMillis();
    
    @GET
    @Path("/locales")
    @PssPermissionRequired(type = ApiAuthType.NONE_WEB)
    public List<LocaleAdto> getAvailableLocales(@QueryParam("onlyEnabled") boolean onlyEnabled)
    {
        // Anyone may call this endpoint; holding LANGUAGE_VIEW is passed to the overload as a flag
        // rather than required.
        return getAvailableLocales(onlyEnabled, hasPermission(PssPermission.LANGUAGE_VIEW));
    }
    
    @DELETE
    @Path("/locales/{locale}")
    @PssPermissionRequired(PssPermission.LANGUAGE_EDIT)
    public void deleteLocale(@PathParam("locale") String locale)
    {
        try (PssHibernateThreadContext ctxt = getLogic().getContext())
        {
            LanguagePack lp = ctxt.db.languagePacks.getForLocale(locale);
            if (lp == null)
            {
                throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).build());
            }
            
            // A locale still used by audit log language packs cannot be deleted, and the check
            // runs before the built-in case as well.
            AuditLanguagePack auditLanguagePack = ctxt.db.auditLanguagePacks.getForLocale(locale);
            
            if (auditLanguagePack != null)
            {
                throw new PssWebApplicationException("cannotDeleteServerLocaleDependantAuditLogLocaleExists");
            }
            
            // A built-in locale keeps its row and only has its YAML cleared, with no audit entry;
            // other locales are removed outright.
            if (UiBundle.isBuiltIn(locale))
            {
                lp.setYaml(null);
            } else
            {
                // The server locale cannot be deleted; a visitor whose session locale is the
                // deleted one is moved to the server locale.
                if (StringUtil.areEqual(locale, getLogic().getSettings().getServerLocale()))
                {
                    throw new PssWebApplicationException("cannotDeleteServerLocale");
                }
                
                if (StringUtil.areEqual(locale, getVisit().getLocale()))
                {
                    getVisit().setLocale(getLogic().getSettings().getServerLocale());
                }
                
                getLogic().log(AuditLog.event(getAuditSession(), AuditEntry.EventType.LOCALE_DELETED,
                    String.format("Deleted language file for locale %s", lp.getDisplayName())));
                
                ctxt.db.languagePacks.delete(lp);
            }
            
            // Refreshed before commit, inside the same context, so later reads see the deletion.
            getLogic().localeLogic().refreshCachedLocales();
            
            ctxt.commit();
        }
    }
    
    @POST
    @Path("/locales/{locale}/download-yaml")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @PssPermissionRequired(PssPermission.LANGUAGE_VIEW)
    public Response getYaml(@PathParam("locale") String localeName,
        @FormParam("data") String webKeysJson)
    {
        // The "data" form field is JSON of the shape {"stringsMap": {key: text, ...}, ...}; only
        // the stringsMap entry is passed on to build the YAML.
        HashMap<String, LinkedHashMap<String, String>> dataParsed = (HashMap<String, LinkedHashMap<String, String>>)MetadataGsonBuilder.createWebApiGson(false).fromJson(
            webKeysJson, new TypeToken<HashMap<String, LinkedHashMap<String, String>>>()
            {
            }.getType());
        HashMap<String, String> stringMap = dataParsed.get("stringsMap");
        
        String fileName = "UiBundle_" + localeName;
        
        // The filename takes the version only for built-in locales: "fr" gives "UiBundle_fr.yaml",
        // while a built-in locale gives "UiBundle_<locale>_<version>.yaml".
        if (UiBundle.isBuiltIn(localeName))
        {
            fileName = fileName + "_" + Version.desc(null);
        }
        
        fileName = fileName + ".yaml";
        UiBundle.Accessor downloadBundle = UiBundle.getAccessor(localeName);
        InputStream yamlFileData = downloadBundle.getSourceYaml(stringMap);
        
        // The locale name and the chosen filename are the parameters of the download audit
        // template.
        return createFileDownloadResponseWithAuditTemplateAndParams(yamlFileData, fileName, AuditTemplateType.LOCALE_YAML_DOWNLOADED, localeName, fileName);
    }

    @POST
    @Path("/locales/{locale}/set-current")
    @PssPermissionRequired(PssPermission.LANGUAGE_SELECT)
    public void setLocale(@PathParam("locale") String localeName)
    {
        // Only the current visitor's session locale changes; stored settings are untouched.
        getVisit().setLocale(localeName);
    }
    
    @GET
    @Path("/locales/{locale}/web-keys")
    @PssPermissionRequired(type = ApiAuthType.NONE_WEB)
    public Response getStrings(@Context Request request, @PathParam("locale") String localeName)
    {
        // Max-age 0 makes the browser revalidate every time, so the etag decides whether the keys
        // are sent again.
        CacheControl cc = new CacheControl();
        cc.setMaxAge(0);
        
        UiBundle.Accessor clientBundle = UiBundle.getAccessor(localeName);
        EntityTag etag = clientBundle.getEtag();
        // A non-null builder means the client's If-None-Match tag matches, so the not-modified
        // response is returned without building the key map.
        Response.ResponseBuilder builder = request.evaluatePreconditions(etag);
        
        if (builder != null)
        {
            return builder.cacheControl(cc).build();
        }
        
        HashMap<String, String> keys = clientBundle.getWebKeys();
        return Response.ok(keys).cacheControl(cc).tag(etag).build();
    }
    
    @GET
    @Path("/locales/{locale}/ng-keys")
    @PssPermissionRequired(type = ApiAuthType.NONE_WEB)
    public Response getNgPrefixedKeys(@Context Request request, @PathParam("locale") String localeName)
    {
        CacheControl cc = new CacheControl();
        cc.setMaxAge(0);
        
        UiBundle.Accessor clientBundle = UiBundle.getAccessor(localeName);
        
        EntityTag etag = clientBundle.getEtag();
        Response.ResponseBuilder builder = request.evaluatePreconditions(etag);
        
        if (builder != null)
        {
            return builder.cacheControl(cc).build();
        }
        
        HashMap<String, String> keys = clientBundle.getNgKeys();
        return Response.ok(keys).cacheControl(cc).tag(etag).build();
    }
    
    @PUT
    @Path("/locales/{locale}")
    @PssPermissionRequired(PssPermission.LANGUAGE_EDIT)
    public void putLocale(@PathParam("locale") String localeName, LocaleAdto adto)
    {
        // The pack is looked up by the body's localeName; the path locale is not read.
        if (adto == null || adto.localeName == null)
        {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("missing data").build());
        }
        
        try (PssHibernateThreadContext ctxt = getLogic().getContext())
        {
            LanguagePack lp = ctxt.db.languagePacks.getForLocale(adto.localeName);
            if (lp == null)
            {
                throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).build());
            }
            
            // Only the enabled flag is changed from the body.
            lp.setEnabled(adto.enabled);
            getLogic().localeLogic().refreshCachedLocales();
            
            ctxt.commit();
        }
    }
    
    @POST
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    @Path("/upload")
    @PssPermissionRequired(PssPermission.LANGUAGE_EDIT)
    public LocaleAdto uploadLocale(byte[] yamlBytes)
    {
        try
        {
            Logic logic = getLogic();
            
            try (PssHibernateThreadContext ctxt = logic.getContext())
            {
                // validateImportedYaml yields the locale the YAML declares, so the pack key comes
                // from the file, not from the request.
                Locale importedLocale = UiBundle.validateImportedYaml(yamlBytes);
                
                // Special locale names are reserved and cannot be replaced by an upload.
                if (SpecialResourceBundleUtil.isSpecialLocaleName(importedLocale.toString()))
                {
                    throw new PssWebApplicationException("errorCannotOverrideSpecialLocale");
                }
                
                LanguagePack lp = ctxt.db.languagePacks.getForLocale(importedLocale);
                if (lp == null)
                {
                    lp = new LanguagePack();
                    lp.setLocaleCode(importedLocale.toString());
                    // A new pack gets its display name in its own language, e.g. a "de" locale is
                    // named "Deutsch".
                    lp.setDisplayName(importedLocale.getDisplayName(importedLocale));
                    lp.setEnabled(true);
                }
                
                lp.setYaml(yamlBytes);
                // isTransient tells new packs from stored ones: a new pack is audited as added and
                // explicitly saved, while an existing one is audited as updated and written on
                // commit.
                if (lp.isTransient())
                {
                    logic.log(AuditLog.event(getAuditSession(), AuditEntry.EventType.LOCALE_ADDED,
                        String.format("Imported new language file for locale %s", importedLocale.getDisplayName())));
                    ctxt.db.languagePacks.save(lp);
                } else
                {
                    logic.log(
                        AuditLog.event(getAuditSession(), AuditEntry.EventType.LOCALE_UPDATED, String.format("Updated language file for locale %s", importedLocale.getDisplayName())));
                }
                
                getLogic().localeLogic().refreshCachedLocales();
                
                ctxt.commit();
                
                return new LocaleAdto(lp.getLocaleCode());
            }
        } catch (YamlResourceBundleUtil.ParseException e)
        {
            // The parse failure's cause is turned into a message in the visitor's own client
            // bundle language.
            throw new PssWebApplicationException("errorImportingLocale", LocaleErrorParser.parseError(e.getCause().toString(), getVisit().getClientBundle()));
        } catch (IOException e)
        {
            throw new PssWebApplicationException("errorImportingLocale", e.getMessage());
        }
    }
    
    /**
     * The path pattern allows only letters, digits, '_', '.', '/' and '-'.
     */
    @GET
    @Path("{locale}/helpFile/view/{path:[0-9a-z_A-Z./-]*}")
    @PssPermissionRequired
    public Response viewHelpFile(@PathParam("locale") String localeName, @PathParam("path") String path)
    {
        // A missing locale or the literal "default" selects the help.zip shipped under the web
        // server file root.
        boolean useDefault = (localeName == null || "default".equals(localeName));
        
        if (useDefault)
        {
            // The serving lambda gets the fixed per-startup tag, and any IOException while opening
            // the zip becomes 503.
            return ifNoneMatch(DEFAULT_HELP_ETAG, () ->
            {
                try
                {
                    String defaultHelpPath = getLogic().getInitSettings().getWebServerFileRoot() + File.separator + "help.zip";
                    return serveFromHelpFile(new File(defaultHelpPath), path);
                }
                catch (IOException e)
                {
                    throw new WebApplicationException(Response.Status.SERVICE_UNAVAILABLE);
                }
            });
        }
        else
        {
            LanguagePack languagePack = getLanguagePack(localeName);
            
            // A pack's help is served only when it has an uploaded attached file with a file
            // space; otherwise the request falls through to 404.
            if (languagePack.getHelpFile() != null && languagePack.getHelpFile().isUploaded() && languagePack.getHelpFile().getFileSpace() != null)
            {
                // The attached file's identifier serves as the etag.
                return ifNoneMatch(languagePack.getHelpFile().getIdentifier(), () ->
                {
                    try
                    {
                      return serveFromHelpFile(getHelpFileResource(languagePack.getHelpFile()), path);
                    }
                    catch (IOException e)
                    {
                        throw new WebApplicationException(Response.Status.SERVICE_UNAVAILABLE);
                    }
                });
            }
        }
        
        throw notFound();
    }
    
    private LanguagePack getLanguagePack(String localeName)
    {
        // A read-only context is enough for the lookup; an unknown locale yields 400 rather than
        // 404.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext())
        {
            LanguagePack lp = ctxt.db.languagePacks.getForLocale(localeName);
            
            if (lp == null)
            {
                throw badRequest("Language pack not found");
            }
            
            return lp;
        }
    }
    
    /**
     * Opens the zip and hands it to the returned streaming entity, which closes it after writing;
     * the zip is closed here only when no entry is found.
     */
    private Response.ResponseBuilder serveFromHelpFile(File file, String requestedPath) throws IOException
    {
        final ZipFile zipFile = new ZipFile(file);
        
        ZipEntry entry = lookupZipEntry(zipFile, requestedPath);

        if (entry == null)
        {
            // A missing top-level 'index.html' falls back to 'Default.htm'
            if (StringUtil.areEqual(requestedPath, "index.html"))
            {
                entry = lookupZipEntry(zipFile, "Default.htm");
            }
            
            if (entry == null)
            {
                zipFile.close();
                throw notFound();
            }
        }
        
        // The MIME type is guessed from the entry name's extension and may be null, in which case
        // no content type is set.
        String contentType = MimeTypes.getDefaultMimeByExtension(entry.getName());
        if (contentType != null)
        {
            response.setContentType(contentType);
        }
        
        final ZipEntry finalEntry = entry;
        // The copy runs later, when the container writes the response body, so the zip must remain
        // open until then.
        StreamingOutput output = (os) ->
        {
            try
            {
                InputStream is = zipFile.getInputStream(finalEntry);
                IoUtil.copyInputStreamToOutputStream(is, os, 4098);
            } finally
            {
                // Closing here also ends the entry stream opened from this zip.
                zipFile.close();
            }
        };
        
        return Response.ok().type(contentType).entity(output);
    }
    
    /**
     * Tries the exact path first, then each legacy folder: "index.html" is looked up as
     * "index.html", then "vm-admin-html/index.html", then "vm-user-html/index.html", and the first
     * hit wins.
     */
    private ZipEntry lookupZipEntry(ZipFile zipFile, String requestedPath)
    {
        ZipEntry entry = zipFile.getEntry(requestedPath);
        
        if (entry == null)
        {
            for (String rootDir: LEGACY_ROOT_HELP_FILE_ZIP_DIRS)
            {
                entry = zipFile.getEntry(rootDir + "/" + requestedPath);
                
                if (entry != null)
                {
                    return entry;
                }
            }
        }
        
        return entry;
    }
    
    private File getHelpFilesTempDir() throws IOException
    {
        File dir = new File(getLogic().getAppTempDir(), "helpFilesTmp");
        
        // mkdirs runs only if the directory is missing, and a failed mkdirs is reported as
        // IOException.
        if (!dir.isDirectory() && !dir.mkdirs())
        {
            throw new IOException("Failed to make temporary directory " + dir);
        }
        
        return dir;
    }
    
    /**
     * Caches each attached help file under the temp dir at its stored path, so the file store is
     * read only when that copy is missing.
     */
    private File getHelpFileResource(AttachedFile attachedFile) throws IOException
    {
        File tempDir = getHelpFilesTempDir();
        final File tempHelpFile = new File(tempDir, attachedFile.getPath());

        // Only the first request extracts the file; it is written under a temporary name and
        // moved into place once complete.
        if (!tempHelpFile.exists())
        {
            // The part file sits in the target's directory so the rename stays within one
            // directory.
            File partFile = File.createTempFile("help", ".part", tempHelpFile.getParentFile());
            try
            {
                try (LockedFileStoreFile lockedFile = getLogic().getLockedFileStoreFile(attachedFile);
                    InputStream is = lockedFile.read();
                    FileOutputStream os = new FileOutputStream(partFile))
                {
                    IoUtil.copyInputStreamToOutputStream(is, os, 4096);
                }
                
                // A failed rename is accepted when the target now exists, e.g. another request
                // finished the same extraction first.
                if (!partFile.renameTo(tempHelpFile) && !tempHelpFile.exists())
                {
                    throw new IOException("Failed to store help file " + tempHelpFile);
                }
            } finally
            {
                // After a successful rename the part file no longer exists, so this only removes
                // leftovers from failures.
                partFile.delete();
            }
        }
        
        return tempHelpFile;
    }
}
