/*
 * Reads an XML document from standard input with a SAX parser and prints statistics per element
 * type. The handler tracks element depth. Each depth-2 element is one record, counted under its
 * local name. A depth-3 "children" element opens a list whose depth-4 "item" elements are counted,
 * and a depth-3 "LTID" element marks the record as a flow map. When a record closes, its key
 * attribute, child count and flow-map flag go to that name's Stats; for the node, group and
 * service names a SiteStats also keeps minimum, maximum and averaged child figures. After parsing,
 * the four fixed names are printed first, then every other name sorted by count.
 */
package com.ixderio.config;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class ConfigAnalysis extends DefaultHandler
{
	public static void main(String[] args)
	{
		try
		{
			ConfigAnalysis  lConfigAnalysis = new ConfigAnalysis();

			// Create SAX Parser and wire in the ContentHandler...
			XMLReader lXR = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
			// Prefixed attributes are reported, and no external DTD, DTD grammar or external
			// entity is loaded, so the output depends only on the bytes read from standard input.
			lXR.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
			lXR.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
			lXR.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			lXR.setFeature("http://xml.org/sax/features/external-general-entities", false);
			lXR.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// The same instance receives the parse callbacks and later prints the state they
			// built, so dump must follow parse.
			lXR.setContentHandler(lConfigAnalysis);

			// Parse...
			lXR.parse(new InputSource(System.in));

			// Dump our results...
			lConfigAnalysis.dump();
		}
		catch(Throwable t)
		{
			// A parse error or any other failure skips dump entirely and exits with status 1, so
			// no partial statistics are printed.
			t.printStackTrace();
			System.exit(1);
		}

	}

	/**
	 * The four fixed names get their Stats before parsing, and startElementLevel2 reuses them for
	 * matching depth-2 elements. Nodes, groups and services use SiteStats to keep child figures;
	 * operations only count.
	 */
	private ConfigAnalysis()
	{
		itsStats.put(LGNODE,    new SiteStats("Nodes"));
		itsStats.put(LGGROUP,   new SiteStats("Groups"));
		itsStats.put(LGSERVICE, new SiteStats("Services"));
		itsStats.put(LGOP,      new Stats("Operations"));
	}
	
	private void dump()
	{
		System.out.println("===============================================================");
		dump(LGNODE);
		dump(LGGROUP);
		dump(LGSERVICE);
		dump(LGOP);
		System.out.println("===============================================================");
		
		// The four fixed entries were removed by dump(String) above, so this array holds only
		// names first met during parsing.
		Stats[] lStatsArray = new Stats[itsStats.size()];
		itsStats.values().toArray(lStatsArray);
		Arrays.sort(lStatsArray, 0, lStatsArray.length, Stats.MOST_COUNT);
		
		for (Stats lStats : lStatsArray)
			lStats.dump();
		
		
	}
	
	/**
	 * The entry is removed rather than read so the sorted listing does not print it again. A
	 * second call to dump() would therefore find no entry here.
	 */
	private void dump(String cpName)
	{
		Stats stats = (Stats) itsStats.remove(cpName);
		stats.dump();
	}
	
	//
	// ContentHandler Interface...
	//
	
	public void startDocument() throws SAXException
	{
	}
	
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		// Depth is raised before dispatch and lowered after dispatch in endElement, so both
		// callbacks of one element see the same value: 1 for the document element, 2 for records.
		itsLevel++;
		
		switch (itsLevel)
		{
			case 2:
				startElementLevel2(uri, localName, qName, attributes);
				break;
				
			case 3:
				startElementLevel3(uri, localName, qName, attributes);
				break;
				
			case 4:
				startElementLevel4(uri, localName, qName, attributes);
				break;
				
			default:				
				break;
		}
	}
	
	private void startElementLevel2(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		// The key comes from an attribute with no namespace. It is null when absent and may then
		// be stored as the key of a minimum or maximum.
		itsCurrentKeyID = attributes.getValue("", "key");
		itsCurrent = (Stats) itsStats.get(localName);
		if (itsCurrent == null)
		{
			itsCurrent = new Stats(localName);
			itsStats.put(localName, itsCurrent);
		}
	}
	
	private void startElementLevel3(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		// Only these two names matter; any other depth-3 element leaves both flags unchanged.
		if ("children".equals(localName))
			itIsWithinChildren = true;
		else if ("LTID".equals(localName))
			itsCurrentIsAlert = true;
	}
	
	private void startElementLevel4(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{	
	}
	
	public void characters(char[] anArray, int start, int length) throws SAXException
	{
	}
	
	public void ignorableWhitespace(char[] anArray, int start, int length) throws SAXException
	{
	}
	
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		switch (itsLevel)
		{
			case 2:
				endElementLevel2(uri, localName, qName);
				break;
				
			case 3:
				endElementLevel3(uri, localName, qName);
				break;
				
			case 4:
				endElementLevel4(uri, localName, qName);
				break;
				
			default:				
				break;
		}
		
		itsLevel--;
	}
	
	private void endElementLevel2(String uri, String localName, String qName) throws SAXException
	{
		if (itsCurrent != null)
		{
			// Example: a node record with three items under children and no LTID calls
			// oneMore(key, 3, false), which adds 1 to the count, 3 to the child sum and 9 to the
			// squares. The reset below makes the next record start from zero.
			itsCurrent.oneMore(itsCurrentKeyID, itsChildrenCount, itsCurrentIsAlert);
			itsChildrenCount = 0;
			itsCurrentIsAlert = false;
			itsCurrentKeyID = null;
			itsCurrent = null;
		}
	}
	
	private void endElementLevel3(String uri, String localName, String qName) throws SAXException
	{
		// Closing any depth-3 element ends the children span, so items under other depth-3
		// elements are not counted.
		itIsWithinChildren = false;
	}
	
	private void endElementLevel4(String uri, String localName, String qName) throws SAXException
	{
		if (itIsWithinChildren && "item".equals(localName))
		{
			itsChildrenCount++;
		}
	}
	
	public void endDocument() throws SAXException
	{
	}
	
	//
	// Internal support classes...
	//
	
	private static class Stats
	{
		/**
		 * Sorts by descending count, then by name: counts 5 and 2 put the 5 first, and equal
		 * counts fall back to alphabetical order.
		 */
		private static final Comparator MOST_COUNT = new Comparator()
		{
			public int compare(Object o1, Object o2)
			{
				Stats lStats1 = (Stats) o1;
				Stats lStats2 = (Stats) o2;
				
				int ltCount = lStats1.itsCount - lStats2.itsCount;
				
				if (ltCount != 0)
					return -ltCount;
				
				return lStats1.itsName.compareTo(lStats2.itsName);
			}
		};

		private final String itsName;
		
		protected int itsCount;
		protected int itsFlowMapCount;
		
		Stats(String aName)
		{
			itsName = aName;
		}
		
		protected void oneMore(String aKeyID, int aChildCount, boolean aIsAlert)
		{
			// A flow-map record raises only itsFlowMapCount, never itsCount; key and child count
			// are unused at this level.
			if (aIsAlert)
				itsFlowMapCount++;
			else
				itsCount++;
		}
		
		protected void dump()
		{
			System.out.println("(" + itsCount + ") " + itsName);
			
			if (itsFlowMapCount > 0)
			{
				System.out.println("\tflow map count = " + itsFlowMapCount);
			}
		}
		
	}

	private static class SiteStats extends Stats
	{
		/**
		 * The extremes start at the int limits so the first non-flow-map record sets both, with
		 * its key. Because the comparisons are strict, a later tie keeps the earlier key.
		 */
		private int itsMinChildren = Integer.MAX_VALUE;
		private String itsMinKeyID;
		
		private int itsMaxChildren = Integer.MIN_VALUE;
		private String itsMaxKeyID;
		
		/**
		 * Holds the running sum of child counts; dump divides it by itsCount.
		 */
		private long itsAvgChildren;
		private long itsSumOfSquares;
		
		SiteStats(String aName)
		{
			super(aName);
		}
		
		protected void oneMore(String aKeyID, int aChildCount, boolean aIsAlert)
		{
			super.oneMore(aKeyID, aChildCount, aIsAlert);
			
			// Flow-map records are skipped so the child figures cover exactly the records in
			// itsCount, which dump uses as the divisor.
			if (aIsAlert)
				return;
			
			if (itsMinChildren > aChildCount)
			{
				itsMinChildren = aChildCount;
				itsMinKeyID = aKeyID;
			}
			
			if (itsMaxChildren < aChildCount)
			{
				itsMaxChildren = aChildCount;
				itsMaxKeyID = aKeyID;
			}
			
			itsAvgChildren += aChildCount;
			
			itsSumOfSquares += (aChildCount * aChildCount);
		}
		
		protected void dump()
		{
			super.dump();
			// Without records there are no children figures, and nothing to divide by.
			if (itsCount == 0)
				return;
			System.out.println("\t           min = " + itsMinChildren + " ==> " + itsMinKeyID);
			System.out.println("\t           max = " + itsMaxChildren + " ==> " + itsMaxKeyID);
			// This is integer division: a sum of 7 over 2 records prints 3.
			System.out.println("\t       average = " + (itsAvgChildren / itsCount));
			// The squares are divided as longs before the root: child counts 3 and 4 give 25 / 2 =
			// 12, which prints about 3.46.
			System.out.println("\tsum of squares = " + Math.sqrt(itsSumOfSquares / itsCount));
		}
	}
	
	//
	// Attribute...
	//
	
	private int itsLevel;
	
	private final HashMap itsStats = new HashMap();
	
	private Stats itsCurrent;
	
	private String itsCurrentKeyID;
	
	private boolean itsCurrentIsAlert;
	
	private boolean itIsWithinChildren;
	
	private int itsChildrenCount;
	
	//
	// Statics...
	//
	
	private static final String LGNODE    = "com.ixderio.lg.db.LGNode";
	private static final String LGGROUP   = "com.ixderio.lg.db.LGGroup";
	private static final String LGSERVICE = "com.ixderio.lg.db.LGService";
	private static final String LGOP      = "com.ixderio.lg.db.LGOperation";
	
} // End of ConfigAnalysis class
