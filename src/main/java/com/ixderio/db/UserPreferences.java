package com.ixderio.db;

import com.ixderio.config.BaseData;

/**
 * Configuration object holding the preferences of a user of the product's pages. Every tiered admin role has
 * the mandatory rights on it (tieredadmin.BDRoleTableFactoryFromConfig).
 */
public class UserPreferences extends BaseData {
}
