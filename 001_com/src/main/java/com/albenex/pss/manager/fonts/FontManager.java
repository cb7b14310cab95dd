package com.albenex.pss.manager.fonts;

/**
 * A static class that stores the font names. These can be loaded around the application.
 * <P>
 */
public class FontManager {
    /**
     * Private so the class is never instantiated; it only holds constants and a directory prefix
     * built from its own package name.
     */
    private FontManager() {
        //not called
    }

    /**
     * Directory, relative to the root of the classpath, that holds the application's fonts
     */
    public static final String FONT_DIRECTORY = FontManager.class.getPackage().getName().replace('.', '/') + "/";

    /**
     * Regular/Normal version of the Roboto TTF
     */
    public static final String ROBOTO_REGULAR = "Roboto-Regular.ttf";
    
    /**
     * Italic version of the Roboto TTF
     */
    public static final String ROBOTO_ITALIC = "Roboto-Italic.ttf";

    /**
     * Bold version of the Roboto TTF
     */
    public static final String ROBOTO_BOLD = "Roboto-Bold.ttf";
    
    /**
     * a TTF which is condensed and has the weight bold
     */
    public static final String ROBOTO_CONDENSED_BOLD = "Roboto_Condensed-Bold.ttf";  
}
