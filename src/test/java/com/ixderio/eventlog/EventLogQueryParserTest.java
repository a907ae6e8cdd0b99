/*
 * Checks the reverse polish notation that EventLogQueryParser.parse gives for a query. Each
 * criterion becomes field, value and operator, in that order. A value with no field name gets
 * EventLogField.ALL. The parser applies "and" before "or", and criteria written side by side are
 * joined with AND. A backslash escapes reserved characters. The escape and removeEscapeChar
 * methods undo each other. Dates are rewritten as yyyyMMddHHmmss: missing time parts become zeros,
 * and relative forms count back from now. Malformed queries throw an APIException, and assertFails
 * compares the qualified id of its message.
 */
package com.ixderio.eventlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixderio.APIException;
import com.ixderio.catalog.EventlogMessages;
import com.ixderio.catalog.Message;
import com.ixderio.eventlog.IEventLogTask.Operator;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

/**
 * The query language: the reverse polish notation EventLogQueryParser.parse gives for a query.
 */
public class EventLogQueryParserTest {
	private static final EventLogField ALL = EventLogField.ALL;

	private static List<Object> rpn(String query) throws APIException {
		return EventLogQueryParser.parse(query);
	}

	private static void assertFails(String query, Message message) {
		try {
			rpn(query);
			fail(query + " parsed");
		} catch (APIException e) {
			assertEquals(query, message.getQualifiedId(), e.message().getQualifiedId());
		}
	}

	@Test
	public void operatorsBeforeValues() throws Exception {
		assertEquals(Arrays.asList(EventLogField.SEVERITY, "error", Operator.EQ), rpn("severity:error"));
		assertEquals(Arrays.asList(EventLogField.THREAD, "main", Operator.NEQ), rpn("thread:!main"));
		assertEquals(Arrays.asList(EventLogField.REQID, "5", Operator.LT), rpn("reqid:<5"));
		assertEquals(Arrays.asList(EventLogField.REQID, "5", Operator.LTE), rpn("reqid:<=5"));
		assertEquals(Arrays.asList(EventLogField.REQID, "5", Operator.GT), rpn("reqid:>5"));
		// Field names are matched without regard to case, and a trailing space is ignored.
		assertEquals(Arrays.asList(EventLogField.REQID, "5", Operator.GTE), rpn("REQID:>=5 "));
	}

	@Test
	public void andBindsTighterThanOrAndCriteriaAreAnded() throws Exception {
		// "and" binds tighter, so alice AND carol is grouped first. The OR at the end then joins
		// that group with bob.
		assertEquals(Arrays.asList(EventLogField.USER, "bob", Operator.EQ, EventLogField.USER, "alice", Operator.EQ,
				EventLogField.USER, "carol", Operator.EQ, Operator.AND, Operator.OR), rpn("user:bob or alice and carol"));
		// a leading operator applies to every value of the criterion that has none
		assertEquals(Arrays.asList(EventLogField.USER, "a", Operator.NEQ, EventLogField.USER, "b", Operator.NEQ,
				Operator.AND), rpn("user:!a and b"));
		// The bare word "timeout" goes to the ALL field. It is then joined by AND with the next
		// criterion, though no operator is written between them.
		assertEquals(Arrays.asList(ALL, "timeout", Operator.EQ, EventLogField.SEVERITY, "error", Operator.EQ,
				Operator.AND), rpn(" timeout severity:error"));
	}

	@Test
	public void escapes() throws Exception {
		// Each backslash pair here is one escaped character in the query. Space, colon, !, <, >
		// and the backslash itself all come out as plain characters in the value.
		assertEquals(Arrays.asList(ALL, "a b:c!<>\\", Operator.EQ), rpn("a\\ b\\:c\\!\\<\\>\\\\"));
		assertEquals("a\\ b\\:c", EventLogQueryParser.escape("a b:c"));
		assertEquals("a b:c", EventLogQueryParser.removeEscapeChar(EventLogQueryParser.escape("a b:c")));
		assertEquals("msgid:x\\:y", EventLogQueryParser.parseComplexExpression("msgid:x\\:y")[0].getComplexExpression());
	}

	@Test
	public void dateForms() throws Exception {
		SimpleDateFormat search = new SimpleDateFormat("yyyyMMddHHmmss");
		assertEquals(Arrays.asList(EventLogField.DATE, "20240102030405", Operator.GTE),
				rpn("date:>=2024-01-02\\ 03\\:04\\:05"));
		// Without seconds, the value ends in 00. With no time at all, as below, the value ends in
		// 000000.
		assertEquals("20240102030400", rpn("date:2024-01-02\\ 03\\:04").get(1));
		assertEquals("20240102030405", rpn("date:2024/01/02\\ 03\\:04\\:05").get(1));
		assertEquals("20240102000000", rpn("date:<2024/01/02").get(1));

		Calendar dayAgo = Calendar.getInstance();
		dayAgo.add(Calendar.DATE, -1);
		// "-1d" counts back one day and "-2m" two months from now. A margin of one minute allows
		// for the time between the parse and the reference Calendar.
		long relative = search.parse((String) rpn("date:>-1d").get(1)).getTime();
		assertTrue(Math.abs(relative - dayAgo.getTimeInMillis()) < 60000);
		Calendar monthAgo = Calendar.getInstance();
		monthAgo.add(Calendar.MONTH, -2);
		relative = search.parse((String) rpn("date:>-2m").get(1)).getTime();
		assertTrue(Math.abs(relative - monthAgo.getTimeInMillis()) < 60000);
	}

	@Test
	public void errors() {
		assertFails("nosuchfield:x", EventlogMessages.BAD_FIELD_NAME_IN_EXPRESSION);
		assertFails("severity: ", EventlogMessages.VALUE_NOT_SPECIFIED);
		assertFails("date:yesterday", EventlogMessages.DATE_VALUE_FAILURE);
		assertFails("user::b", EventlogMessages.LEXICAL_ERROR_IN_SEARCH_EXPRESSION);
		assertFails("a\\b", EventlogMessages.LEXICAL_ERROR_IN_SEARCH_EXPRESSION);
		// a field name where a value is expected, and an operator twice
		assertFails("user:bob or user:alice", EventlogMessages.RESERVED_CHARACTERS_IN_EXPRESSION);
		assertFails("thread:!!main", EventlogMessages.RESERVED_CHARACTERS_IN_EXPRESSION);
		// A trailing "or" with nothing after it leaves the expression incomplete.
		assertFails("user:bob or", EventlogMessages.INVALID_SEARCH_EXPRESSION);
	}
}
