package com.ixderio;

import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.catalog.Message;
import com.ixderio.catalog.TextMessages;
import com.ixderio.sql.SqlException;
import com.ixderio.util.Util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.sql.SQLException;

import javax.naming.NamingException;
import javax.xml.transform.TransformerException;

import org.apache.xml.utils.WrappedRuntimeException;
import org.xml.sax.SAXException;

/**
 This class is the base exception class for the API.
 It carries a catalog message, its arguments and an optional nested exception.
 */
public class APIException extends Exception
	{
	/**
	 When <code>true</code>, this exception has already been logged.
	 */
	boolean itWasLogged = false;
	/** The catalog message object that defines the message text and id. */
	protected Message itsMessage;
	/** The catalog message evaluation parameters. */
	protected Object itsMessageArgs[];

	/**
	 The nested Throwable, if any.
	 When itsMessage is null, the message of this exception is taken from it.
	 */
	protected Throwable itsNested;

	/**
	 * Returns the stack dump of an exception as a string.
	 * An InvocationTargetException is first replaced by its target exception.
	 */
	public static String stackDump(Throwable t)
		{
		StringWriter sw = new StringWriter();
		PrintWriter pw  = new PrintWriter(sw);

		if (t instanceof InvocationTargetException)
			t = ((InvocationTargetException) t).getTargetException();

		Util.printStackTrace(t, pw);

		pw.flush();
		return sw.toString();
		}

	/**
	 * For subclasses that set the message fields themselves.
	 */
	protected APIException()
		{
		}

	/**
	 Constructs the exception using the specified Throwable
	 and catalog message and optional message parameters.
	 */
	public APIException(Throwable x, Message msg, Object... args)
		{
		init(x, msg, args);
		}

	protected void init(Throwable x, Message msg, Object... args)
		{
		itsMessage = msg;
		itsMessageArgs = args;
		if (x != null)
			itsNested = _unwrap(x);
		}

	/**
	 Constructs the exception using the specified Throwable and catalog message.
	 */
	public APIException(Throwable x, Message msg)
		{
		this(x, msg, (Object[])null);
		}

	/**
	 Constructs using a simple text message.
	 The use of this constructor is discouraged.
	 */
	@Deprecated
	public APIException(String text)
		{
		itsMessage = ApplicationMessages.ERROR_MESSAGE;
		itsMessageArgs = new Object[] { text };
		itsNested = null;
		}

	/**
	 Constructs the exception using the specified catalog message and optional arguments.
	 The constructor which takes a message plus a nested exception is preferred.
	 */
	public APIException(Message msg, Object... args)
		{
		this(null, msg, args);
		}

	/**
	 Constructs the exception using the specified catalog message.
	 The constructor which takes a message plus a nested exception is preferred.
	 */
	public APIException(Message msg)
		{
		this(null, msg, (Object[]) null);
		}

	/**
	 Constructs the exception using the specified cause.
	 <em>We discourage the use of this constructor.
	 APIException should generally be used with catalog message and cause.</em>
	 */
	@Deprecated
	public APIException(Throwable x)
		{
		this(x, ApplicationMessages.UNCATALOGUED_EX, GeneralUtil.getMessage(x));
		}

	/**
	 Returns the Message used for formatting.
	 If there is no message, the message of a nested APIException is returned,
	 otherwise null.
	 */
	public Message message()
		{
		if (itsMessage == null)
			{
			if ((itsNested != null) && (itsNested instanceof APIException))
				return ((APIException) itsNested).message();
			else
				return null;
			}
		return itsMessage;
		}

	/**
	 Returns the Object parameters used for eval into the Message (catalog text)
	 for formatting.
	 */
	public Object[] messageArgs()
		{
		return itsMessageArgs;
		}

	/**
	 Returns the message for the nested exception (<code>itsNested</code>),
	 or the empty string if there is none.
	 */
	public String getNestedExceptionMessage()
		{
		if (itsNested == null)
			return "";
		else
			return GeneralUtil.getMessage(itsNested);
		}

	/**
	 Returns the actual nested exception (<code>itsNested</code>), if any.
	 */
	public Throwable _getNested()
		{
		return itsNested;
		}

	/**
	 Returns the catalog message formatted with its id.
	 Without a catalog message, the message of the nested exception is returned,
	 or the empty string if there is no nested exception.
	 */
	@Override
	public String getMessage()
		{
		if (itsMessage == null)
			{
			if (itsNested == null)
				{ return ""; }
			else
				{
				String msg = Util.getMessage(itsNested);
				if (BaseUtil.isBlank(msg))
					msg = itsNested.toString();
				return msg;
				}
			}
		return itsMessage.formatTextWithId(itsMessageArgs);
		}

	/**
	 * @return Returns the itWasLogged.
	 */
	public boolean  wasLogged()
		{
		return itWasLogged;
		}

	/**
	 * @param wasLogged The itWasLogged to set.
	 */
	public void wasLogged(boolean wasLogged)
		{
		itWasLogged = wasLogged;
		}

	/** Returns the message followed by the nested exception and any chained
		SQL exceptions, one per line.
	*/
	@Override
	public String toString()
		{
		String msg = null;
			
		if ((itsMessage == null) && (itsNested != null))
			msg = itsNested.toString();
		else
			{
			msg = getMessage();
			
			String idText = null;

			if (!BaseUtil.isBlank(itsNested))
				idText = itsNested.toString();

			if (!BaseUtil.isBlank(idText))
				{
				msg = BaseUtil.concat(msg, "\n", idText);
				}
			}

		if ((itsNested != null) && (itsNested instanceof SQLException))
			{
			SQLException nextEx = ((SQLException) itsNested).getNextException();
			while (nextEx != null)
				{
				String sqlNextEx = nextEx.toString();
				if (!BaseUtil.isBlank(sqlNextEx))
					{
					msg = BaseUtil.concat(msg, "\n", sqlNextEx);
					}
					
				if (nextEx instanceof SQLException)
					{
					nextEx = nextEx.getNextException();
					}
				else
					nextEx = null;
				}
			}
					
		return msg;
		}

	/**
	 Overridden to call the superclass first, then to print
	 our nested exception data.
	*/
	@Override
	public void printStackTrace(PrintStream ps)
		{
		super.printStackTrace(ps);
		if (itsNested != null)
			{
			ps.println();
			ps.println(TextMessages.NESTED_EXCEPTION.text());

			Util.printStackTrace(itsNested, ps);
			}
		}

	/**
	 Overridden to call the superclass first, then to print
	 our nested exception data.
	*/
	@Override
	public void printStackTrace(PrintWriter pw)
		{
		super.printStackTrace(pw);
		if (itsNested != null)
			{
			pw.println();
			pw.println(TextMessages.NESTED_EXCEPTION.text());

			Util.printStackTrace(itsNested, pw);

			if (itsNested instanceof SQLException)
			{
				SQLException nextEx = ((SQLException) itsNested).getNextException();

				while(nextEx != null)
				{
					pw.println();
					pw.println(TextMessages.NEXT_EXCEPTION.text());
					Util.printStackTrace(nextEx, pw);

					if (nextEx instanceof SQLException)
						nextEx = nextEx.getNextException();
					else
						nextEx = null;
				}
			}
			}
		}

	/**
	 * Returns the exception detail; none by default.
	 */
	public String getDetail()
		{
		return null;
		}


	/**
	 Returns the formatted message text without the message id.
	 Without a catalog message, the message of the nested exception is used.
	 */
	public String _getFormattedMessage()
		{
		if (itsMessage == null)
			{
			if (itsNested == null)
				{ return ""; }
			else if (itsNested instanceof APIException)
				{ return ((APIException) itsNested)._getFormattedMessage(); }
			else
				{
				String msg = itsNested.getMessage();
				if (BaseUtil.isBlank(msg))
					return itsNested.toString();
				else
					return msg;
				}
			}
		return itsMessage.formatText(itsMessageArgs);
		}


	/**
	 Returns the formatted message followed by the messages of all nested exceptions,
	 each on its own line and indented by its nesting level.
	 */
	public String fetchCompleteMessage()
		{
		StringBuffer buf = new StringBuffer(1000);

		synchronized(buf)
			{
			if (itsMessage != null)
				buf.append(itsMessage.formatText(itsMessageArgs));

			if (itsNested != null)
				extractExceptionMessage(itsNested, buf, 1);
			return buf.toString();
			}
		}

	private void extractExceptionMessage(Throwable exc, StringBuffer buf, int level)
		{
		if (exc == null)
			return;

		buf.append("\n");
		StringUtil.fill(buf, "\t", level);

		// the message, or the stack dump when there is no message
		String msg = exc.getMessage();
		if (!BaseUtil.isBlank(msg))
			buf.append(msg);
		else
			buf.append(stackDump(exc));

		// continue with the cause, one level deeper
		extractExceptionMessage(Util.getExceptionCause(exc), buf, ++level);
		}

	/**
		Returns the true cause of an InvocationTargetException as an APIException,
		wrapping it when it is not one already.
	 */
	public static APIException _get(InvocationTargetException ite)
		{
		Throwable thrown = _unwrapException(ite);
		if (thrown instanceof APIException)
			{ return (APIException) thrown; }
		else
			{ return new APIException(thrown); }
		}

	/**
		Returns the exception thrown by the target of an invocation target exception,
		unwrapping an UndeclaredThrowableException.
	*/
	public static Throwable _unwrapException(InvocationTargetException ite)
		{
		Throwable thrown = ite.getTargetException();
		if (thrown instanceof UndeclaredThrowableException)
			{
			Throwable undeclared = ((UndeclaredThrowableException) thrown).getUndeclaredThrowable();
			if (undeclared != null)
				thrown = undeclared;
			}
		return thrown;
		}

	/**
	 * Returns the most meaningful exception behind the specified one.
	 * It unwraps InvocationTargetExceptions, and wrapping exceptions
	 * (TransformerException, SAXException, WrappedRuntimeException) whose message
	 * is blank or equal to the nested exception message.
	 * An exception without a message is replaced by its cause, if any.
	 */
	public static Throwable _unwrap(Throwable x)
		{
		if (x instanceof APIException)
			return x;

		if (x instanceof InvocationTargetException)
			{ return _unwrap(_unwrapException((InvocationTargetException) x)); }

		if (x instanceof TransformerException)
			{
			Throwable nest = ((TransformerException )x).getException();
			String msg = x.getMessage();
			if ((nest != null)
				&& ((BaseUtil.isBlank(msg)) || (BaseUtil.equals(msg, nest.getMessage())))
					)
				{
				return _unwrap(nest);
				}
			}
		else if (x instanceof SAXException)
			{
			Throwable nest = ((SAXException )x).getException();
			String msg = x.getMessage();
			if ((nest != null)
				&& ((BaseUtil.isBlank(msg)) || (BaseUtil.equals(msg, nest.getMessage())))
					)
				{
				return _unwrap(nest);
				}
			}
		// wrapped in this form by Xalan
		if ((x instanceof WrappedRuntimeException))
			{
			Throwable nest = ((WrappedRuntimeException)x).getException();
			String msg = x.getMessage();
			if ((nest != null) && ((BaseUtil.isBlank(msg)) || (BaseUtil.equals(msg, nest.getMessage()))))
				{ return _unwrap(nest); }
			}

		if (x instanceof NamingException)
			return x;

		if (x.getMessage() != null)
			{
			return x;
			}

		Throwable nest = Util.getExceptionCause(x);
		if (nest == null)
			return x;

		return _unwrap(nest);
		}

	/**
		Returns the best APIException wrapping for an exception.
		An SQLException is wrapped as an SqlException.
		<p>
		Notice that this method throws away exception nesting information
		by unwrapping the source exceptions.
		It is <i>deprecated</i>, please use new APIException directly.
	 */
	@Deprecated
	public static APIException _wrap(Throwable x)
		{
		Throwable cursor = _unwrap(x);
		if (cursor instanceof APIException)
			return (APIException) cursor;
		else if (cursor instanceof SQLException)
			return new SqlException((SQLException) cursor);
		return new APIException(cursor);
		}
	}
