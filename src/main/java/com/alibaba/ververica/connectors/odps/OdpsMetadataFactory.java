/*
 * Tells the metadata framework the connector's properties identifier and that the connector is not
 * bundled with the runtime.
 */
package com.alibaba.ververica.connectors.odps;

import com.alibaba.ververica.connectors.common.meta.ConnectorMetadataFactory;

/**
 * A {@link ConnectorMetadataFactory} for Odps connector.
 */
public class OdpsMetadataFactory implements ConnectorMetadataFactory {
	@Override
	public String propertiesIdentifier() {
		return "ververica-connector-odps";
	}

	@Override
	public Boolean runtimeBundled() {
		return false;
	}
}
