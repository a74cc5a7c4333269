package com.alibaba.ververica.connectors.common.sink;

/** An output that tells how long it may retry. */
public interface HasRetryTimeout {
    long getRetryTimeout();
}
