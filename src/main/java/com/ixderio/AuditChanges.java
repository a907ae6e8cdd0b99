package com.ixderio;

import com.ixderio.catalog.ApplicationMessages;

import java.util.ArrayList;

/** Per-thread stack of messages, each made of several objects and ended
 * by an end-of-message marker. */
public class AuditChanges
{
	/**
	 * A null array adds nothing, and an empty one adds just an end marker.
	 */
	public static void pushMsg(Object... msgs)
	{
		if (msgs != null)
		{
			Data data = getData();
			ArrayList<Object> stack = data.itsStack;
			// The objects are converted to string at the last minute
			for (Object o : msgs)
				stack.add(o);
			stack.add(EOM);
		}
	}

	/**
	 * Removes the last message. For example, [a, b, EOM, c, EOM] becomes [a, b, EOM], because the
	 * earlier marker is removed and then re-added at the end. Popping the only message empties the
	 * stack.
	 */
	public static void popMsg()
	{
		Data data = getData();
		ArrayList<Object> stack = data.itsStack;
		int size = stack.size();
		int original = size - 1;
		if (size == 0)
		{
			Log.debug(ApplicationMessages.CATALOG, "Too many messages are popped.");
			return;
		}
		int index = original - 1;
		stack.remove(original);
		// Remove the last message back to the end marker of the previous one
		while (index >= 0)
		{
			int i = index--;
			if (stack.remove(i) == EOM)
			{
				stack.add(EOM);
				return;
			}
		}
	}

	public static void toString(StringBuilder output)
	{
		Data data = getData();
		ArrayList<Object> stack = data.itsStack;
		// Depth never changes, so each later message is indented by a single tab.
		int depth = 1;
		int size = stack.size();
		for (int i = 0; i < size; i++)
		{
			Object o = stack.get(i);
			if (o == EOM)
			{
				output.append('\n');
				// Only indent if we know this isn't the end of list
				if (i + 1 < size)
				{
					for (int j = 0; j < depth; j++)
						output.append('\t');
				}
			}
			else if (o == null)
				output.append("[null]");
			else
				output.append(o.toString());
		}
	}

	// Keep EOM as single instance. This marks an end of message
	static final Object EOM = new Object();

	private static class Data
	{
		private ArrayList<Object> itsStack = new ArrayList<Object>();
	}

	static ThreadLocal<Data> itsData = new ThreadLocal<Data>();

	private static Data getData()
	{
		Data data = itsData.get();
		if (data == null)
		{
			data = new Data();
			itsData.set(data);
		}
		return data;
	}

}
