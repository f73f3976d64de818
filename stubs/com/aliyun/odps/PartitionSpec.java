// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Ordered partition key/value pairs; parses "k1=v1,k2=v2" (also "/" separated, quotes stripped). */
public class PartitionSpec implements Serializable {
    private final LinkedHashMap<String, String> kv = new LinkedHashMap<>();

    public PartitionSpec() {
    }

    public PartitionSpec(String spec) {
        if (spec == null) {
            throw new IllegalArgumentException("Partition spec is null");
        }
        for (String group : spec.split("[,/]", -1)) {
            String[] p = group.split("=", -1);
            if (p.length != 2) {
                throw new IllegalArgumentException("Invalid partition spec: " + spec);
            }
            String k = p[0].trim();
            String v = p[1].trim().replace("'", "").replace("\"", "");
            if (k.isEmpty() || v.isEmpty()) {
                throw new IllegalArgumentException("Invalid partition spec: " + spec);
            }
            kv.put(k, v);
        }
    }

    public void set(String key, String value) {
        kv.put(key, value);
    }

    /** Value of the key (matched case-insensitively), null when absent. */
    public String get(String key) {
        for (Map.Entry<String, String> e : kv.entrySet()) {
            if (e.getKey().equalsIgnoreCase(key)) {
                return e.getValue();
            }
        }
        return null;
    }

    public Set<String> keys() {
        return kv.keySet();
    }

    public boolean equals(Object o) {
        return o instanceof PartitionSpec && norm().equals(((PartitionSpec) o).norm());
    }

    public int hashCode() {
        return norm().hashCode();
    }

    private String norm() {
        StringBuilder sb = new StringBuilder();
        kv.forEach((k, v) -> sb.append(k.toLowerCase()).append('=').append(v).append(','));
        return sb.toString();
    }

    /** "k1=v1,k2=v2" in key order. */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        kv.forEach((k, v) -> sb.append(sb.length() > 0 ? "," : "").append(k).append('=').append(v));
        return sb.toString();
    }
}
