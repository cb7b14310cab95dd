package com.albenex.pss.util.media;

import com.albenex.pss.util.Log;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/** Static utility class to obtain resources (such as images). */
public class ResourceLoader {
    /**
     * Shared logger for resource loading failures.
     */
    private static final Log LOG = Log.makeLog();

    /**
     * Creates an ImageIcon from the specified image file. If the file cannot be
     * found, a blank/empty image is used.
     *
     * @param path
     *            the path to the image file
     * @return the created ImageIcon
     */
    public static ImageIcon createIcon(String path) {
        // Falls back to a 16x16 transparent image so callers always get a usable icon.
        BufferedImage image = readImageResource(path);
        if (image == null) {
            LOG.error("Image is null - using empty space instead: %s", path);
            image = createEmptyImage(16, 16);
        }
        return new ImageIcon(image);
    }
    
    /**
     * Loads an image resource, using the {@link #findResource(String)}
     * mechanism.
     *
     * @param resourceName
     *            the name of the resource to load (e.g. <code>/pathname1/pathname2/file.png</code>)
     * @return the image that was read in, or <code>null</code> if the image
     *         could not be loaded
     */
    public static BufferedImage readImageResource(String resourceName) {
        URL url = findResource(resourceName);
        if (url != null) {
            try {
                return ImageIO.read(url);
            } catch (IOException e) {
                LOG.error(e, "Error loading image resource from '%s'", resourceName);
                return null;
            }
        }
        return null;
    }

    /* Finds a resource with a given name. This method returns null if no
     * resource with this name is found.
     *
     * @param name name of the desired resource
     * @return A URL to the resource
     */
    public static URL findResource(String name) {
        URL url = null;
        // Lookups go through the system class loader only, not through this class's own loader.
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        if (loader != null) {
            url = loader.getResource(name);
            if (url == null) {
                // Names with a leading slash are retried without it; others are retried with one.
                url = loader.getResource(name.startsWith("/") ? name.substring(1) : "/" + name);
            }
        }
        return url;
    }

    /**
     * Creates an {@link InputStream} from a classpath resource name.
     * <p>
     * If the resource is not found and the name does not start with a slash,
     * the lookup is repeated with a leading slash.
     *
     * @param resourceName
     *            the classpath resource name of the resource to load
     * @return an InputStream that reads from the resource, or <code>null</code>
     *         if it could not be found
     */
    public static InputStream getResourceInputStream(String resourceName) {
        InputStream is = null;
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        if (loader != null) {
            is = loader.getResourceAsStream(resourceName);
            // Names that already start with a slash are not retried.
            if (is == null && !resourceName.startsWith("/")) {
                is = loader.getResourceAsStream("/" + resourceName);
            }
        }
        return is;
    }
    
    /**
     * Creates a new BufferedImage filled with transparent pixels (aka an "empty
     * image").
     */
    public static BufferedImage createEmptyImage(int width, int height) {
        // TYPE_INT_ARGB allows full transparency; every pixel is set to 0, meaning alpha 0.
        BufferedImage image = new BufferedImage(width, height,
                BufferedImage.TYPE_INT_ARGB);
        for (int col = 0; col < width; col++) {
            for (int row = 0; row < height; row++) {
                image.setRGB(col, row, 0);
            }
        }
        return image;
    }
}
