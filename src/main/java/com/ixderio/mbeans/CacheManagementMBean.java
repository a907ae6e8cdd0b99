package com.ixderio.mbeans;

public interface CacheManagementMBean {

  /**
   * Dumps the caches.
   */
  void dumpCaches() throws Exception;
}
