// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps;

public class Projects {
    private final Odps odps;

    Projects(Odps odps) {
        this.odps = odps;
    }

    public Project get(String name) {
        return new Project(odps, name);
    }
}
