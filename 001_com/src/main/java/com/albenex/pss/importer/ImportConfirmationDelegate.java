/*
 * Renders and writes an import profile's commit and confirm files from FreeMarker templates. The
 * should-write checks treat a null profile or an empty template as switched off, and each render
 * method then returns an empty Optional. Rendered paths are validated against their template
 * through FileUtil before they are returned, and a failure is rethrown with the name of the bad
 * path. The writers create missing parent directories and store content as UTF-8, and the commit
 * file always holds the text "commit".
 */
package com.albenex.pss.importer;

import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.manager.util.TemplateUtil;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.StringUtil;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;

class ImportConfirmationDelegate {

    /**
     * True when at least one of the two path templates is set.
     */
    static boolean shouldWriteConfirmCommitFiles(ImportProfile profile) {
        return shouldWriteConfirmFile(profile) || shouldWriteCommitFile(profile);
    }

    static boolean shouldWriteConfirmFile(ImportProfile profile) {
        return profile != null && !StringUtil.isEmpty(profile.getConfirmFilePathTemplate());
    }

    static boolean shouldWriteCommitFile(ImportProfile profile) {
        return profile != null && !StringUtil.isEmpty(profile.getCommitFilePathTemplate());
    }

    /**
     * returns commit file path if available
     */
    static Optional<String> renderCommitFileDestination(
        ImportProfile profile,
        Map<String, Object> model) throws TemplateException, IOException {

        if (shouldWriteCommitFile(profile)) {
            String renderedValue = processTemplate("Commit Path", profile.getCommitFilePathTemplate(), model);

            // The path is rendered first and then validated; an InvalidPathException from
            // validation is unchecked and reaches the caller.
            ImportConfirmationDelegate.verifyTemplatePath(
                profile.getCommitFilePathTemplate(),
                renderedValue,
                "commit file path");

            return Optional.of(renderedValue);
        }
        else {
            return Optional.empty();
        }
    }

    /**
     * returns confirm file path if available
     */
    static Optional<String> renderConfirmFileDestination(
        ImportProfile profile,
        Map<String, Object> model) throws TemplateException, IOException {

        if (shouldWriteConfirmFile(profile)) {

            String renderedValue = processTemplate("Confirm Path", profile.getConfirmFilePathTemplate(), model);

            ImportConfirmationDelegate.verifyTemplatePath(
                profile.getConfirmFilePathTemplate(),
                renderedValue,
                "confirm file path");

            return Optional.of(renderedValue);
        }
        else {

            return Optional.empty();
        }
    }

    /**
     * returns confirm file contents if available
     */
    static Optional<String> renderConfirmFileContents(ImportProfile profile, Map<String, Object> model)
        throws TemplateException, IOException {
        // This depends on the confirm path template, not the contents template, so contents are
        // rendered whenever a confirm path is configured.
        return shouldWriteConfirmFile(profile) ?
               Optional.of(processTemplate("Confirm File Contents", profile.getConfirmFileTemplate(), model)) :
               Optional.empty();
    }

    static void writeCommitFile(String commitFilePath) throws IOException {
        // The commit file is a marker whose content is always the fixed text "commit".
        ImportConfirmationDelegate.writeFile(commitFilePath, "commit");
    }

    static void writeConfirmFile(String confirmFilePath, String confirmContents) throws IOException {
        ImportConfirmationDelegate.writeFile(confirmFilePath, confirmContents);
    }

    private static void verifyTemplatePath(String template, String commitFilePath, String templateDescription) {
        try {
            FileUtil.verifyTemplatePathValid(template, commitFilePath);
        }
        catch (InvalidPathException ipe) {
            // Rethrows with the rendered path as input and the description prepended, for example
            // "Error with confirm file path: ...", so the caller can tell which template failed.
            throw new InvalidPathException(
                commitFilePath,
                "Error with " +
                    templateDescription +
                    ": " +
                    ipe.getMessage());
        }
    }

    private static String processTemplate(String name, String template, Map<String, Object> data)
        throws IOException, freemarker.template.TemplateException {

        // The name only labels the template built from the string, and data supplies its
        // variables.
        return TemplateUtil.renderTemplate(
            data,
            TemplateUtil.createMetadataTemplate(name, template));
    }

    private static void writeFile(String location, String content) throws IOException {
        final Path dest = Path.of(location);
        // createDirectories succeeds when the directories already exist, so repeated writes into
        // the same folder do not fail.
        java.nio.file.Files.createDirectories(dest.getParent());
        // With no open options, Files.write creates the file or truncates an existing one, so a
        // rewrite replaces the earlier content.
        Files.write(dest, content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Inserts the job signature as a directory just above the template's file name:
     * "/out/confirm.txt" with signature "job42" gives "/out/job42/confirm.txt", and a bare
     * "confirm.txt" gives "job42/confirm.txt".
     */
    static String buildFilePath(String templateFileLocation, String importJobSignature) {
        Path templatePath = Path.of(templateFileLocation);

        String parent = templatePath.getParent() == null ?
                        importJobSignature :
                        Path.of(
                            templatePath.getParent().toString(),
                            importJobSignature).toString();

        Path fileName = templatePath.getFileName();
        return Paths.get(parent, fileName.toString()).toString();
    }

}
