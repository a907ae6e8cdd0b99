package com.ixderio.cluster;

/**
 * {@link com.ixderio.config.BaseData} which is not designed for replication
 */
public interface IBdNoReplicate {

}
