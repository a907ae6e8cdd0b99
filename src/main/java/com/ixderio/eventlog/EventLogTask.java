package com.ixderio.eventlog;

import com.ixderio.APIException;
import com.ixderio.Log;
import com.ixderio.LogLevel;
import com.ixderio.RMIUnicastRemoteObject;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.util.Shared;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
*   EventLogTask is a RMI remote task exported to receive log messages
*   and to serve event log settings and queries.
*/
public class EventLogTask extends RMIUnicastRemoteObject implements IEventLogTask
{
	public EventLogTask()
	{
	}

    /** Save an event log entry
    *   We just send it to the Log.
    *   <P>Always returns null.
    */
    public LogReturn log (NewEventLogEntry entry)
	{
	    // A missing level is logged at LogLevel.DEFAULT.
	    LogLevel level = entry.getLogLevel();
	    if (level == null)
	        level = LogLevel.DEFAULT;
	    // Severity: 0 debug, 1 info, 2 warning, 3 error
	    switch (level.severity())
	    {
            // Only severities 0 to 3 are logged; any other value is dropped without error.
            case Log.DEBUG:
                Log.log(ApplicationMessages.DEBUG_MESSAGE, entry.getMessage());
                break;
	        case Log.INFO:
	            Log.log (ApplicationMessages.INFO_MESSAGE, entry.getMessage());
			    break;
			case Log.WARNING:
                Log.log (ApplicationMessages.WARNING_MESSAGE, entry.getMessage());
			    break;
			case Log.ERROR:
                Log.log (ApplicationMessages.ERROR_MESSAGE, entry.getMessage());
                break;
			default:
	    }
	    // The result carries nothing; callers always get null.
	    return null;
	}

    /** Get the remote process log level
    *   <P>We just send back the log level set into Log.
    */
    public LogLevel getLogLevel()
    {
        // Log holds the level as a severity number, which is converted back to a LogLevel here.
        return LogLevel.fromSeverity (Log.getLogLevel());
    }

    /** Returns the current event log settings
    */
    public EventLogSettings getEventLogSettings() throws APIException
    {
        return (EventLogSettings) Shared.designConfigMgr().get (EventLogSettings.KEY_ID);
    }

    /** Change the current settings for the event log
    */
    public void updateEventLogSettings (EventLogSettings settings) throws APIException
    {
        // The key is forced to KEY_ID, so the stored settings replace the ones getEventLogSettings
        // reads, whatever key the caller set. The settings are marked published before they are
        // stored.
        settings.setKeyID (EventLogSettings.KEY_ID);
        settings._setIsPublished (true);
        Shared.designConfigMgr().put (settings);
    }

    /** Return the field definitions in use
    */
    public EventLogFieldMetaData.VectorOf getMetaData() throws APIException
    {
        return EventLog.instance().getMetaData();
    }

    /** Start a query
    */
    public RunQueryOutput runQuery (RunQueryInput input) throws APIException
    {
        return EventLog.instance().createQuery (input);
    }

    /** Get records of a query
    */
    public GetQueryDataOutput getQueryData (GetQueryDataInput input) throws APIException
    {
        return EventLog.instance().getQueryData (input);
    }

    /** Discard the query
    */
    public void discardQuery (String queryID) throws APIException
    {
        EventLog.instance().discard (queryID);
    }

    /** Clear the log files
    */
    public void clearLog() throws APIException
    {
        EventLog.instance().clearLog();
    }

    /** List the log files
    */
    public EventLogFileMetaData.VectorOf listFiles() throws APIException
    {
        return EventLog.instance().listFiles();
    }

    /** Format a date for search
    */
    public static String formatSearchDate (Date d)
    {
        return EventLogQueryParser.formatDateForSearch (d);
    }

    /** Escape a value for complex expressions
    */
    public static String escapeComplexExpressionValue (String val)
    {
        return EventLogQueryParser.escape (val);
    }

    /** Create a criterion.
    */
    public static Criterion createCriterion (EventLogField field, Operator op,
        String value) throws APIException
    {
        // The operator alias is prepended to value before parsing, so value must read as a valid
        // expression after that alias.
        return new Criterion (field, parseExpression (op, value));
    }

    /** Parse an complex criterion and return a criterion array
    */
    public static Criterion[] parseComplexExpression (String expr)
        throws APIException
    {
        return EventLogQueryParser.parseComplexExpression (expr);
    }

    /** Parse an simple expression and return a condition.
    */
    private static Condition parseExpression (Operator op, String value)
        throws APIException
    {
        return EventLogQueryParser.parseExpression (op.getAlias() + value);
    }

	/** Common ancestor for query expressions
	*/
	public abstract static class Condition implements Serializable
	{
		protected Operator itsOperator;

        public Condition (Operator anOperator)
        {
            itsOperator = anOperator;
        }

		public Operator getOperator()
		{
			return itsOperator;
		}

		public void setOperator (Operator anOperator)
		{
			itsOperator = anOperator;
		}

		protected String getOperatorAlias()
		{
		    // A null operator contributes an empty alias.
		    return (getOperator()!=null ? getOperator().getAlias() : "");
		}

		/** Return the leading Operator
		*/
		public abstract Operator getLeadingOperator();

		/** Return the expression.
		*/
        protected abstract String getExpression();

        protected abstract String getComplexExpression();

		/** Push the reverse polish notation for an Condition with
		*   the specified field and operator. Used by parent conditions.
		*/
		public final void pushRPNForField (List<Object> list, EventLogField field, Operator parentOperator)
		{
            addRPNForField (list, field, parentOperator);
            // Operands come first, then the operator; a node without its own operator takes the
            // parent's. Example: an OR of two leaves without operators, under field F with leading
            // operator EQ, gives F, a, EQ, F, b, EQ, OR.
            if (itsOperator != null)
                list.add (itsOperator);
            else
                list.add (parentOperator);
        }

        /** Add the reverse polish notation for a condition with
        *   the specified field
        */
		protected abstract void addRPNForField (List<Object> list, EventLogField field, Operator parentOperator);
	}

	/** A single expression, which has an operator and the expression string
	*/
	public static class ExpressionCondition extends Condition
	{
		protected String itsExpression;     // The expression string.
		protected String itsEscapedExpression;
		protected String itsSearchExpression;   // The value pushed for searching

        public ExpressionCondition (Operator anOperator, String expr,
            String escapedExpr, String searchExpression)
        {
            super (anOperator);
            itsExpression = expr;
            itsEscapedExpression = escapedExpr;
            itsSearchExpression = searchExpression;
        }

		public String getExpression()
		{
			return getOperatorAlias() + itsExpression;
		}

        public String getComplexExpression()
        {
            return getOperatorAlias() + itsEscapedExpression;
        }

		public Operator getLeadingOperator()
		{
		    // A leaf without an operator counts as EQ.
		    return (itsOperator != null ? itsOperator : Operator.EQ);
		}

        /** Add the reverse polish notation for a condition with
        *   the specified field
        */
        protected void addRPNForField (List<Object> list, EventLogField field, Operator parentOperator)
		{
            // The parent operator is not used here; only the field and the search value are
            // pushed.
            list.add (field);
		    list.add (itsSearchExpression);
		}
	}

	/** An OR or AND condition between two Conditions
	*/
	public static class LogicalCondition extends Condition
	{
		private Condition itsLeftCondition;
		private Condition itsRightCondition;

        /**
         * Private, so logical nodes are made only through buildOrCondition and buildAndCondition.
         */
        private LogicalCondition (Operator anOperator,
                                  Condition leftCondition,
                                  Condition rightCondition)
        {
            super (anOperator);
            itsLeftCondition = leftCondition;
            itsRightCondition = rightCondition;
        }

        /** Build an OR condition between two conditions.
        */
        public static Condition buildOrCondition (Condition left, Condition right)
        {
            return new LogicalCondition (Operator.OR, left, right);
        }
        public static Condition buildAndCondition (Condition left, Condition right)
        {
            return new LogicalCondition (Operator.AND, left, right);
        }

		public String getExpression()
		{
			// Infix text with the operator alias between the two sides, separated by single
			// spaces.
			return itsLeftCondition.getExpression() + " " + getOperatorAlias()
                  + " " + itsRightCondition.getExpression();
		}

        public String getComplexExpression()
        {
            return itsLeftCondition.getComplexExpression() + " " + getOperatorAlias()
                  + " " + itsRightCondition.getComplexExpression();
        }

        /** Recursively add the left and then the right condition.
        */
		protected void addRPNForField (List<Object> list, EventLogField field, Operator parentOperator)
        {
            // The parent operator passed down is the criterion's leading operator, not this node's
            // AND or OR.
            itsLeftCondition.pushRPNForField (list, field, parentOperator);
            itsRightCondition.pushRPNForField (list, field, parentOperator);
        }

		public final Operator getLeadingOperator()
		{
		    // The top is the same as the leftmost field.
		    return itsLeftCondition.getLeadingOperator();
		}


	}

	/** Holds a field and expression. This may be a leaf tuple in a query.
	*   <P>A criterion may have an expression. That expression can be
	*   complex, in that it may have multiple AND or OR conditions.
	*
	*/
	public static class Criterion implements Comparable<Criterion>, Serializable
	{
		protected int itsSequenceNumber;
		protected EventLogField itsField;
		protected Condition itsCondition;

		public Criterion (EventLogField aField, Condition condition)
		{
		    // Without a sequence number the criterion gets -1, which sorts before any non-negative
		    // number.
		    this (-1, aField, condition);
		}
		public Criterion (int sequenceNumber, EventLogField aField, Condition condition)
		{
			itsSequenceNumber = sequenceNumber;
			// A null field becomes ALL.
			itsField = (aField != null ? aField : EventLogField.ALL);
			itsCondition = condition;
		}

		public int getSequenceNumber()
		{
		    return itsSequenceNumber;
		}
		public void setSequenceNumber (int seq)
		{
			itsSequenceNumber = seq;
		}

		public EventLogField getField()
		{
			return itsField;
		}

        /** Build the complex query expression string
        */
        public String getComplexExpression()
        {
            StringBuffer buf = new StringBuffer (20);
            // ALL is written without a field prefix; any other field is written as its lower-cased
            // value followed by a colon.
            if (! EventLogField.ALL.equals (itsField))
                buf.append (itsField.getValue().toLowerCase()).append (":");
            // The leading operator alias is written once here and stripped from the start of the
            // condition text, so it does not appear twice. For alias ">" and condition ">5" the
            // result ends in ">5", not ">>5".
            buf.append (getOperator().getAlias());
            buf.append (getComplexExpr());
            return buf.toString();
        }

        /** Push the reverse polish notation for the expression
        *   with this criterion's field and leading operator.
        */
        public void pushReversePolishNotationRepresentation (List<Object> list)
        {
            itsCondition.pushRPNForField (list, itsField, getOperator());
        }

        public String getExpression()
        {
            return stripPrefix (itsCondition.getExpression(), getOperator().getAlias());
        }

        private String getComplexExpr()
        {
            return stripPrefix (itsCondition.getComplexExpression(), getOperator().getAlias());
        }

        private String stripPrefix (String expr, String alias)
        {
            // Null is returned unchanged; an empty alias matches every string and removes nothing.
            if (expr != null && expr.startsWith (alias))
                return expr.substring (alias.length());
            else
                return expr;
        }

        public Operator getOperator()
        {
            return itsCondition.getLeadingOperator();
        }

        /** Compare to another criterion by sequence number
        */
        public int compareTo (Criterion op)
        {
            // Orders by ascending sequence number; null and the same instance compare as equal.
            if (op == null || op == this)
                return 0;
            else
                return itsSequenceNumber - op.itsSequenceNumber;
        }

        /** Returns the complex expression string for the criteria
        */
        public String toString()
        {
            return getComplexExpression();
        }
	}

}
