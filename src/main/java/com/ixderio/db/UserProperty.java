package com.ixderio.db;

import com.ixderio.config.BaseData;

/**
 * Configuration object holding one named property of a user of the product's pages. Every tiered admin role has
 * the mandatory rights on it (tieredadmin.BDRoleTableFactoryFromConfig).
 */
public class UserProperty extends BaseData {
}
