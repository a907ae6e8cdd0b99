package com.ixderio.config;

/**
 * The format of version strings is not fixed by this interface.
 */
public interface IVersionInfo
{
    /**
     * @return The version of the data.
     */
    public String getVersion();

    /**
     * @return true if the version of the data is older than targetVersion.
     */
    public boolean versionOlderThan(String targetVersion);
}
