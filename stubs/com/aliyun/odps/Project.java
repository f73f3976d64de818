// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps;

import java.nio.file.Files;

/** A project is a folder under the warehouse root (made when its first table is created). */
public class Project {
    private final Odps odps;
    private final String name;

    Project(Odps odps, String name) {
        this.odps = odps;
        this.name = name;
    }

    public void reload() throws OdpsException {
        if (!Files.isDirectory(odps.getStore().root.resolve(name.toLowerCase()))) {
            throw new OdpsException("Project not found: " + name);
        }
    }
}
