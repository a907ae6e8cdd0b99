package com.ixderio.settings;

import static org.junit.Assert.assertEquals;

import com.ixderio.ProductInfo;
import com.ixderio.config.IConfigMgr;
import com.ixderio.settings.event.ChangeEvent;
import com.ixderio.settings.event.IChangeListener;
import com.ixderio.util.Shared;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A persisted setting read from its system property and its record, its change callback,
 * and its value after the configuration is saved and loaded again.
 */
public class SettingsTest
{
	@ClassRule
	public static TemporaryFolder itsDir = new TemporaryFolder();

	private static final String NAME = "SettingsTest.color";

	@BeforeClass
	public static void start() throws Exception
	{
		System.setProperty("com.ixderio.ConfigDir", itsDir.getRoot().getPath());
		ProductInfo.setProductName(ProductInfo.PRODUCT_NAME_LGS);
		Shared.designConfigMgr().load();
	}

	@Test
	public void aChangedRecordReachesTheSettingAndSurvivesALoad() throws Exception
	{
		System.setProperty(NAME, "yellow");
		StringSetting aColor = new StringSetting(new Group("SettingsTest"), "A colour").PersistentProperty(NAME, "blue");
		Settings.init();
		assertEquals("yellow", aColor._getValue());
		final BlockingQueue<Object> theChanges = new LinkedBlockingQueue<Object>();
		aColor.addListener(new IChangeListener()
		{
			public void valueChanged(ChangeEvent theEvent)
			{
				theChanges.add(theEvent.getValue());
			}
		});

		IConfigMgr aMgr = Shared.designConfigMgr();
		ProductSetting aRecord = new ProductSetting();
		aRecord.setKeyID(ProductSetting.computeKeyID(NAME));
		aRecord.setValue("red");
		aMgr.set(aRecord);
		assertEquals("red", theChanges.poll(20, TimeUnit.SECONDS));
		assertEquals("red", aColor._getValue());

		aColor.setValue("green");
		assertEquals("green", theChanges.poll(20, TimeUnit.SECONDS));
		assertEquals("green", ((ProductSetting) aMgr.get(ProductSetting.computeKeyID(NAME))).getValue());
		aMgr.save();

		// Without its record the setting falls back to the system property.
		aMgr.delete(ProductSetting.computeKeyID(NAME));
		assertEquals("yellow", theChanges.poll(20, TimeUnit.SECONDS));

		// The next start loads the saved configuration and reads the setting from it.
		aMgr.load();
		aColor.initFromConfiguration();
		assertEquals("green", aColor._getValue());
	}
}
