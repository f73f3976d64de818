package org.apache.flink.odps.util;

import java.io.Serializable;

/** Connection settings of an ODPS project; the tunnel endpoint may be null. */
public class OdpsConf implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String accessId;
    private final String accessKey;
    private final String endpoint;
    private final String project;
    private final String tunnelEndpoint;

    public OdpsConf(String accessId, String accessKey, String endpoint, String project, String tunnelEndpoint) {
        this.accessId = accessId;
        this.accessKey = accessKey;
        this.endpoint = endpoint;
        this.project = project;
        this.tunnelEndpoint = tunnelEndpoint;
    }

    public String getAccessId() {
        return accessId;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getProject() {
        return project;
    }

    public String getTunnelEndpoint() {
        return tunnelEndpoint;
    }
}
