package com.alibaba.ververica.connectors.common.table;

/** Base class of the connectors' option holders. */
public class VervericaTableOptions {}
