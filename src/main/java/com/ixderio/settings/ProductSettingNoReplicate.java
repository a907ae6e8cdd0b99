package com.ixderio.settings;

import com.ixderio.cluster.IBdNoReplicate;

/**
 * ProductSetting that is not replicated.
 */
public class ProductSettingNoReplicate extends ProductSetting implements IBdNoReplicate
{   
    /**
     * This class adds only the IBdNoReplicate marker; saveValue chooses it for settings built with
     * DoNotReplicate.
     */
    private static final long serialVersionUID = 1;
}
