package com.ixderio.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The message catalog: a message formats with its qualified id and its arguments, and every
 * message of every catalog has a text in its bundle.
 */
public class MessageTest
{
	private static final Class<?>[] CATALOGS = { ApiMessages.class, ApplicationMessages.class,
			CfgmgrMessages.class, ClusteringMessages.class, ClzloaderMessages.class, EventlogMessages.class,
			HttpMessages.class, IntegrityMessages.class, LgserverMessages.class, LicenseMessages.class,
			MailMessages.class, RuntimeMessages.class, SecurityMessages.class, SoapMessages.class,
			SqlMessages.class, TextMessages.class, UiMessages.class };

	@Test
	public void formatsWithQualifiedIdAndArguments()
	{
		Message msg = CfgmgrMessages.CLASS_MISMATCH;
		assertEquals("CFG-CLASS_MISMATCH", msg.getQualifiedId());
		assertEquals("[CFG-CLASS_MISMATCH] Cannot copy a com.a.Source into a com.b.Target.",
				msg.formatTextWithId(new Object[] { "com.a.Source", "com.b.Target" }));
		// Without arguments the text is left as the bundle holds it.
		assertEquals("[API-kAuthFailed] " + ApiMessages.kAuthFailed.text(), ApiMessages.kAuthFailed.textWithId());
	}

	/**
	 * Every constant's text is in its catalog's bundle, its placeholders run {0}..{n-1} without a
	 * gap, and formatting it with n arguments shows each of them.
	 */
	@Test
	public void everyMessageHasTextWithConsistentPlaceholders() throws Exception
	{
		Pattern placeholder = Pattern.compile("\\{(\\d+)\\}");
		int count = 0;
		for (Class<?> type : CATALOGS)
		{
			Catalog catalog = (Catalog) type.getField("CATALOG").get(null);
			ResourceBundle bundle = ResourceBundle.getBundle(catalog.getBaseName());
			for (Field field : type.getFields())
			{
				if (field.getType() != Message.class || !Modifier.isStatic(field.getModifiers()))
					continue;
				Message msg = (Message) field.get(null);
				String where = type.getSimpleName() + "." + field.getName();
				assertSame(where, catalog, msg.getCatalog());
				assertEquals(where, field.getName(), msg.getMessageId());
				assertTrue(where + " has no text", bundle.containsKey(msg.getMessageId()));

				TreeSet<Integer> indexes = new TreeSet<Integer>();
				Matcher m = placeholder.matcher(msg.text());
				while (m.find())
					indexes.add(Integer.valueOf(m.group(1)));
				int n = indexes.size();
				assertTrue(where + " skips a placeholder", n == 0 || indexes.last().intValue() == n - 1);

				Object[] args = new Object[n];
				for (int i = 0; i < n; i++)
					args[i] = "<arg" + i + ">";
				String text = msg.formatText(args);
				for (int i = 0; i < n; i++)
					assertTrue(where + " does not show argument " + i, text.contains("<arg" + i + ">"));
				assertTrue(where + " has an unformatted placeholder", n == 0 || !placeholder.matcher(text).find());
				count++;
			}
		}
		assertTrue(count > 250);
	}
}
