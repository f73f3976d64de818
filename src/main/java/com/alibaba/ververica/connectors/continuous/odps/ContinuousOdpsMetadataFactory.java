/*
 * Describes this connector to the shared connector metadata mechanism through a fixed properties
 * identifier, and reports through runtimeBundled that it is not bundled.
 */
package com.alibaba.ververica.connectors.continuous.odps;

import com.alibaba.ververica.connectors.common.meta.ConnectorMetadataFactory;

/** Connector metadata factory for the continuous ODPS connector. */
public class ContinuousOdpsMetadataFactory implements ConnectorMetadataFactory {
    @Override
    public String propertiesIdentifier() {
        return "ververica-connector-continuous-odps";
    }

    @Override
    public Boolean runtimeBundled() {
        return false;
    }
}
