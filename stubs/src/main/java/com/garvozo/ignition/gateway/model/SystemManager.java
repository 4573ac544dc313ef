// Stand-in for the host platform's system manager: where the gateway keeps its data.
package com.garvozo.ignition.gateway.model;

import java.io.File;

public class SystemManager {
    private final File dataDir;

    public SystemManager(File dataDir) {
        this.dataDir = dataDir;
    }

    public File getDataDir() {
        return dataDir;
    }
}
