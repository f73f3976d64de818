package com.alibaba.ververica.connectors.common.dim.reload;

import java.io.Serializable;

/** A {@link Runnable} that travels with the serialized fetcher, e.g. the cache reload task. */
public abstract class SerializableRunnable implements Runnable, Serializable {

    private static final long serialVersionUID = 1L;
}
