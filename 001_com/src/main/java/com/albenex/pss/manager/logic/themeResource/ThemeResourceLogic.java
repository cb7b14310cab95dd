/*
 * Publishes the web theme into a target directory: one image per resource type, copied from the
 * file store or from branding defaults, plus CSS files rewritten with the configured colours.
 * initialise stores the directory, checks the brand colour scheme, performs a full reload and
 * registers a listener, so any config change flagged themeResourcesChanged (fired by
 * updateThemeResource) reloads everything again. Colours are cleaned against a fallback style, so
 * invalid or missing values take the fallback's value. hasLoginVideo is state shared between
 * reloads and its getter. In a dev tree a timer regenerates CSS whenever the compiled sources are
 * newer than the published copies.
 */
package com.albenex.pss.manager.logic.themeResource;

import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener.ConfigChangeListener;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.AuditEntry.EventType;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.InstallationFlags;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.SettingsController.SettingsUpdateLock;
import com.albenex.pss.manager.model.ThemeConfig;
import com.albenex.pss.manager.model.ThemeResource;
import com.albenex.pss.manager.model.ThemeResource.ThemeResourceType;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.dto.ThemeStyleAdto;
import com.albenex.pss.manager.webserver.api.dto.ThemeStyleConfigAdto;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Relies on the inherited logic, listeners, getContext, getInitSettings and log members.
 */
public class ThemeResourceLogic extends BaseLogic
{
    private static final Log LOG = Log.makeLog();

    /**
     * Current default scheme, parsed into ThemeStyleAdto fields by key; cleanupDefaults clears
     * stored settings equal to it, and getCleanOrDefault maps an equal style to an empty one.
     */
    public static final String DEFAULT_STYLE_JSON = "{" +
        "\"pageBg\":\"#f5f6f7\"," +
        "\"textFg\":\"#000000\"," +
        "\"anchorFg\":\"#007aaa\"," +
        "\"darkBg\":\"#000000\"," +
        "\"lightBg\":\"#d6d7d8\"," +
        "\"navBg\":\"#213f59\"," +
        "\"navFg\":\"#ffffff\"," +
        "\"navActiveBg\":\"#3d576e\"," +
        "\"navActiveFg\":\"#ffffff\"," +
        "\"navHoverBg\":\"#596f83\"," +
        "\"inIncidentHeaderBg\":\"#409bbf\"" +
    "}";

    /**
     * Earlier default scheme, cleared from settings once per installation by cleanupDefaults.
     */
    public static final String OLD_DEFAULT_STYLE_JSON1 = "{"
        + "\"pageBg\":\"#d9dbdd\","
        + "\"textFg\":\"#444444\","
        + "\"anchorFg\":\"#9aca3c\","
        + "\"darkBg\":\"#282828\","
        + "\"lightBg\":\"#ffffff\","
        + "\"navBg\":\"#333333\","
        + "\"navFg\":\"#dddddd\","
        + "\"navActiveBg\":\"#222222\","
        + "\"navActiveFg\":\"#9aca3c\","
        + "\"navHoverBg\":\"#444444\","
        + "\"inIncidentHeaderBg\":\"#5b7440\""
        + "}";

    /**
     * Identical to OLD_DEFAULT_STYLE_JSON1 except inIncidentHeaderBg, so both variants are
     * recognised.
     */
    public static final String OLD_DEFAULT_STYLE_JSON2 = "{"
        + "\"pageBg\":\"#d9dbdd\","
        + "\"textFg\":\"#444444\","
        + "\"anchorFg\":\"#9aca3c\","
        + "\"darkBg\":\"#282828\","
        + "\"lightBg\":\"#ffffff\","
        + "\"navBg\":\"#333333\","
        + "\"navFg\":\"#dddddd\","
        + "\"navActiveBg\":\"#222222\","
        + "\"navActiveFg\":\"#9aca3c\","
        + "\"navHoverBg\":\"#444444\","
        + "\"inIncidentHeaderBg\":\"#409bbf\""
        + "}";

    /**
     * Parsed once at class load; the fallback for getClean, passed to ThemeStyleConfigAdto, and
     * checked field by field in checkBrandedStyle.
     */
    private static final ThemeStyleAdto BRAND_STYLE = MetadataGsonBuilder
        .createSimpleGson()
        .fromJson(Brand.getColourSchemeJson(), ThemeStyleAdto.class);

    /**
     * Exactly '#' and six hex digits, each byte captured as a group; shorthand like "#fff" or an
     * alpha suffix does not match. "#213f59" gives groups "21", "3f", "59".
     */
    private static final Pattern COLOUR_PATTERN = Pattern.compile("^#([0-9a-fA-F]{2})([0-9a-fA-F]{2})([0-9a-fA-F]{2})$");

    /**
     * Regenerated on every reload and watched by the dev timer; each is read from getCssSourceDir
     * and written under the same name into targetDir.
     */
    private static final String[] CSS_FILES = { "main.css", "login.css" };
    /**
     * Target name for the login background when it is a video, whether from a stored entity or the
     * branding defaults.
     */
    private static final String LOGIN_VIDEO_NAME = "login-video.mp4";

    /**
     * Handles MIME type lookup and upload validation for theme resources.
     */
    private final ThemeResourceFileTypeLogic fileTypes;

    /**
     * Destination for all copied images and generated CSS; null until initialise runs.
     */
    private File targetDir;
    // Whether a login video is in use; not recorded on ThemeResource itself.
    private boolean hasLoginVideo;

    /**
     * Uses a new ThemeResourceFileTypeLogic built from the same logic.
     */
    public ThemeResourceLogic(Logic logic, PssServerListenerSet listeners)
    {
        this(logic, listeners, new ThemeResourceFileTypeLogic(logic));
    }

    /**
     * Lets the file type logic be supplied from outside.
     */
    public ThemeResourceLogic(Logic logic, PssServerListenerSet listeners, ThemeResourceFileTypeLogic fileTypesLogic)
    {
        super(logic, listeners);
        this.fileTypes = fileTypesLogic;
    }

    /**
     * targetDir must be set before reloading, since every copy writes under it. Any Throwable,
     * including an Error from checkBrandedStyle, is only logged and skips the remaining steps, so
     * neither the change listener nor the dev watcher gets registered.
     */
    public void initialise(File targetDir)
    {
        try
        {
            this.targetDir = targetDir;

            checkBrandedStyle();
            reloadAllThemeResources();

            // Reloads every resource type and CSS file, not only the ones that changed.
            listeners.addServerListener((ConfigChangeListener)changes ->
            {
                if (changes.themeResourcesChanged)
                {
                    reloadAllThemeResources();
                }
            });
            
            if (OsUtil.RUNNING_IN_DEV_TREE)
            {
                listenForCssDevChanges();
            }
        }
        catch (Throwable t)
        {
            LOG.error(t, "Failed to initialise theme resource logic");
        }
    }

    /**
     * Returns true only while the installation flag is unset; the flag is set and committed in the
     * same step, so later calls return false even if the clearing that follows fails.
     */
    boolean shouldCheckStyle()
    {
        boolean checkOldStyle = false;
        try (PssHibernateThreadContext ctxt = getContext())
        {
            InstallationFlags installationFlags = ctxt.db.installationFlags.get();
            if (!installationFlags.isCheckedDefaultAlbenexColourScheme())
            {
                // Only check for the old default styles once per installation
                checkOldStyle = true;
                installationFlags.setCheckedDefaultAlbenexColourScheme(true);
            }
            ctxt.commit();
        }
        return checkOldStyle;
    }

    /**
     * Runs the default-style comparison at most once per installation and resets the theme config
     * if the stored style matches any of the three known defaults.
     */
    public void cleanupDefaults()
    {
        if (shouldCheckStyle())
        {
            clearStyleIfDefault(
                OLD_DEFAULT_STYLE_JSON1,
                OLD_DEFAULT_STYLE_JSON2,
                DEFAULT_STYLE_JSON
            );
        }
    }

    /**
     * An all-empty style returns false, so an unset config is not treated as a default. Otherwise
     * missing or invalid colours are filled from the candidate before comparing: a config holding
     * only navBg "#333333" cleans to the whole of OLD_DEFAULT_STYLE_JSON1 and matches.
     */
    private boolean isDefaultStyle(Settings settings, String defaultStyleJson)
    {
        ThemeStyleAdto defaultStyle = MetadataGsonBuilder
            .createSimpleGson()
            .fromJson(defaultStyleJson, ThemeStyleAdto.class);
        ThemeStyleAdto configStyle = settings.getThemeConfig().style;
        if (configStyle.equals(new ThemeStyleAdto()))
        {
            return false;
        }
        configStyle = getClean(configStyle, defaultStyle);
        return defaultStyle.equals(configStyle);
    }

    /**
     * Holds the settings update lock through both the comparison and the save. anyMatch stops at
     * the first default that matches, and settings are written only when one matched.
     */
    private void clearStyleIfDefault(String... defaultStyleJson)
    {
        try (SettingsUpdateLock settings = logic.getSettings().lockForUpdate())
        {
            if (Arrays.stream(defaultStyleJson).anyMatch(json -> isDefaultStyle(settings.getNew(), json)))
            {
                // Replacing the config with a fresh ThemeConfig empties the style, so later
                // cleaning falls back to BRAND_STYLE.
                settings.getNew().setThemeConfig(new ThemeConfig());
                logic.settingsLogic().updateSettings(settings, null);
            }
        }
    }

    /**
     * Source of the default images: <webServerFileRoot>/pss-web/branding.
     */
    public String getWebBrandingDir()
    {
        return getInitSettings().getWebServerFileRoot() + File.separator + "pss-web" + File.separator + "branding";
    }

    /**
     * Loads all entities once; for each type the first entity in list order with that type wins. A
     * type with no entity or no image file gets the branding default. CSS is regenerated at the
     * end, using the current settings.
     */
    private void reloadAllThemeResources()
    {
        LOG.info("Reloading theme resources");
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext())
        {
            List<ThemeResource> themeResources = ctxt.db.themeResources.findAll();
            for (ThemeResourceType type : ThemeResourceType.values())
            {
                ThemeResource resource = themeResources.stream().filter(
                    s -> (s.getResourceType() == type)
                ).findFirst().orElse(null);
                if ((resource != null) && (resource.getImageFile() != null))
                {
                    setThemeResourceFromEntity(resource);
                }
                else
                {
                    setDefaultThemeResource(type);
                }
            }
            createCssThemeResource();
        }
    }

    /**
     * A reset deletes the entity, so the next reload falls back to the branding default. An
     * unsaved entity is saved; an existing one is updated. Each path writes an audit entry.
     */
    public void updateThemeResource(ThemeResource resource, AuditSession auditSession, boolean reset)
    {
        try (PssHibernateThreadContext ctxt = getContext())
        {
            if (reset)
            {
                ctxt.db.themeResources.delete(resource);
                log(AuditLog.roleEvent(EventType.THEME_RESOURCE_UPDATE, auditSession, "\"" + resource.getResourceType() + "\" reset"));
            }
            else if (resource.isTransient())
            {
                ctxt.db.themeResources.save(resource);
                log(AuditLog.roleEvent(EventType.THEME_RESOURCE_UPDATE, auditSession, "\"" + resource.getResourceType() + "\" created."));
            }
            else
            {
                ctxt.db.themeResources.update(resource);
                log(AuditLog.roleEvent(EventType.THEME_RESOURCE_UPDATE, auditSession, "\"" + resource.getResourceType() + "\" updated"));
            }

            ctxt.commit();
        }
        catch (Exception e)
        {
            LOG.error(e, "Error while updating theme resource");
        }
        triggerThemeResourceConfigChanged();
    }

    /**
     * Reaches the listener registered in initialise, which reloads all theme resources.
     */
    public void triggerThemeResourceConfigChanged()
    {
        ConfigChangeInfo changes = new ConfigChangeInfo();
        changes.themeResourcesChanged = true;
        listeners.fireConfigurationChanged(changes);
    }

    /**
     * If no locked file is returned, nothing is copied and any earlier file in targetDir stays in
     * place. Lock and copy failures are logged, not thrown.
     */
    private void setThemeResourceFromEntity(ThemeResource resource)
    {
        try (LockedFileStoreFile fs = logic.getLockedFileStoreFile(resource.getImageFile()))
        {
            if (fs == null)
            {
                return;
            }
            try
            {
                String resourceStr = resource.getResourceType().toString();
                if (resource.getResourceType() == ThemeResourceType.LOGIN_BACKGROUND)
                {
                    // For a video the image path named by the type is overwritten with a
                    // placeholder, and the video goes to LOGIN_VIDEO_NAME; otherwise the flag is
                    // cleared and the image is copied to the path named by the type.
                    if (StringUtil.containsAll(resource.getName(), ".mp4"))
                    {
                        eraseStaticImage(new File(targetDir, resourceStr));
                        hasLoginVideo = true;
                        resourceStr = LOGIN_VIDEO_NAME;
                    }
                    else
                    {
                        hasLoginVideo = false;
                    }
                }
                File targetFile = new File(targetDir, resourceStr);
                // Creates targetDir if it is missing; the result of mkdirs is ignored, so a
                // failure shows up as an IOException from the copy.
                targetFile.getParentFile().mkdirs();
                fs.copyTo(targetFile);
            }
            catch (IOException e)
            {
                LOG.error(e, "Problem occurred while copying filestore file to app config directory");
            }
        }
        catch (FileStoreLockException e)
        {
            LOG.error(e, "Couldn't get a lock on the specified theme resource file");
        }
    }

    /**
     * Writes a 1x1 black PNG over the given path whatever its name, so the static background no
     * longer shows the previous image. Errors are logged.
     */
    private void eraseStaticImage(File file)
    {
        try
        {
            BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
            img.setRGB(0, 0, Color.BLACK.getRGB());
            ImageIO.write(img, "PNG", file);
        }
        catch (Throwable t)
        {
            LOG.error(t, "Error erasing static image: " + file);
        }
    }

    /**
     * Picks the branding file for each type. For the login background the image is always copied,
     * and the video only when the brand includes one. Types without a case are left untouched.
     */
    private void setDefaultThemeResource(ThemeResourceType resourceType)
    {
        switch (resourceType)
        {
        case LOGIN_BACKGROUND:
            copyToAppConfig("login-bg.jpg", ThemeResourceType.LOGIN_BACKGROUND.toString());
            hasLoginVideo = Brand.getPssWebIncludeLoginVideo();
            if (hasLoginVideo)
            {
                copyToAppConfig(LOGIN_VIDEO_NAME, LOGIN_VIDEO_NAME);
            }
            break;
        case LOGIN_LOGO:
            copyToAppConfig("login-logo.png", ThemeResourceType.LOGIN_LOGO.toString());
            break;
        case NAVBAR_LOGO:
            copyToAppConfig("app-logo.png", ThemeResourceType.NAVBAR_LOGO.toString());
            break;
        case FAVICON:
            copyToAppConfig("favicon.ico", ThemeResourceType.FAVICON.toString());
            break;
        default:
        }
    }

    /**
     * Copies a branding file into targetDir under the given name; an IOException from the copy is
     * logged and the target is left as it was.
     */
    private void copyToAppConfig(String srcFileName, String targetFileName)
    {
        String brandingDir = getWebBrandingDir();
        File sourceFile = new File(brandingDir, srcFileName);
        try
        {
            File targetFile = new File(targetDir, targetFileName);
            targetFile.getParentFile().mkdirs();
            IoUtil.copyFile(sourceFile, targetFile);
        }
        catch (IOException e)
        {
            LOG.error(e, "Problem occurred while copying file to app config directory");
        }
    }

    /**
     * Builds the replacement map once and applies it to both CSS files.
     */
    private void createCssThemeResource()
    {
        Map<String, String> replacements = getCssReplacements();
        for (String cssFile : CSS_FILES)
        {
            processCssFile(cssFile, replacements);
        }
    }

    /**
     * Compiled CSS source: <webServerFileRoot>/pss-web/compiled.
     */
    public String getCssSourceDir()
    {
        return getInitSettings().getWebServerFileRoot() + File.separator + "pss-web" + File.separator + "compiled";
    }
    /**
     * The target is truncated and rewritten line by line. Lines from a THEME_VARIABLES_START
     * marker through the THEME_VARIABLES_END marker, both inclusive, are dropped. Every other
     * non-empty line has each var(--…) token replaced with a literal colour. Each key includes its
     * closing parenthesis, so no key is a substring of another, and the HashMap's iteration order
     * does not change the result.
     */
    private void processCssFile(String cssFileName, Map<String, String> replacements)
    {
        File sourceFile = new File(getCssSourceDir(), cssFileName);
        File target = new File(targetDir, sourceFile.getName());
        LOG.info("CssTheme: processing %s to %s", sourceFile.getAbsolutePath(), target.getAbsolutePath());
        try (
            BufferedReader br = new BufferedReader(new FileReader(sourceFile, StandardCharsets.UTF_8));
            PrintWriter pw = new PrintWriter(new FileWriter(target, StandardCharsets.UTF_8))
        )
        {
            boolean foundAny = false;
            boolean ignore = false;
            while (true)
            {
                String line = br.readLine();
                if (line == null)
                {
                    break;
                }
                if (ignore)
                {
                    if (line.contains("THEME_VARIABLES_END"))
                    {
                        ignore = false;
                    }
                    continue;
                }
                if (line.contains("THEME_VARIABLES_START"))
                {
                    ignore = true;
                    continue;
                }
                foundAny = true;

                if (StringUtil.isNotEmpty(line))
                {
                    for (Entry<String, String> entry : replacements.entrySet())
                    {
                        line = line.replace(entry.getKey(), entry.getValue());
                    }
                }

                pw.println(line);
            }

            // A start marker without an end marker drops the rest of the file; the partial output
            // is still written.
            if (ignore)
            {
                LOG.error("Invalid theme css file: has start of theme variables but not end.");
            }
            // foundAny counts only lines kept outside the variables block, so an empty source or
            // one made up entirely of the block is reported.
            if (!foundAny)
            {
                LOG.error("When processing css file %s, no lines found", sourceFile);
            }
        }
        catch (IOException iox)
        {
            LOG.error(iox, "Error processing css from " + sourceFile + " to " + target);
        }
        LOG.info("CssTheme: process complete for %s", sourceFile);
    }

    /**
     * Maps 9 named colour tokens plus 21 opacity steps for each of the dark and light backgrounds:
     * 51 entries. With darkBg "#000000", op 25 gives key "var(--shade-bg--OP-25)" and value
     * "rgba(0,0,0,0.25)"; %02d makes op 5 read "OP-05".
     */
    private Map<String, String> getCssReplacements()
    {
        // Cleaned against BRAND_STYLE, so an unset or invalid stored colour takes the brand
        // colour.
        ThemeStyleAdto style = getClean(logic.getSettings().getThemeConfig().style);

        Map<String, String> map = new HashMap<>();
        map.put("var(--page-bg)", style.pageBg);
        map.put("var(--text-colour)", style.textFg);
        map.put("var(--a-colour)", style.anchorFg);
        map.put("var(--nav-colour)", style.navFg);
        map.put("var(--nav-bg)", style.navBg);
        map.put("var(--nav-active-colour)", style.navActiveFg);
        map.put("var(--nav-active-bg)", style.navActiveBg);
        map.put("var(--nav-hover-bg)", style.navHoverBg);
        map.put("var(--in-incident-header-bg)", style.inIncidentHeaderBg);

        //
        // For each opacity 0 .. 100% in steps of 5, add rgba replacements
        // for the dark and light backgrounds
        //
        for (int op = 0; op <= 100; op = op + 5)
        {
            map.put(String.format("var(--shade-bg--OP-%02d)", op), hexToRgbWithAlpha(style.darkBg, op));
            map.put(String.format("var(--bright-bg--OP-%02d)", op), hexToRgbWithAlpha(style.lightBg, op));
        }
        return map;
    }

    /**
     * Parses each pair as base 16: "#213f59" with opacity 50 gives "rgba(33,63,89,0.5)". A value
     * that does not match is logged and returned unchanged, so the CSS gets the raw value without
     * alpha.
     */
    private String hexToRgbWithAlpha(String hex, int opacity)
    {
        Matcher matcher = COLOUR_PATTERN.matcher(hex);
        if (!matcher.matches())
        {
            LOG.error("Invalid hex colour: %s", hex);
            return hex;
        }

        int[] rgb = new int[]
        {
            Integer.valueOf(matcher.group(1), 16),
            Integer.valueOf(matcher.group(2), 16),
            Integer.valueOf(matcher.group(3), 16),
        };

        // Division as double renders 100 as "1.0" and 0 as "0.0".
        return "rgba(" + rgb[0] + "," + rgb[1] + "," + rgb[2] + "," + (double)opacity / 100.0 + ")";
    }

    /**
     * The daemon timer first runs after 10 seconds and then every second. Each tick re-reads
     * settings and regenerates any CSS file whose target is missing or older than its source.
     */
    private void listenForCssDevChanges()
    {
        Timer timer = new Timer("CssChangeListener", true);
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // Cancelling stops later runs; the current run still finishes the loop below.
                if (logic.isShuttingDown())
                {
                    this.cancel();
                    timer.cancel();
                }

                for (String cssName : CSS_FILES)
                {
                    File sourceFile = new File(getCssSourceDir(), cssName);
                    File targetFile = new File(targetDir, cssName);
                    // A missing target has lastModified 0, so it also triggers this message
                    // whenever the source exists.
                    if (targetFile.lastModified() < sourceFile.lastModified())
                    {
                        LOG.info("The Pss-web compiled file is newer than your video manager start up time");
                    }

                    if (!targetFile.exists() || (targetFile.lastModified() < sourceFile.lastModified()))
                    {
                        processCssFile(cssName, getCssReplacements());
                    }
                }
            }
        }, 10_000, 1_000);
    }

    /**
     * Reflects the last reload: set from a stored login background's name, or from the brand when
     * the default is used.
     */
    public boolean hasLoginVideo()
    {
        return hasLoginVideo;
    }

    /**
     * Looks up the stored entity for one type in a read-only context.
     */
    public ThemeResource getResourceByType(ThemeResourceType resourceType)
    {
        try (PssHibernateThreadContext ctx = logic.getReadOnlyContext())
        {
            return ctx.db.themeResources.getByResourceType(resourceType);
        }
    }

    /**
     * Returns the cleaned stored style together with BRAND_STYLE, so the caller receives both.
     */
    public ThemeStyleConfigAdto getThemeStyleSettings(Settings s, boolean readOnly)
    {
        ThemeStyleAdto settings = getClean(s.getThemeConfig().style);
        return new ThemeStyleConfigAdto(s, readOnly, settings, BRAND_STYLE);
    }

    /**
     * Cleans against BRAND_STYLE, then returns an empty style if the result equals
     * DEFAULT_STYLE_JSON, so saving it records "unset" rather than a copy of the default.
     */
    public ThemeStyleAdto getCleanOrDefault(ThemeStyleAdto settings)
    {
        ThemeStyleAdto defaultStyle = MetadataGsonBuilder
            .createSimpleGson()
            .fromJson(DEFAULT_STYLE_JSON, ThemeStyleAdto.class);
        ThemeStyleAdto clean = getClean(settings);
        return defaultStyle.equals(clean) ? new ThemeStyleAdto() : clean;
    }

    public ThemeStyleAdto getClean(ThemeStyleAdto settings)
    {
        return getClean(settings, BRAND_STYLE);
    }

    /**
     * Builds a new object field by field; neither argument is modified.
     */
    public ThemeStyleAdto getClean(ThemeStyleAdto settings, ThemeStyleAdto style)
    {
        ThemeStyleAdto cleanSettings = new ThemeStyleAdto();
        cleanSettings.pageBg = cleanColour(settings.pageBg, style.pageBg);
        cleanSettings.textFg = cleanColour(settings.textFg, style.textFg);
        cleanSettings.anchorFg = cleanColour(settings.anchorFg, style.anchorFg);
        cleanSettings.darkBg = cleanColour(settings.darkBg, style.darkBg);
        cleanSettings.lightBg = cleanColour(settings.lightBg, style.lightBg);
        cleanSettings.navBg = cleanColour(settings.navBg, style.navBg);
        cleanSettings.navFg = cleanColour(settings.navFg, style.navFg);
        cleanSettings.navActiveBg = cleanColour(settings.navActiveBg, style.navActiveBg);
        cleanSettings.navActiveFg = cleanColour(settings.navActiveFg, style.navActiveFg);
        cleanSettings.navHoverBg = cleanColour(settings.navHoverBg, style.navHoverBg);
        cleanSettings.inIncidentHeaderBg = cleanColour(settings.inIncidentHeaderBg, style.inIncidentHeaderBg);
        return cleanSettings;
    }

    /**
     * A valid colour is kept with its case unchanged; anything else yields the lower-cased
     * fallback, or null when there is none. "#FFF" against "#AABBCC" gives "#aabbcc".
     */
    private String cleanColour(String colour, String defaultColour)
    {
        if ((colour != null) && COLOUR_PATTERN.matcher(colour).matches())
        {
            return colour;
        }
        else if (defaultColour == null)
        {
            return null;
        }
        return defaultColour.toLowerCase();
    }

    /**
     * Reads every public field of BRAND_STYLE by reflection. A null or invalid colour throws an
     * Error, which is not caught here and stops initialise before any resources are reloaded.
     */
    private void checkBrandedStyle()
    {
        try
        {
            for (Field field : ThemeStyleAdto.class.getFields())
            {
                Object colourObj = field.get(BRAND_STYLE);
                if (colourObj == null)
                {
                    throw new Error("Branded theme style is missing a colour for " + field.getName());
                }

                String colour = colourObj.toString();
                // A null fallback makes cleanColour return null only for an invalid colour, which
                // turns it into a validity test.
                if (cleanColour(colour, null) == null)
                {
                    throw new Error("Branded theme style is invalid for " + field.getName() + ". Invalid value is " + colour);
                }
            }
        }
        catch (IllegalAccessException e)
        {
            LOG.error(e, "Unexpected field access error");
        }
    }

    /**
     * Checked exception for a rejected theme resource upload, carrying only a message.
     */
    public static class InvalidThemeResourceException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public InvalidThemeResourceException(String message)
        {
            super(message);
        }
    }

    /**
     * Passes the stored entity for the type, which may change the reported type.
     */
    public String getResourceMimeType(ThemeResourceType type)
    {
        return fileTypes.getResourceMimeType(type, getResourceByType(type));
    }

    /**
     * Validation is left entirely to the file type logic.
     */
    public void validateThemeResourceFile(ThemeResourceType type, AttachedFile af)
    throws InvalidThemeResourceException
    {
        fileTypes.validateThemeResourceFile(type, af);
    }

    /**
     * Null until initialise has run.
     */
    public File getThemeResourcesDir()
    {
        return targetDir;
    }
}
