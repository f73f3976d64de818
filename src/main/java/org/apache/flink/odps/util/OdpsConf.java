package org.apache.flink.odps.util;

/** Connection settings of an ODPS project, with no schema or quota; the tunnel endpoint may be null. */
public class OdpsConf extends com.alibaba.ververica.connectors.odps.OdpsConf {
    private static final long serialVersionUID = 1L;

    public OdpsConf(String accessId, String accessKey, String endpoint, String project, String tunnelEndpoint) {
        super(accessId, accessKey, endpoint, project, null, tunnelEndpoint, null);
    }
}
