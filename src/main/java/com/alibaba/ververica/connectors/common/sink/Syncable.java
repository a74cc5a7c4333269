package com.alibaba.ververica.connectors.common.sink;

import java.io.IOException;

/** An output that buffers and writes what it holds when synced. */
public interface Syncable {
    void sync() throws IOException;
}
