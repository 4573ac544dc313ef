// Stand-in for the host platform's i18n bundle registry: prefixed resource bundles, looked up as
// "prefix.key".
package com.garvozo.ignition.common;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;

public class BundleUtil {
    private static final BundleUtil INSTANCE = new BundleUtil();

    private final ListMultimap<String, ResourceBundle> bundles =
        Multimaps.synchronizedListMultimap(ArrayListMultimap.create());

    private BundleUtil() {
        // the host's own bundles of common words and phrases, and the keys of its other bundles
        // that the module looks up (words.properties and the others beside this class)
        for (String prefix : List.of("words", "phrase", "Exporter", "NavTree", "alarm")) {
            addBundle(prefix, BundleUtil.class, prefix);
        }
    }

    public static BundleUtil get() {
        return INSTANCE;
    }

    /** Adds the bundle at the given path of the class loader (e.g. "sfc" for sfc.properties). */
    public void addBundle(String prefix, ClassLoader loader, String path) {
        try {
            bundles.put(prefix, ResourceBundle.getBundle(path.replace('/', '.'), Locale.ROOT, loader));
        } catch (MissingResourceException e) {
            // a missing bundle leaves its keys unresolved; getString answers the key itself
        }
    }

    /** Adds the bundle of that name in the class's package. */
    public void addBundle(String prefix, Class<?> relativeTo, String name) {
        addBundle(prefix, relativeTo.getClassLoader(), relativeTo.getPackageName().replace('.', '/') + "/" + name);
    }

    public void removeBundle(String prefix) {
        bundles.removeAll(prefix);
    }

    /** The text for "prefix.key", or the key itself when no bundle holds it. */
    public String getString(String key) {
        int dot = key.indexOf('.');
        if (dot > 0) {
            List<ResourceBundle> list;
            synchronized (bundles) {
                list = List.copyOf(bundles.get(key.substring(0, dot)));
            }
            String k = key.substring(dot + 1);
            for (ResourceBundle b : list) {
                if (b.containsKey(k)) {
                    return b.getString(k);
                }
            }
        }
        return key;
    }

    public static String i18n(String key, Object... args) {
        String s = INSTANCE.getString(key);
        return args.length == 0 ? s : MessageFormat.format(s, args);
    }
}
