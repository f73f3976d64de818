// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps;

/** Client over the warehouse folder named by the endpoint (a file: URI or a path); any id/key is accepted. */
public class Odps {
    private final String defaultProject;
    private final LocalStore store;
    private String currentSchema;

    public Odps(String accessId, String accessKey, String endpoint, String defaultProject) {
        this.defaultProject = defaultProject;
        this.store = new LocalStore(endpoint);
    }

    public String getDefaultProject() {
        return defaultProject;
    }

    public String getCurrentSchema() {
        return currentSchema;
    }

    public void setCurrentSchema(String currentSchema) {
        this.currentSchema = currentSchema;
    }

    public LocalStore getStore() {
        return store;
    }

    public Tables tables() {
        return new Tables(this);
    }

    public Projects projects() {
        return new Projects(this);
    }
}
