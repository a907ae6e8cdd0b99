/*
 * Turns event-log search text into search criteria and then into a reverse-Polish list of
 * conditions and operators joined by AND. Callers start at the static entry points. Each of these
 * builds a fresh parser over the UTF-8 bytes of the text and runs a recursive-descent grammar
 * (criteria, criterionDefinition, exprDefinition, valueDef) that pulls tokens through
 * jj_consume_token and jj_ntk. While a field's value is parsed, itsCurrentField holds that field,
 * so valueDef can turn DATE values into the yyyyMMddHHmmss search form. Escape helpers and
 * per-thread date formats support the value handling, and parse failures become APIException
 * messages.
 */
package com.ixderio.eventlog;

import com.ixderio.APIException;
import com.ixderio.APIIOException;
import com.ixderio.BaseUtil;
import com.ixderio.TypedVector;
import com.ixderio.catalog.EventlogMessages;
import com.ixderio.eventlog.EventLogTask.Condition;
import com.ixderio.eventlog.EventLogTask.Criterion;
import com.ixderio.eventlog.EventLogTask.ExpressionCondition;
import com.ixderio.eventlog.EventLogTask.LogicalCondition;
import com.ixderio.eventlog.IEventLogTask.Operator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class EventLogQueryParser implements EventLogQueryParserConstants {
  /**
   * Characters quoted in the reserved-character error message; escape and removeEscapeChar also
   * treat a space as escapable, but it is not listed here.
   */
  private static final String[] RESERVEDCHARS = new String[] { ":", "!", ">", "<", "\\"};


  /**
   * Puts a backslash before each colon, exclamation mark, angle bracket, backslash and space, e.g.
   * "a:b c" becomes "a\:b\ c"; null passes through as null.
   */
  public static String escape(String value) {
    return value == null ? null : value.replaceAll("([:!><\\\\ ])", "\\\\$1");
  }

  /**
   * Inverse of escape: drops a backslash only when it precedes one of the same six characters,
   * e.g. "a\:b" becomes "a:b", while "a\x" is left unchanged.
   */
  public static String removeEscapeChar(String value) {
    return value == null ? null : value.replaceAll("\\\\([:!><\\\\ ])", "$1");
  }

  /**
   * With the check on, the text must survive a round trip: unescaping and re-escaping has to give
   * back the input. Example: "a\:b" gives "a:b", which escapes back to "a\:b", so it passes; a
   * bare "a:b" re-escapes to "a\:b", which differs, so the reserved-characters error is thrown.
   */
  private String removeEscapeChar(String query, boolean checkForEscapedValue) throws APIException {
    String result = removeEscapeChar(query);
    if (!checkForEscapedValue) return result;
    if (!query.equals(escape(result)))
      throwReservedCharsException(RESERVEDCHARS);
    return result;
  }

  /*
   * This method will parse the query with the help of EventLogQueryParser, which will build the EventLogTask.Criterion
   * array and from it the Reverse polish notation in order to get native format.
   */

  public static TypedVector parse(String query) throws APIException {
    // Each criterion pushes its own reverse-Polish form, and an AND follows every criterion from
    // the second on, so criteria A, B, C yield A B AND C AND.
    TypedVector result = new TypedVector();
    EventLogTask.Criterion[] criteria = parseComplexExpression(query);

    int cnt = BaseUtil.size(criteria);

    for (int i = 0; i < cnt; i++) {
      criteria[i].pushReversePolishNotationRepresentation(result);

      if (i > 0)
        result.add(IEventLogTask.Operator.AND);
    }

    return result;
  }

  public static EventLogTask.Criterion[] parseComplexExpression(String complexExpression) throws APIException {
    try {
      // A new parser per call keeps the mutable token and lookahead state out of other calls; the
      // text is encoded and decoded as UTF-8 on both sides.
      EventLogQueryParser parser = new EventLogQueryParser(new ByteArrayInputStream(complexExpression.getBytes("UTF-8")), "UTF-8");
      return parser.parseComplexQuery();
    }
    catch (IOException e) {
      throw new APIIOException(e);
    }
    catch (TokenMgrError e) {
      throw new APIException(EventlogMessages.LEXICAL_ERROR_IN_SEARCH_EXPRESSION);
    }
    catch (ParseException e) {
      throw createParserException(e);
    }
  }

  /**
   * Parses a single value expression with no field prefix; since no field is pushed here, date
   * values are not normalized.
   */
  public static Condition parseExpression(String expression) throws APIException {
    try {
      EventLogQueryParser parser = new EventLogQueryParser(new ByteArrayInputStream(expression.getBytes("UTF-8")), "UTF-8");
      return parser.expression();
    }
    catch (IOException e) {
      throw new APIIOException(e);
    }
    catch (TokenMgrError e) {
      throw new APIException(EventlogMessages.LEXICAL_ERROR_IN_SEARCH_EXPRESSION);
    }
    catch (ParseException e) {
      throw createParserException(e);
    }
  }

  /**
   * Uses currentToken.next, the first token that could not be consumed, as the message parameter.
   * If that text holds a reserved character, the reserved-characters exception is thrown instead
   * of being returned. Without a next token image, the generic lexical error is returned.
   */
  public static APIException createParserException(ParseException parseException) throws APIException {
    if (parseException.currentToken != null
      && parseException.currentToken.next != null
      && parseException.currentToken.next.image != null)
      {
      String errorMessage = parseException.currentToken.next.image;
      checkForReservedChar(errorMessage);

      return new APIException(EventlogMessages.INVALID_SEARCH_EXPRESSION, new String[] { errorMessage });
    }
    return new APIException(EventlogMessages.LEXICAL_ERROR_IN_SEARCH_EXPRESSION);

  }

  /**
   * Throws on the first reserved character found anywhere in the value.
   */
  private static void checkForReservedChar(String value) throws APIException {
    for (int i = 0, ii = RESERVEDCHARS.length; i < ii; i++)
      if (-1 != value.indexOf(RESERVEDCHARS[i]))
        throwReservedCharsException(RESERVEDCHARS);
  }

  /**
   * SimpleDateFormat is not thread-safe, so each thread gets its own instance; this pattern is the
   * form every search date is written in.
   */
  private static final ThreadLocal SEARCH_DATE_FORMAT = new ThreadLocal() {
    protected Object initialValue() {
      return new SimpleDateFormat("yyyyMMddHHmmss");
    }
  };

  protected static SimpleDateFormat getSearchDateFormat() {
    return (SimpleDateFormat) SEARCH_DATE_FORMAT.get();
  }

  private static final ThreadLocal UI_DATE_FORMAT = new ThreadLocal() {
    protected Object initialValue() {
      return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
  };
  private static final ThreadLocal UI_DATE_FORMAT_SHORT = new ThreadLocal() {
    protected Object initialValue() {
      return new SimpleDateFormat("yyyy-MM-dd HH:mm");
    }
  };
  private static final ThreadLocal DATE_FORMAT_1 = new ThreadLocal() {
    protected Object initialValue() {
      return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    }
  };
  /**
   * Only this pattern is non-lenient; the others use SimpleDateFormat's default lenient parsing,
   * which rolls out-of-range fields over.
   */
  private static final ThreadLocal DATE_FORMAT_2 = new ThreadLocal() {
    protected Object initialValue() {
      SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
      format.setLenient(false);
      return format;
    }
  };
  private static final ThreadLocal DATE_FORMAT_3 = new ThreadLocal() {
    protected Object initialValue() {
      return new SimpleDateFormat("dd/MM/yyyy");
    }
  };

  /**
   * Accepts either a relative offset or an absolute date and returns it in yyyyMMddHHmmss. The
   * relative pattern only matches a leading minus sign, so only past offsets are accepted.
   * Example: "-3d" parses to -3 and moves the current time back three days; 'm' means months and
   * 'w' weeks.
   */
  public static String formatDateForSearch(String value) throws java.text.ParseException {
    if (value == null)
      throw new java.text.ParseException("", 0);

    if (value.matches("-[0-9]+[hdwmy]")) {
      Calendar cal = Calendar.getInstance();
      // The sign is kept in the parsed number, so Calendar.add moves the time backwards.
      int plus = Integer.parseInt(value.substring(0, value.length() - 1));
      char type = value.charAt(value.length() - 1);
      switch (type) {
        case 'h':
          cal.add(Calendar.HOUR, plus);
          break;
        case 'd':
          cal.add(Calendar.DATE, plus);
          break;
        case 'w':
          cal.add(Calendar.WEEK_OF_MONTH, plus);
          break;
        case 'm':
          cal.add(Calendar.MONTH, plus);
          break;
        case 'y':
          cal.add(Calendar.YEAR, plus);
          break;
      }
      return getSearchDateFormat().format(cal.getTime());
    }
    Date date = null;
    // The formats are tried in array order and the first successful parse wins. Since
    // parse(String) may stop before the end of the text, a longer pattern sits ahead of its
    // shorter prefix; "2020/01/02 10:00:00" matches DATE_FORMAT_1 before DATE_FORMAT_2 is tried.
    SimpleDateFormat[] dateFormats = getDateFormats();
    for (int i = 0; i < dateFormats.length; i++) {
      try {
        date = dateFormats[i].parse(value);
      }
      catch (java.text.ParseException e) {
        continue;
      }
      break;
    }

    if (date != null)
      return getSearchDateFormat().format(date);
    else
      throw new java.text.ParseException(value, 0);
  }

  /**
   * A new array on each call, but the instances are the calling thread's cached formats; the order
   * here sets the parse precedence.
   */
  private static SimpleDateFormat[] getDateFormats() {
    return new SimpleDateFormat[] { (SimpleDateFormat) UI_DATE_FORMAT.get(),
                                   (SimpleDateFormat) UI_DATE_FORMAT_SHORT.get(),
                                   (SimpleDateFormat) DATE_FORMAT_1.get(),
                                   (SimpleDateFormat) DATE_FORMAT_2.get(),
                                   (SimpleDateFormat) DATE_FORMAT_3.get() };
  }

  public static String formatDateForSearch(Date date) {
    return getSearchDateFormat().format(date);
  }

  /**
   * Builds one parameter listing every reserved character, each quoted and separated by ", ", and
   * always ends by throwing.
   */
  private static void throwReservedCharsException(String[] reservedChars) throws APIException {
    String[] params = null;
    if (reservedChars != null) {
      String chars = "";
      for (int i = 0, ii = reservedChars.length; i < ii; i++)
        chars += (i > 0 ? ", " : "") + "'" + reservedChars[i] + "'";
      params = new String[] { chars };
    }
    throw new APIException(EventlogMessages.RESERVED_CHARACTERS_IN_EXPRESSION, params);
  }

  /**
   * The list alternates condition, operator, condition, so a valid list has odd length. AND pairs
   * are folded before OR pairs, so AND binds tighter: [A, OR, B, AND, C] becomes [A, OR, (B AND
   * C)] and then [(A OR (B AND C))]. Any size other than one after both passes is rejected.
   */
  private Condition buildCondition(LinkedList comboList) throws APIException {
    if (comboList.size() % 2 != 1)
      throw new APIException(EventlogMessages.INVALID_SEARCH_EXPRESSION);

    performConditionComposition(comboList, Operator.AND);
    performConditionComposition(comboList, Operator.OR);

    if (comboList.size() != 1)
      throw new APIException(EventlogMessages.INVALID_SEARCH_EXPRESSION);

    return (Condition) comboList.get(0);
  }

  /**
   * Walks triples starting at even indexes. On a matching operator, the three entries are replaced
   * by one combined condition and i stays put, so chains fold from the left: A AND B AND C gives
   * ((A AND B) AND C). Otherwise the walk skips to the next condition, and it stops once fewer
   * than three entries remain from i.
   */
  private void performConditionComposition(LinkedList list, Operator op) {
    int i = 0;

    while (true) {
      if (i + 2 >= list.size())
        break;

      Condition c1 = (Condition) list.get(i);
      Object operator = list.get(i + 1);
      Condition c2 = (Condition) list.get(i + 2);

      if (operator == op) {
        list.remove(i + 2);
        list.remove(i + 1);
        list.remove(i);

        if (Operator.AND == op)
          list.add(i, LogicalCondition.buildAndCondition(c1, c2));
        else
          list.add(i, LogicalCondition.buildOrCondition(c1, c2));
      }
      else
        i += 2;
    }

  }

  /**
   * Holds a single field, not a stack: push overwrites it. criterionDefinition sets it after
   * reading a field and clears it after the criterion, and valueDef reads it to detect DATE.
   */
  private EventLogField itsCurrentField = null;

  private void pushCurrentField(EventLogField currentField) {
    this.itsCurrentField = currentField;
  }

  private EventLogField peekCurrentField() {
    return this.itsCurrentField;
  }

  private void clearCurrentField() {
    this.itsCurrentField = null;
  }

  final private Criterion[] parseComplexQuery() throws ParseException, APIException {
    EventLogTask.Criterion[] criterions;
    criterions = criteria();
    return criterions;
  }

  /**
   * Skips an optional leading whitespace token, then reads criteria while the next token can start
   * one. Each kept criterion gets its list index as sequence number, so numbers run 0, 1, 2 in
   * input order.
   */
  final private Criterion[] criteria() throws ParseException, APIException {
    Criterion criterion;
    List myList = new LinkedList();
    Criterion[] memo = null;
    switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
    case WHITE_SPACE:
      jj_consume_token(WHITE_SPACE);
      break;
    default:
      // Records that this choice point was reached at the current token count, so
      // generateParseException can list the tokens it allowed.
      jj_la1[0] = jj_gen;
    }
    label_1: while(true) {
      criterion = criterionDefinition();
      if (criterion != null) {
        criterion.setSequenceNumber(myList.size());
        myList.add(criterion);
      }

      switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
      case OPERATOR:
      case FIELD_STR:
      case VALUE:
        break;
      default:
        jj_la1[1] = jj_gen;
        break label_1;
      }
    }

    memo = (EventLogTask.Criterion[]) myList.toArray(new EventLogTask.Criterion[myList.size()]);
    return memo;
  }

  /**
   * A criterion is either a bare expression, which searches EventLogField.ALL, or a field token
   * followed by an expression. A field followed directly by end of input, whitespace or a newline
   * consumes that token, leaves expression null and ends in the value-not-specified error naming
   * the field.
   */
  final private Criterion criterionDefinition() throws ParseException, APIException {
    Condition expression = null;
    EventLogField field = null;
    switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
    case OPERATOR:
    case VALUE:
      expression = exprDefinition();
      break;
    case FIELD_STR:
      field = field();
      pushCurrentField(field);
      switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
      case EOF:
      case WHITE_SPACE:
      case 13:
        // a field without a value; reported below as a missing value
        switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
        case EOF:
          jj_consume_token(EOF);
          break;
        case WHITE_SPACE:
          jj_consume_token(WHITE_SPACE);
          break;
        case 13:
          jj_consume_token(13);
          break;
        default:
          jj_la1[2] = jj_gen;
          jj_consume_token(-1);
          throw new ParseException();
        }
        break;
      case OPERATOR:
      case VALUE:
        expression = exprDefinition();
        break;
      default:
        jj_la1[3] = jj_gen;
        jj_consume_token(-1);
        throw new ParseException();
      }
      break;
    default:
      jj_la1[4] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    // Cleared before the checks below so the next criterion does not inherit a DATE field.
    clearCurrentField();

    if (field == null)
      field = EventLogField.ALL;

    if (expression == null)
      throw new APIException(EventlogMessages.VALUE_NOT_SPECIFIED, field);

    Criterion result = new EventLogTask.Criterion(field, expression);
    return result;
  }

  final private Condition expression() throws ParseException, APIException {
    Condition myCondition = null;
    myCondition = exprDefinition();
    return myCondition;
  }

  /**
   * Reads a first value and then any number of logical operator and value pairs, collecting them
   * as [op1, v1, op2, v2]. The first value is then inserted at the front so buildCondition sees
   * the alternating form; a lone value is returned as it is.
   */
  final private Condition exprDefinition() throws ParseException, APIException {
    Condition myCondition;
    ExpressionCondition valueDef = null;
    ExpressionCondition nextValueDef;
    LinkedList comboList;
    Operator operator = null;
    comboList = new LinkedList();

    valueDef = valueDef();

    label_2: while(true) {
      switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
      case OR_TOKEN:
      case AND_TOKEN:
        operator = logicalOp();
        nextValueDef = valueDef();
        comboList.add(operator);
        comboList.add(nextValueDef);
        break;
      default:
        jj_la1[5] = jj_gen;
        break label_2;
      }
    }

    if (comboList.size() == 0)
      myCondition = valueDef;
    else {
      comboList.add(0, valueDef);
      myCondition = buildCondition(comboList);
    }
    return myCondition;
  }

  /**
   * The comparison operator is optional and stays null when absent. The condition keeps the
   * unescaped value, its escaped form and a search value; the search value is the normalized date
   * under a DATE field, else the raw value. An unparsable date becomes DATE_VALUE_FAILURE.
   */
  final private ExpressionCondition valueDef() throws ParseException, APIException {
    Operator operator = null;
    String value = null;
    ExpressionCondition result;
    switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
    case OPERATOR:
      operator = op();
      break;
    default:
      jj_la1[6] = jj_gen;
    }
    value = value();
    if (EventLogField.DATE == peekCurrentField()) {
      try {
        result = new ExpressionCondition(operator, value, escape(value), formatDateForSearch(value));
        return result;
      } catch (java.text.ParseException e) {
        throw new APIException(EventlogMessages.DATE_VALUE_FAILURE);
      }
    }
    result = new ExpressionCondition(operator, value, escape(value), value);

    return result;
  }

  /**
   * The field token must end with a colon, which is stripped before an upper-cased lookup, e.g.
   * "date:" is looked up as "DATE". Any exception from the lookup is reported as a bad field name,
   * and a token with no text falls back to ALL.
   */
  final private EventLogField field() throws ParseException, APIException {
    Token token;
    EventLogField result = null;
    String field = null;
    token = jj_consume_token(FIELD_STR);
    if (token != null && token.toString() != null) {
      field = token.toString();
      if (!field.endsWith(":"))
        throw new APIException(EventlogMessages.BAD_FIELD_NAME_IN_EXPRESSION, new String[] {field});

      field = field.substring(0, field.length() - 1);

      try {
        result = EventLogField.fromValue(field.toUpperCase());
      } catch (Exception e) {
        throw new APIException(EventlogMessages.BAD_FIELD_NAME_IN_EXPRESSION, new String[] {field});
      }
    }
    else
      result = EventLogField.ALL;

    return result;
  }

  /**
   * An operator text that the alias lookup rejects falls back to EQ rather than failing the parse.
   */
  final private Operator op() throws ParseException {
    Token token;
    Operator result;
    token = jj_consume_token(OPERATOR);

    try {
      result = Operator.fromAlias(token.toString());
    } catch (Exception e) {
      result = Operator.EQ;
    }
    return result;
  }

  /**
   * The and/or word must be followed by a whitespace token, which is consumed here. The text is
   * trimmed before the alias lookup, and an unknown alias falls back to AND.
   */
  final private Operator logicalOp() throws ParseException {
    Token token;
    Operator result;
    switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
    case OR_TOKEN:
      token = jj_consume_token(OR_TOKEN);
      break;
    case AND_TOKEN:
      token = jj_consume_token(AND_TOKEN);
      break;
    default:
      jj_la1[7] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    jj_consume_token(WHITE_SPACE);

    try {
      result = Operator.fromAlias(token.toString().trim());
    } catch (Exception e) {
      result = Operator.AND;
    }

    return result;
  }

  /**
   * A value token must be followed by end of input, whitespace or a newline token, and that
   * terminator is consumed with it. The text is then unescaped with the round-trip check, so a
   * value holding a bare reserved character is rejected.
   */
  final private String value() throws ParseException, APIException {

    Token token;

    token = jj_consume_token(VALUE);
    switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
    case EOF:
      jj_consume_token(EOF);
      break;
    case WHITE_SPACE:
      jj_consume_token(WHITE_SPACE);
      break;
    case 13:
      // the "\n" token
      jj_consume_token(13);
      break;
    default:
      jj_la1[8] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    return removeEscapeChar(token.toString(), true);
  }

  /** Generated Token Manager. */
  public EventLogQueryParserTokenManager token_source;
  SimpleCharStream jj_input_stream;
  /** Current token. */
  public Token token;
  /** Next token. */
  public Token jj_nt;
  /**
   * Kind of the next token once peeked, or -1 when it must be fetched again; every consume resets
   * it.
   */
  private int jj_ntk;
  /**
   * Counts consumed tokens; a jj_la1 entry equal to it marks a choice point reached since the last
   * consume.
   */
  private int jj_gen;
  final private int[] jj_la1 = new int[9];
  /**
   * One bit mask per choice point; bit j set means token kind j was acceptable there.
   */
  static private int[] jj_la1_0;
  static {
      jj_la1_0();
   }
   private static void jj_la1_0() {
      jj_la1_0 = new int[] {0x2,0x64,0x2003,0x2047,0x64,0x18,0x4,0x18,0x2003,};
   }

  /** Constructor with InputStream. */
  public EventLogQueryParser(java.io.InputStream stream) {
     this(stream, null);
  }
  /** Constructor with InputStream and supplied encoding */
  public EventLogQueryParser(java.io.InputStream stream, String encoding) {
    // An unsupported encoding name surfaces as an unchecked RuntimeException; line and column
    // counting start at 1.
    try { jj_input_stream = new SimpleCharStream(stream, encoding, 1, 1); } catch(java.io.UnsupportedEncodingException e) { throw new RuntimeException(e); }
    token_source = new EventLogQueryParserTokenManager(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    // Marks every choice point as never reached, so a fresh parse reports no stale expectations.
    for (int i = 0; i < 9; i++) jj_la1[i] = -1;
  }

  /** Reinitialise. */
  public void ReInit(java.io.InputStream stream) {
     ReInit(stream, null);
  }
  /** Reinitialise. */
  public void ReInit(java.io.InputStream stream, String encoding) {
    try { jj_input_stream.ReInit(stream, encoding, 1, 1); } catch(java.io.UnsupportedEncodingException e) { throw new RuntimeException(e); }
    token_source.ReInit(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 9; i++) jj_la1[i] = -1;
  }

  /** Constructor. */
  public EventLogQueryParser(java.io.Reader stream) {
    jj_input_stream = new SimpleCharStream(stream, 1, 1);
    token_source = new EventLogQueryParserTokenManager(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 9; i++) jj_la1[i] = -1;
  }

  /** Reinitialise. */
  public void ReInit(java.io.Reader stream) {
    jj_input_stream.ReInit(stream, 1, 1);
    token_source.ReInit(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 9; i++) jj_la1[i] = -1;
  }

  /** Constructor with generated Token Manager. */
  public EventLogQueryParser(EventLogQueryParserTokenManager tm) {
    token_source = tm;
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 9; i++) jj_la1[i] = -1;
  }

  /** Reinitialise. */
  public void ReInit(EventLogQueryParserTokenManager tm) {
    token_source = tm;
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 9; i++) jj_la1[i] = -1;
  }

  /**
   * Moves along the linked token chain, pulling a new token from the token manager only at the end
   * of the chain. On a kind mismatch it restores the previous token, records the wanted kind and
   * throws. The grammar passes -1 at dead ends to force this error path.
   */
  final private Token jj_consume_token(int kind) throws ParseException {
    Token oldToken;
    if ((oldToken = token).next != null) token = token.next;
    else token = token.next = token_source.getNextToken();
    jj_ntk = -1;
    if (token.kind == kind) {
      jj_gen++;
      return token;
    }
    token = oldToken;
    jj_kind = kind;
    throw generateParseException();
  }


/** Get the next Token. */
  final public Token getNextToken() {
    // Advances one token without checking its kind, and still bumps jj_gen.
    if (token.next != null) token = token.next;
    else token = token.next = token_source.getNextToken();
    jj_ntk = -1;
    jj_gen++;
    return token;
  }

/** Get the specific Token. */
  final public Token getToken(int index) {
    // Looks ahead without moving the current token: index 0 returns the current token, and missing
    // tokens are fetched and linked in.
    Token t = token;
    for (int i = 0; i < index; i++) {
      if (t.next != null) t = t.next;
      else t = t.next = token_source.getNextToken();
    }
    return t;
  }

  /**
   * Peeks at the next token's kind and caches it in jj_ntk, fetching and linking a token if none
   * follows yet.
   */
  final private int jj_ntk() {
    if ((jj_nt=token.next) == null)
      return (jj_ntk = (token.next=token_source.getNextToken()).kind);
    else
      return (jj_ntk = jj_nt.kind);
  }

  private java.util.Vector jj_expentries = new java.util.Vector();
  private int[] jj_expentry;
  private int jj_kind = -1;

  /** Generate ParseException. */
  public ParseException generateParseException() {
    jj_expentries.removeAllElements();
    // Sized for the 14 token kinds, 0 to 13, which include the newline literal at 13.
    boolean[] la1tokens = new boolean[14];
    for (int i = 0; i < 14; i++) {
      la1tokens[i] = false;
    }
    if (jj_kind >= 0) {
      la1tokens[jj_kind] = true;
      jj_kind = -1;
    }
    for (int i = 0; i < 9; i++) {
      // Only choice points reached at the current jj_gen, since the last consumed token, add their
      // allowed kinds to the expected list.
      if (jj_la1[i] == jj_gen) {
        for (int j = 0; j < 32; j++) {
          if ((jj_la1_0[i] & (1<<j)) != 0) {
            la1tokens[j] = true;
          }
        }
      }
    }
    for (int i = 0; i < 14; i++) {
      if (la1tokens[i]) {
        jj_expentry = new int[1];
        jj_expentry[0] = i;
        jj_expentries.addElement(jj_expentry);
      }
    }
    int[][] exptokseq = new int[jj_expentries.size()][];
    for (int i = 0; i < jj_expentries.size(); i++) {
      exptokseq[i] = (int[])jj_expentries.elementAt(i);
    }
    // The current token is the last one consumed, so its next is the offending token that
    // createParserException reports.
    return new ParseException(token, exptokseq, tokenImage);
  }

  /** Enable tracing. */
  final public void enable_tracing() {
  }

  /** Disable tracing. */
  final public void disable_tracing() {
  }

}
