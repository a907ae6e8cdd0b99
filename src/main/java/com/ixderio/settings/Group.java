package com.ixderio.settings;

import com.ixderio.BaseUtil;
import com.ixderio.Log;
import com.ixderio.catalog.ApplicationMessages;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Container Widget that supports a hierarchical group structure.
 * 
 */
public class Group
	extends Widget
{
	/** A simple group that can be used for holding silent, hidden settings. */
	public static final Group HIDDEN = new Group("** Hidden Settings **");
	
	/** Child widgets of this group. */
	private ArrayList<Widget> itsChildren = new ArrayList<Widget>();
	
	/**
	 * Constructs a <code>Group</code> instance without a parent.
	 * 
	 * @param theTitle group title
	 */
	public Group(String theTitle)
	{
		// A group without a parent; HIDDEN above is built this way.
		this(null, theTitle);
	}

	/**
	 * Constructs a <code>Group</code> instance.
	 * 
	 * @param theParent parent group, if any, otherwise null
	 * @param theTitle initial group title
	 */
	public Group(Group theParent, String theTitle)
	{
		super(theParent, theTitle);
	}
	
	/**
	 * Returns the child nodes.
	 * 
	 * @return list of children
	 */
	private List<Widget> getChildren()
	{
		return itsChildren;
	}

	/**
	 * Adds child wrapper to the parent's children.
	 * 
	 * @param theWidget wrapper
	 */
	void addChild(Widget theWidget)
	{
		// Children are rendered and updated in the order they were added.
		itsChildren.add(theWidget);
	}

	/* (non-Javadoc)
	 * @see com.ixderio.settings.Widget#_setValue(com.ixderio.settings.IPostbackContext)
	 */
	void _setValue(IPostbackContext theContext)
	{
		// Each child's failure, including any Error, is logged and the remaining children are
		// still updated.
		Iterator itor = getChildren().iterator();
		
		while (itor.hasNext())
		{
			Widget current = (Widget) itor.next();
			
			try
			{
				current._setValue(theContext);
			}
			catch (Throwable th)
			{
				Log.log(ApplicationMessages.EXCEPTION, th);
			}
		}
	}

	/**
	 * Renders the this group as a collection of settings displayed in a
	 * tabular form with padding.
	 * 
	 * @param theWriter output writer
	 * 
	 * @throws IOException if error occurs during rendering
	 */
	void generate(Writer theWriter)
		throws IOException
	{
		List children = getChildren();
		
		// An empty group writes nothing, not even its header row.
		if (children.size() == 0)
		{
			return;
		}
		
		theWriter.write("<tr><th colspan=2 class=tableform " +
                        "style='font-size:12px;padding-top:6px'>");
        
		theWriter.write(getName());
		theWriter.write("</th></tr>");
		
		// Shading alternates per setting only and restarts in each group. Example: A, B, a
		// subgroup, then C give tableform2, tableform1, no class, tableform2.
		boolean shaded = false;
		Iterator itor = BaseUtil.iterable(children).iterator();
				
		while (itor.hasNext())
		{
			Widget childWrapper = (Widget) itor.next();
			
			if (childWrapper instanceof Group)
			{
				// Present the subgroup inside a containing table column.
				
				Group subgroup = (Group) childWrapper;
				
                theWriter.write("<tr><td colspan=2>"); 
				subgroup.generate(theWriter);
				theWriter.write("</td></tr>");                            
			}
			else
			{
				// Every child that is not a Group must be a Setting, or this cast throws.
				Setting setting = (Setting) childWrapper;
				String styleClass = shaded ? "tableform1" : "tableform2";

				shaded = !shaded;
				
				theWriter.write("<tr><td class=");
				theWriter.write(styleClass);
				theWriter.write(" style='padding:4px 10px'>");
				setting.generateDescription(theWriter);
	
				theWriter.write("</td><td class=");
				theWriter.write(styleClass);
				theWriter.write(" style='padding:4px 10px'>");
				setting.generateWidget(theWriter);
				theWriter.write("</td></tr>");
			}
		}
	}
}
