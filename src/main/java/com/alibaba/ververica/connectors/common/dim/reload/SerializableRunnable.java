package com.alibaba.ververica.connectors.common.dim.reload;

import java.io.Serializable;

/** A runnable that is shipped with the function that holds it. */
public abstract class SerializableRunnable implements Runnable, Serializable {
    private static final long serialVersionUID = 1L;
}
