/*
 * Loads every registered ConnectorMetadataFactory through java.util.ServiceLoader. It then checks
 * that exactly two identifiers are found and that each one reports that it is not runtime-bundled.
 */
package com.alibaba.ververica.connectors.common.meta;

import java.util.ServiceLoader;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** A platform loading the metadata services finds both connectors, neither bundled (X2). */
class ConnectorMetadataFactoryTest {

    @Test
    void serviceLoaderFindsBothConnectors() {
        TreeMap<String, Boolean> found = new TreeMap<>();
        ServiceLoader.load(ConnectorMetadataFactory.class).forEach(f -> found.put(f.propertiesIdentifier(), f.runtimeBundled()));
        // The TreeMap sorts the keys, so toString has a fixed order. A duplicate identifier would
        // overwrite an entry, so the test also requires the two identifiers to be distinct.
        assertEquals("{ververica-connector-continuous-odps=false, ververica-connector-odps=false}", found.toString());
    }
}
