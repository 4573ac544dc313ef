// Stand-in for the host platform's designer icon lookup: icons from the classpath under /images/, a blank one of the size when missing.
package com.garvozo.ignition.designer.gui;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/** The host's own icon set is not part of the stand-in: its names give a blank 16x16 icon unless the classpath has them. */
public class IconUtil {
    private IconUtil() {
    }

    /** A host icon by name: /images/icons/<name>.png. */
    public static Icon getIcon(String name) {
        URL url = IconUtil.class.getResource("/images/icons/" + name + ".png");
        return url != null ? new ImageIcon(url) : blank(16);
    }

    /** The image at /images/<path> (e.g. "nav/sfc.png"), scaled to size x size. */
    public static ImageIcon getRootIconScaled(String path, int size) {
        URL url = IconUtil.class.getResource("/images/" + path);
        return url != null ? scaleIcon(new ImageIcon(url), size, 1f) : blank(size);
    }

    /** The icon scaled to fit size x size (aspect kept), drawn with the given opacity (0 to 1). */
    public static ImageIcon scaleIcon(ImageIcon icon, int size, float opacity) {
        int w = Math.max(1, icon.getIconWidth());
        int h = Math.max(1, icon.getIconHeight());
        double scale = Math.min((double) size / w, (double) size / h);
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0f, Math.min(1f, opacity))));
        int sw = (int) Math.round(w * scale);
        int sh = (int) Math.round(h * scale);
        g.drawImage(icon.getImage(), (size - sw) / 2, (size - sh) / 2, sw, sh, null);
        g.dispose();
        return new ImageIcon(img);
    }

    private static ImageIcon blank(int size) {
        return new ImageIcon(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB));
    }
}
