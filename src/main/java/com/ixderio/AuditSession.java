/*
 * Wraps each object that another APISessionHandlerFactory creates in a proxy which, when the
 * static filter accepts a call, builds a trace of the method, class, caller host or address, user
 * and role, the XML-serialized arguments and the return value or exception, and logs it. The
 * filter is a tree of IFilter objects decoded once at class load from an XML file named by a
 * system property; setFilter can replace it later. For each call the proxy builds an
 * IFilterContext, and accepting FilterBase nodes set on it whether a call stack is added. The HTTP
 * caller comes from a per-thread slot that callers fill with pushHttpContext before the call and
 * clear with popHttpContext afterwards.
 */
package com.ixderio;

import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.io.ChunkStringWriter;
import com.ixderio.io.IOUtil;
import com.ixderio.io.XmlSerializer;

import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/** A dynamic proxy API handler factory that provides auditing
 * by means of trace-logs.
 */
public class AuditSession implements APISessionHandlerFactory
{
	/**
	 * Every Proxy.invoke reads this at call time, so setFilter affects later calls on all proxies;
	 * null turns tracing off.
	 */
	private static IFilter itsFilter = initializeFilters();
	private APISessionHandlerFactory itsSession;
	/**
	 * Holds one request per thread, not a stack: push asserts the slot is empty and pop clears it.
	 */
	private static final ThreadLocal<HttpServletRequest> itsHttpContextStack = new ThreadLocal<HttpServletRequest>();

	public static void setFilter(IFilter filter)
	{
		itsFilter = filter;
	}

	public AuditSession(APISessionHandlerFactory baseSession)
	{
		itsSession = baseSession;
	}

	/**
	 * Closes the wrapped factory and drops it, so create must not be called afterwards.
	 */
	public final void close() throws APIException
	{
		itsSession.close();
		itsSession = null;
	}

	public final Object create(APISession session, Class<?> intf)
		throws APIException
	{
		Object other = itsSession.create(session, intf);
		return new Proxy(other);
	}

	public static void pushHttpContext(HttpServletRequest context)
	{
		// A second push on the same thread without a pop trips this assertion when assertions are
		// enabled.
		assert itsHttpContextStack.get() == null;
		itsHttpContextStack.set(context);
	}

	public static void popHttpContext()
	{
		itsHttpContextStack.set(null);
	}

	static class Proxy implements APISessionHandler
	{
		private final Object itsRealObject;

		public Proxy(Object next)
		{
			itsRealObject = next;
		}

		public Object invoke(APISessionHandler.Context context)
			throws Throwable
		{
			// Copied to a local so that a concurrent setFilter cannot swap the filter between the
			// null check and the accept call.
			IFilter filter = itsFilter;
			if (filter == null)
			{
				// No filter configured: invoke without tracing.
				return context.invokeNext(itsRealObject);
			}
			String username = AccessControlState.getUserName();
			String role = AccessControlState.getUserRoleName();
			if (username == null)
				username = "<< unknown user >>";
			if (role == null)
				role = "<< unknown role >>";

			final Method method = context.getMethod();
			Object[] args = context.getArgs();
			String opName = context.getMethodName();
			String className = method.getDeclaringClass().getName();
			HttpServletRequest httpCtx = itsHttpContextStack.get();
			String host;
			String addr;
			// Without a pushed request both are null, so host-based filters see null and
			// IsRemoteFilter rejects.
			if(httpCtx == null)
			{
				host = null;
				addr = null;
			}
			else
			{
				host = httpCtx.getRemoteHost();
				addr = httpCtx.getRemoteAddr();
			}

			// The context is built before filtering because filters match on its fields, and an
			// accepting FilterBase stores its call-stack flag in it.
			FilterContextImpl filterCtx = new FilterContextImpl(
				className, opName, username, role, host, addr);

			// A rejected call is forwarded with no trace text built. A RuntimeException from
			// getValue here escapes before the target is invoked.
			if (!filter.accept(filterCtx))
			{
				return context.invokeNext(itsRealObject);
			}

			ChunkStringWriter out = new ChunkStringWriter(512);
			out.write("Tracing invocation of ");
			out.write(opName);
			out.write('@');
			out.write(className);
			if (httpCtx != null)
			{
				// Host is printed first, and the address is added in parentheses only when the two
				// strings differ; when there is no host, the address alone is printed.
				if (host != null)
				{
					out.write(" from ");
					out.write(host);
					if (addr != null && !addr.equals(host))
					{
						out.write(" (");
						out.write(addr);
						out.write(")");
					}
				}
				else if (addr != null)
				{
					out.write(" from ");
					out.write(addr);
				}
			}
			out.write("\nOn behalf of ");
			out.write(username);
			out.write(" [");
			out.write(role);
			out.write("]\n");
			XmlSerializer serializer = new XmlSerializer(out);
			serializer.setFullBDDetails(true);
			try
			{
				if (args != null)
				{
					// Arguments are paired by position with the declared parameter types and named
					// arg_0, arg_1 and so on.
					Class<?>[] types = method.getParameterTypes();
					int length = args.length;
					for (int i = 0; i < length; i++)
					{
						Object argI = args[i];
						serializer.writeObject("arg_" + i, argI, types[i]);
					}
				}
				Object response = context.invokeNext(itsRealObject);
				if (response != null)
				{
					Class<?> returnType = method.getReturnType();
					// To make XML more compact, put aside duplicates
					// (return value can be defined in terms of input
					// parameters)
					serializer.rememberVisited();
					serializer.writeObject("return", response, returnType);
				}
				// Only a FilterBase that accepted sets this flag; other filter types leave it
				// false.
				if(filterCtx.getShowCallStack())
					serializer.writeObject("callStack",
						APIException.stackDump(new Exception()),
						String.class);
				return response;
			}
			catch (Throwable t)
			{
				// The stack dump is added to the same trace, and the original throwable is
				// rethrown so the caller sees it unchanged.
				out.write("\n\nException:\n");
				out.write(APIException.stackDump(t));
				throw t;
			}
			finally
			{
				// Runs on both the return and the throw paths, so each accepted call produces one
				// log entry holding everything written so far.
				Log.forceDebug(
					ApplicationMessages.CATALOG, out.toString());
			}
		}
	}

	/** Reads the filter from the XML file whose name is given by the
	 * "com.ixderio.audit.taskAPIs" system property. An empty name
	 * accepts every call; a missing property disables tracing. The file
	 * contents are also passed to <code>Features</code>. */
	private static IFilter initializeFilters()
	{
		final String filterName =
			System.getProperty("com.ixderio.audit.taskAPIs");
		if(filterName == null)
			// Code downstream will still deal with a null filter.
			// We don't want to create a TrueFilter, because
			// we don't want to do tracing at all in this case.
			return null;
		final String filterNameTrim = filterName.trim();
		if (filterNameTrim.length() == 0)
		{
			return new TrueFilter();
		}
		try
		{
			// Read filter file from disk
			ByteArrayOutputStream temp = new ByteArrayOutputStream();
			// The whole file is read into memory so that the same bytes feed Features as UTF-8
			// text and the XMLDecoder.
			IOUtil.copy(new FileInputStream(filterNameTrim), temp);
			final byte[] data = temp.toByteArray();
			Features.singleton().setAuditingAPIsFilter(
				new String(data, "UTF-8"));
			XMLDecoder decoder =
				new XMLDecoder(new ByteArrayInputStream(data));
			try
			{
				// The first object in the XML must implement IFilter; otherwise the cast fails,
				// the catch below logs it, and tracing stays off.
				return (IFilter) decoder.readObject();
			}
			finally
			{
				decoder.close();
			}
		}
		catch (Throwable t)
		{
			// Any read, decode or cast failure leaves the filter null, which means no tracing
			// rather than tracing everything.
			Log.log(ApplicationMessages.INTERNAL_ERROR, t);
			return null;
		}
	}

	/**
	 * Maps a data name used by the string filters to a context field; "callstack" returns a fresh
	 * stack dump, and an unknown name throws, which propagates out of accept and invoke.
	 */
	private static String getValue(IFilterContext ctx, String data)
	{
		if ("class".equals(data))
		{
			return ctx.getClassName();
		}
		else if ("method".equals(data))
		{
			return ctx.getMethodName();
		}
		else if ("username".equals(data))
		{
			return ctx.getUsername();
		}
		else if ("role".equals(data))
		{
			return ctx.getRole();
		}
		else if ("host".equals(data))
		{
			return ctx.getHost();
		}
		else if ("addr".equals(data))
		{
			return ctx.getAddr();
		}
		else if ("hostOrAddr".equals(data))
		{
			return ctx.getHostOrAddr();
		}
		else if ("callstack".equals(data))
		{
			return APIException.stackDump(new Exception());
		}
		else
			throw new RuntimeException("Invalid data name: " + data);
	}

	private static class FilterContextImpl implements IFilterContext
	{
		private final String itsClassName;
		private final String itsOpName;
		private final String itsUserName;
		private final String itsRoleName;
		private final String itsHost;
		private final String itsAddr;
		private boolean itShowsCallstack;

		FilterContextImpl(String className, String opName, String username,
			String role, String host, String addr)
		{
			itsClassName = className;
			itsOpName = opName;
			itsUserName = username;
			itsRoleName = role;
			itsHost = host;
			itsAddr = addr;
		}

		@Override
		public String getClassName()
		{
			return itsClassName;
		}

		@Override
		public String getMethodName()
		{
			return itsOpName;
		}

		@Override
		public String getUsername()
		{
			return itsUserName;
		}

		@Override
		public String getRole()
		{
			return itsRoleName;
		}

		@Override
		public void setShowCallStack(boolean show)
		{
			itShowsCallstack = show;
		}

		@Override
		public boolean getShowCallStack()
		{
			return itShowsCallstack;
		}

		@Override
		public String getHost()
		{
			return itsHost;
		}

		@Override
		public String getAddr()
		{
			return itsAddr;
		}

		@Override
		public String getHostOrAddr()
		{
			// Host is preferred over address, so isRemote is true when either is known, which only
			// happens when a request was pushed.
			return itsHost != null ? itsHost : itsAddr;
		}

		@Override
		public boolean isRemote()
		{
			return getHostOrAddr() != null;
		}
	}

	public static interface IFilterContext
	{
		String getClassName();

		String getMethodName();

		String getUsername();

		String getRole();

		String getHost();

		String getAddr();

		String getHostOrAddr();

		boolean isRemote();

		void setShowCallStack(boolean show);

		boolean getShowCallStack();
	}

	public static interface IFilter
	{
		boolean accept(IFilterContext ctx);
	}

	public static abstract class FilterBase implements IFilter
	{
		protected boolean itShowCallStack;

		public void setShowCallStack(boolean flag)
		{
			itShowCallStack = flag;
		}

		/**
		 * The flag is written only on acceptance, and the outermost FilterBase writes last. For
		 * example, an AndFilter with the flag false that wraps an accepting child with the flag
		 * true ends with false.
		 */
		public boolean accept(IFilterContext ctx)
		{
			boolean shouldAccept = doAccept(ctx);
			if (shouldAccept)
				ctx.setShowCallStack(itShowCallStack);
			return shouldAccept;
		}

		protected abstract boolean doAccept(IFilterContext ctx);
	}

	public static class AndFilter extends FilterBase implements IFilter
	{
		private final List<IFilter> itsChildren = new ArrayList<IFilter>();

		public void add(IFilter filter)
		{
			itsChildren.add(filter);
		}

		@Override
		protected boolean doAccept(IFilterContext ctx)
		{
			int size = itsChildren.size();
			for (int i = 0; i < size; i++)
			{
				// Stops at the first rejecting child, so later children neither run nor set the
				// flag; an empty AndFilter accepts.
				if (!itsChildren.get(i).accept(ctx))
				{
					return false;
				}
			}
			return true;
		}
	}

	public static class OrFilter extends FilterBase implements IFilter
	{
		private final List<IFilter> itsChildren = new ArrayList<IFilter>();

		public void add(IFilter filter)
		{
			itsChildren.add(filter);
		}

		@Override
		protected boolean doAccept(IFilterContext ctx)
		{
			int size = itsChildren.size();
			for (int i = 0; i < size; i++)
			{
				// Stops at the first accepting child; an empty OrFilter rejects.
				if (itsChildren.get(i).accept(ctx))
				{
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Not a FilterBase, so it never sets the call-stack flag itself.
	 */
	public static class NotFilter implements IFilter
	{
		private final IFilter itsChild;

		public NotFilter(IFilter f)
		{
			itsChild = f;
		}

		@Override
		public boolean accept(IFilterContext ctx)
		{
			return !itsChild.accept(ctx);
		}
	}

	public static class TrueFilter implements IFilter
	{
		@Override
		public boolean accept(IFilterContext ctx)
		{
			return true;
		}
	}

	public static class FalseFilter implements IFilter
	{
		@Override
		public boolean accept(IFilterContext ctx)
		{
			return false;
		}
	}

	public static class EqualsFilter implements IFilter
	{
		private final String itsData;
		private final String itsPattern;

		public EqualsFilter(String d, String p)
		{
			itsData = d;
			itsPattern = p;
		}

		@Override
		public boolean accept(IFilterContext ctx)
		{
			// A null value from getValue gives false; itsPattern must be non-null.
			return itsPattern.equals(getValue(ctx, itsData));
		}
	}

	public static class EndsWithFilter implements IFilter
	{
		private final String itsData;
		private final String itsPattern;

		public EndsWithFilter(String d, String p)
		{
			itsData = d;
			itsPattern = p;
		}

		@Override
		public boolean accept(IFilterContext ctx)
		{
			String value = getValue(ctx, itsData);
			// A null value, such as the host when no request was pushed, rejects.
			return value != null && value.endsWith(itsPattern);
		}
	}

	public static class StartsWithFilter implements IFilter
	{
		private final String itsData;
		private final String itsPattern;

		public StartsWithFilter(String d, String p)
		{
			itsData = d;
			itsPattern = p;
		}

		@Override
		public boolean accept(IFilterContext ctx)
		{
			String value = getValue(ctx, itsData);
			return value != null && value.startsWith(itsPattern);
		}
	}

	public static class ContainsFilter implements IFilter
	{
		private final String itsData;
		private final String itsPattern;

		public ContainsFilter(String d, String p)
		{
			itsData = d;
			itsPattern = p;
		}

		@Override
		public boolean accept(IFilterContext ctx)
		{
			String value = getValue(ctx, itsData);
			return value != null && value.indexOf(itsPattern) >= 0;
		}
	}

	/**
	 * Accepts only when the context has a host or an address.
	 */
	public static class IsRemoteFilter implements IFilter
	{
		@Override
		public boolean accept(IFilterContext ctx)
		{
			return ctx.isRemote();
		}
	}
}
