/*
 * Wraps a message-bearing APIException around a list of nested throwables. The list is created on
 * the first add and stays null until then. The constructors and addException append to it in call
 * order. toString and both printStackTrace overloads walk it by index to render the top-level
 * exception followed by each nested one.
 */
package com.ixderio;

import com.ixderio.catalog.Message;
import com.ixderio.catalog.TextMessages;
import com.ixderio.util.Util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * APIMultiException stores multiple exceptions.
 */
public class APIMultiException extends APIException {
	/**
	 * Null until the first exception is added. getExceptions returns this list itself, so callers
	 * see later additions.
	 */
	protected List<Throwable> itsExceptions;

	public APIMultiException(APIException e, Message message) {
		super(message);
		addException(e);
	}

	public APIMultiException(Message message, Object[] params, APIException e) {
		super(message, params);
		addException(e);
	}

	/** @deprecated. Use APIMultiException(Message message, List exceptions) */
	@Deprecated
	public APIMultiException(String message, Throwable e) {
		super(message);
		addException(e);
	}

	public APIMultiException(Message message, List<? extends Throwable> exceptions) {
		super(message);
		if (exceptions != null) {
			if (itsExceptions == null) {
				itsExceptions = new ArrayList<Throwable>();
			}
			itsExceptions.addAll(exceptions);
		}
	}

	public void addException(APIException e) {
		if (itsExceptions == null) {
			itsExceptions = new ArrayList<Throwable>();
		}
		itsExceptions.add(e);
	}

	/** @deprecated. Use addException(APIException e) */
	@Deprecated
	public void addException(Throwable e) {
		if (itsExceptions == null) {
			itsExceptions = new ArrayList<Throwable>();
		}
		itsExceptions.add(e);
	}

	/**
	 * @return null or the list of nested exceptions.
	 */
	public List<Throwable> getExceptions() {
		return itsExceptions;
	}

	public String toString() {
		// The message comes first, then each nested toString on its own line. A message M with
		// nested A and B yields M, newline, A, newline, B.
		StringBuilder sb = new StringBuilder(getMessage());
		int size = BaseUtil.size(itsExceptions);
		for (int index = 0; index < size; ++index) {
			sb.append('\n');
			sb.append(itsExceptions.get(index).toString());
		}
		return sb.toString();
	}

	public void printStackTrace(PrintStream s) {
		super.printStackTrace(s);
		// One MutableInteger is reused across iterations. Its value is overwritten with the
		// zero-based index before each heading is formatted, so the first nested trace's heading
		// receives index 0.
		MutableInteger[] argList = new MutableInteger[] { new MutableInteger() };
		int size = BaseUtil.size(itsExceptions);
		for (int index = 0; index < size; ++index) {
			argList[0].itsInteger = index;
			s.println();
			s.println(TextMessages.NTH_NESTED_EXCEPTION.formatText(argList));
			Util.printStackTrace(itsExceptions.get(index), s);
		}
	}

	public void printStackTrace(PrintWriter s) {
		super.printStackTrace(s);
		MutableInteger[] argList = new MutableInteger[] { new MutableInteger() };
		int size = BaseUtil.size(itsExceptions);
		for (int index = 0; index < size; ++index) {
			argList[0].itsInteger = index;
			s.println();
			s.println(TextMessages.NTH_NESTED_EXCEPTION.formatText(argList));
			Util.printStackTrace(itsExceptions.get(index), s);
		}
	}
}
