package com.ixderio.license;

/**
 * Properties decoded from a server key (license type LICENSE_TYPE_SERVER, the type hints and
 * bits of LicenseServerBits), the license type of this product. LicenseManager.init is given
 * this class.
 */
public class ServerLicenseInfo extends LicenseInfo
{
}
