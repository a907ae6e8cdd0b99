package com.ixderio.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Reading an element out of an XML text.
 */
public class UtilTest
{
	@Test
	public void anElementHeldInCDataEndsAtItsOwnSection()
	{
		String anXml = "<b id='1'><![CDATA[one]]></b><b id='2'><![CDATA[two]]></b>";
		assertEquals("<![CDATA[two]]>", Util.getXMLElement(anXml, "<b id='2'>", "</b>"));
	}
}
