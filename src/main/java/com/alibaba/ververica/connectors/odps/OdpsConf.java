/*
 * Immutable, serializable value holding the access id and key, endpoint and project of an ODPS
 * project, plus an optional schema, tunnel endpoint and quota name; the getters return the stored
 * values unchanged.
 */
package com.alibaba.ververica.connectors.odps;

import java.io.Serializable;

/**
 * Connection settings of an ODPS project; schema, tunnelEndpoint and quotaName may be null.
 */
public class OdpsConf implements Serializable {
	/**
	 * Fixed, so serialized instances stay readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private final String accessId;
	private final String accessKey;
	private final String endpoint;
	private final String project;
	private final String schema;
	private final String tunnelEndpoint;
	private final String quotaName;

	/**
	 * Stores each argument as given, with no null or format checks.
	 */
	public OdpsConf(String accessId, String accessKey, String endpoint, String project, String schema, String tunnelEndpoint, String quotaName) {
		this.accessId = accessId;
		this.accessKey = accessKey;
		this.endpoint = endpoint;
		this.project = project;
		this.schema = schema;
		this.tunnelEndpoint = tunnelEndpoint;
		this.quotaName = quotaName;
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

	public String getSchema() {
		return schema;
	}

	public String getTunnelEndpoint() {
		return tunnelEndpoint;
	}

	public String getQuotaName() {
		return quotaName;
	}
}
