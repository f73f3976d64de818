package com.alibaba.ververica.connectors.common.meta;

/**
 * Connector metadata found by a hosting platform through {@link java.util.ServiceLoader}.
 */
public interface ConnectorMetadataFactory {

    /** Name under which the platform looks up this connector's metadata properties. */
    String propertiesIdentifier();

    /** Whether the connector is part of the platform runtime; false means it ships with the job. */
    Boolean runtimeBundled();
}
