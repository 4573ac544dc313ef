// Stand-in for the host platform's gateway file helpers: paths below a folder, never outside it.
package com.garvozo.ignition.gateway.util;

import java.io.File;

public class GatewayUtils {
    private GatewayUtils() {
    }

    /** The folder below dir at the relative path (e.g. "sfc/recording"); not created here. */
    public static File getSubDir(File dir, String relativePath) {
        return getSubFile(dir, relativePath);
    }

    /** The file below dir at the relative path; a path leading outside dir is refused. */
    public static File getSubFile(File dir, String relativePath) {
        File base = dir.getAbsoluteFile().toPath().normalize().toFile();
        File file = base.toPath().resolve(relativePath).normalize().toFile();
        if (!file.toPath().startsWith(base.toPath())) {
            throw new IllegalArgumentException("Path '" + relativePath + "' leads outside " + base);
        }
        return file;
    }
}
