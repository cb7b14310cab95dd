/*
 * Validates an import profile request before it is stored. It checks the required name and profile
 * text, then the profile JSON itself, then the time zone, confirm and commit files, antivirus
 * pattern keys, transcription template and forced stream dispositions. The profile text is parsed
 * into the importer's profile type once in validateJson, and every later check inspects that
 * parsed object rather than the raw text. Each failure throws, so the first broken rule ends
 * validation and later rules are not reported.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.importer.profile.FileFilterAdto;
import com.albenex.pss.manager.logic.download.MediaFileConversionInfo;
import com.albenex.pss.manager.util.TemplateUtil;
import com.albenex.pss.manager.webserver.api.dto.ImportProfileAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

class ImportProfileAdtoValidator {
    private static final Log LOG = Log.makeLog();

    static void throwIfInvalidAdto(ImportProfileAdto adto) {
        checkRequiredFieldsSet(adto);
        // validateJson throws for malformed or unknown content, so reaching the null check means
        // parsing succeeded but produced no object.
        com.albenex.pss.importer.profile.ImportProfileAdto profile = validateJson(adto.profile, adto.automatic);
        if(profile == null)
            throw PssResource.badRequest("Must use valid JSON");
        validateTimeZone(profile);
        ImportProfileAdtoConfirmCommitFileValidator.validateConfirmCommitFiles(adto);
        validateAntivirusScanModes(profile);
        validateTranscriptionTemplate(profile);
        validateForceStreamDisposition(profile);
    }



    private static void validateForceStreamDisposition(com.albenex.pss.importer.profile.ImportProfileAdto profile) {
        if(profile.filters!=null) {
            for(FileFilterAdto filter : profile.filters) {
                validateStreamDisposition(filter.forceAudioStreamDisposition);
                validateStreamDisposition(filter.forceVideoStreamDisposition);
            }
        }

    }

    /**
     * Null means no forced disposition and passes. Only DISCARD, TRANSCODE and COPY are accepted,
     * and any other constant of the enum is rejected.
     */
    private static void validateStreamDisposition(MediaFileConversionInfo.StreamDisposition disposition) {
        if(disposition!=null) {
            if(disposition!= MediaFileConversionInfo.StreamDisposition.DISCARD &&
                    disposition!= MediaFileConversionInfo.StreamDisposition.TRANSCODE &&
                    disposition!= MediaFileConversionInfo.StreamDisposition.COPY)
                throw new PssWebApplicationException("errorInvalidStreamDispositionValue");
        }
    }

    private static void validateTranscriptionTemplate(com.albenex.pss.importer.profile.ImportProfileAdto profile) {
        if (StringUtil.isNotEmpty(profile.transcriptionTemplate))
            TemplateUtil.validateTemplate("transcriptionTemplate", profile.transcriptionTemplate, "importProfileTemplateSyntaxError");
    }



    private static void checkRequiredFieldsSet(ImportProfileAdto adto) {
        if (StringUtil.isEmpty(adto.name))
            throw PssResource.badRequest("No name provided");
        if (StringUtil.isEmpty(adto.profile))
            throw PssResource.badRequest("No profile provided");
    }



    /**
     * Keys of the scan-mode map are treated as regular expressions. Compiling each one is the
     * whole check, and the compiled pattern is thrown away.
     */
    private static void validateAntivirusScanModes(com.albenex.pss.importer.profile.ImportProfileAdto profile) {
        if (profile.fileTypeAntivirusScanModes != null) {
            try {
                for (String key : profile.fileTypeAntivirusScanModes.keySet()) {
                    Pattern.compile(key);
                }
            } catch (Throwable e) {
                // Catching Throwable reports any compile failure, such as an unclosed group in
                // "(pdf", with the same errorInvalidRegex key, without naming the bad key.
                throw new PssWebApplicationException("errorInvalidRegex");
            }
        }
    }

    private static void validateTimeZone(com.albenex.pss.importer.profile.ImportProfileAdto profile) {
        if(profile.timezone!=null) {
            try {
                // ZoneId.of accepts region ids such as Europe/London and offsets such as +02:00.
                // An empty string or unknown id throws and is reported as errorInvalidTimezoneId,
                // while null skips the check.
                ZoneId.of(profile.timezone);
            } catch(Throwable e) {
                throw new PssWebApplicationException("errorInvalidTimezoneId");
            }
        }
    }

    /**
     * Parses the profile text twice, as a generic map and as the profile class, then serialises
     * the typed object back into a map. Keys left in the first map after removing every entry that
     * the round trip reproduces exactly are reported as invalid. For example,
     * {"monitorPath":"/in","colour":"red"} leaves colour, because the profile class has no such
     * field.
     */
    private static com.albenex.pss.importer.profile.ImportProfileAdto validateJson(String profile, boolean automatic) {
        com.albenex.pss.importer.profile.ImportProfileAdto importProfile;
        List<String> invalidKeys;
        // serializeNulls makes the round trip emit null-valued fields, so an explicit "field":
        // null in the input matches its round-trip entry and is not reported.
        Gson gson = new GsonBuilder().serializeNulls().create();
        try {
            Map<String, Object> elementMap = gson.fromJson(profile, new TypeToken<Map<String, Object>>() {}.getType());
            importProfile = gson.fromJson(profile, com.albenex.pss.importer.profile.ImportProfileAdto.class);
            Map<String, Object> adToElementMap = gson.fromJson(gson.toJson(importProfile), new TypeToken<Map<String, Object>>() {}.getType());
            // entries that do not survive a round trip through the profile class are unknown attributes
            elementMap.entrySet().removeAll(adToElementMap.entrySet());
            invalidKeys = new ArrayList<>(elementMap.keySet());

            // Automatic profiles also need a monitor path. They need an archive path as well
            // unless cleanupMode is set to something other than RENAME or MOVE, and a null mode
            // counts as needing one. Missing paths join the unknown keys, so one error names both
            // kinds.
            if (automatic) {
                boolean archiveRequired = importProfile.cleanupMode == null ||
                        importProfile.cleanupMode == com.albenex.pss.importer.profile.ImportProfileAdto.ImportCleanupMode.RENAME ||
                        importProfile.cleanupMode == com.albenex.pss.importer.profile.ImportProfileAdto.ImportCleanupMode.MOVE;
                if(StringUtil.isEmpty(importProfile.monitorPath)) invalidKeys.add("monitorPath");
                if (archiveRequired) {
                    if(StringUtil.isEmpty(importProfile.archivePath)) invalidKeys.add("archivePath");
                }
            }

        } catch (Exception e) {
            LOG.error(e.getMessage());
            throw new PssWebApplicationException("importProfileTextInvalid");
        }

        if (!invalidKeys.isEmpty()) {
            LOG.error(invalidKeys.toString());
            throw new PssWebApplicationException("errorInvalidProfileAttribute", String.join(", ", invalidKeys));
        }
        return importProfile;
    }
}
