package com.ixderio.util;

import com.ixderio.APIException;
import com.ixderio.catalog.ApplicationMessages;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** This class implements a lightweight message template class as well
as a default mechanism for variable substitution.
<p>The default format of the message template is of the form "Hello %user%!"
The user should call evaluate with an evaluator that supplies the variable values; the default delimiter or the start/end delimiters can be changed.
<p>The class also supports a custom syntax by using different start/end delimiters.
The IMsgPart has the TYPE_CUSTOM_START type that allows to create an application specific type.
</p>

@see MessageTemplate.IMsgPart
 */
public class MessageTemplate implements ApplicationMessages {
    private String itsMessage;
    private IMsgPart[] itsMsgParts;
    private IMsgPart[] itsVarMsgParts;

    /** Returns the message parts from the template. */
    public IMsgPart[] getMsgParts() {
        return itsMsgParts;
    }

    /** Returns the variable message parts from the template. */
    public IMsgPart[] getVarMsgParts() {
        return itsVarMsgParts;
    }

    /** Returns whether the template has variables in it or not. */
    public boolean hasVariables() {
        return itsVarMsgParts.length > 0;
    }

    /** Returns the message. */
    public String getMessage() {
        return itsMessage;
    }

    /** Protected constructor for derived classes. */
    protected MessageTemplate() {
    }

    /** Constructs a message template with % as the default delimiter.
    @param msg
        The message with variables.
    @throws APIException
        If a SyntaxException is thrown.
     */
    public MessageTemplate(String msg) throws APIException {
        this(msg, '%');
    }

    /** Constructs a message template.
    @param msg
        The message with variables.
    @param delim
        The variable delimiter.
    @throws APIException
        If a SyntaxException is thrown.
     */
    public MessageTemplate(String msg, char delim) throws APIException {
        this(msg, delim, delim);
    }

    /** Constructs a message template with different start/end delimiter.
    @param msg
        The message with variables.
    @param delimStart
        The variable start delimiter.
    @param delimEnd
        The variable end delimiter.
    @throws APIException
        If a SyntaxException is thrown.
     */
    public MessageTemplate(String msg, char delimStart, char delimEnd) throws APIException {
        init(msg, delimStart, delimEnd);
    }

    /** Initializes the MessageTemplate given a message with ctrl chars and a delim character.
     * @param msg
     * @param delimStart
     * @param delimEnd
     * @throws APIException
     */
    protected void init(String msg, char delimStart, char delimEnd) throws APIException {
        itsMessage = msg;
        if (msg == null) {
            // A null message gives empty part arrays, so hasVariables() is false and evaluate()
            // returns null.
            itsVarMsgParts = itsMsgParts = new IMsgPart[0];
            return;
        }

        List msgParts = new ArrayList();
        List varParts = new ArrayList();
        int itemStart = 0, nextDelim, nextDelim2;

        // itemStart is always the index of the first character not yet placed in a part.
        while ((nextDelim = msg.indexOf(delimStart, itemStart)) >= 0) {
            // A start delimiter as the last character can neither open a variable nor be doubled.
            if (nextDelim == msg.length() - 1)
                throw new SyntaxException(MESSAGE_UNCLOSED_VAR_NAME,
                    nextDelim);
            else if (msg.charAt(nextDelim + 1) == delimStart) {
                // A doubled start delimiter is an escape. The constant runs up to and including
                // the first delimiter, and the second one is skipped. "100%% done" gives the
                // constant "100%", then scanning resumes at " done". Only the start delimiter is
                // doubled this way, so the constant is never empty.
                String constantPart = msg.substring(itemStart, nextDelim + 1);
                msgParts.add(new ConstantMsgPart(constantPart));
                itemStart = nextDelim + 2;
            } else {
                // The name ends at the first end delimiter after the start. With distinct
                // delimiters, a second start delimiter inside is kept in the name: "{a{b}" names
                // "a{b".
                nextDelim2 = msg.indexOf(delimEnd, nextDelim + 1);
                if (nextDelim2 < 0)
                    throw new SyntaxException(MESSAGE_UNCLOSED_VAR_NAME,
                        nextDelim);
                else if (nextDelim + 1 == nextDelim2)
                    throw new SyntaxException(MESSAGE_NO_VAR_SPECIFIED,
                        nextDelim);
                // The text before a variable is added only if it is non-empty, so adjacent
                // variables like "%a%%b%" produce no empty constants.
                String constantPart = msg.substring(itemStart, nextDelim);
                if (constantPart.length() > 0)
                    msgParts.add(new ConstantMsgPart(constantPart));
                // Subclasses override createMsgPart to return custom types. The same object goes
                // in both lists, so getVarMsgParts() is a subset of getMsgParts() in template
                // order.
                IMsgPart p = createMsgPart(msg.substring(nextDelim + 1,
                    nextDelim2));
                msgParts.add(p);
                varParts.add(p);
                // "Hello %user%!" yields "Hello ", variable "user", then "!" after the tail step.
                itemStart = nextDelim2 + 1;
            }
        } // while

        // tail from last
        String str = msg.substring(itemStart);
        // substring never returns null here. An empty tail is dropped.
        if (str != null && str.length() > 0)
            msgParts.add(new ConstantMsgPart(str));

        itsMsgParts = new IMsgPart[msgParts.size()];
        msgParts.toArray(itsMsgParts);

        itsVarMsgParts = new IMsgPart[varParts.size()];
        varParts.toArray(itsVarMsgParts);
    }

    /** Evaluates the message object with the given <code>IEvaluator</code>.
     * @param eval
     * @return the evaluated string, or null if the template has no parts.
     * @throws APIException
     */
    public String evaluate(IEvaluator eval) throws APIException {
        // Both a null and an empty message have no parts and return null, not "".
        if (itsMsgParts.length == 0)
            return null;

        // The template length plus 32 characters of slack allows for values longer than their
        // names.
        StringBuffer buf = new StringBuffer(itsMessage.length() +
            32);
        synchronized (buf) {
            for (int i = 0; i < itsMsgParts.length; i++) {
                IMsgPart msgPart = itsMsgParts[i];
                // Constants are appended directly. The evaluator is called for every other type,
                // including custom ones.
                if (msgPart.getType() == IMsgPart.TYPE_CONSTANT) // common case
                    buf.append(msgPart.getValue());
                else {
                    try {
                        // StringBuffer.append(Object) writes "null" when the evaluator returns
                        // null.
                        buf.append(eval.eval(msgPart));
                    } catch (APIException apiex) {
                        // rethrow
                        throw apiex;
                    } catch (Exception ex) {
                        // An APIException passes through unchanged; any other exception is
                        // wrapped.
                        throw new APIException(ex, EXCEPTION);
                    }
                }
            }
        }
        return buf.toString();
    }

    /** Creates the message part for a variable name; this class creates
    parts of type IMsgPart.TYPE_VARIABLE. Derived classes may create custom types.
    */
    protected IMsgPart createMsgPart(String value) throws APIException {
        return new VariableMsgPart(value, IMsgPart.TYPE_VARIABLE);
    }

    /** A piece of the message: either a constant text or a variable.
    */
    public interface IMsgPart {
        int TYPE_CONSTANT = 0;
        int TYPE_VARIABLE = 1;
        /** Start if types for custom msg parts. */
        int TYPE_CUSTOM_START = 2;

        /** Returns the type of the message part.
        @return
            <code>TYPE_CONSTANT</code> or <code>TYPE_VARIABLE</code>.
        */
        int getType();

        /** Returns the value associated with the message part.
        @return
            The unformatted value.
        */
        String getValue();
    }

    /** Supplies the values for the non-constant message parts.
     */
    public interface IEvaluator {
        /** Returns a value object for the specified message part.
        @param msgPart
            The message part.
        @return
            The value for the message part.
        */
        public Object eval(IMsgPart msgPart) throws Exception;
    }

    /** A static class that represents the constant part of the message.
    */
    private static class ConstantMsgPart implements IMsgPart {
        private String itsValue;

        public ConstantMsgPart(String value) {
            itsValue = value;
        }

        public int getType() {
            return IMsgPart.TYPE_CONSTANT;
        }

        public String getValue() {
            return itsValue;
        }
    }

    /** A static class that represents the variable part of the message.
    */
    public static class VariableMsgPart implements IMsgPart {
        private String itsVariableName;
        private int itsType;

        public VariableMsgPart(String name, int type) {
            itsVariableName = name;
            itsType = type;
        }

        public int getType() {
            return itsType;
        }

        public String getValue() {
            return itsVariableName;
        }

        /** Looks up the variable in the map.
         * @param map
         * @return the value of the variable as a string, or "[null]" if not set.
         */
        public String format(Map<String, Object> map) {
            // A missing key and a key mapped to null both format as "[null]".
            Object o = map.get(itsVariableName);
            if (o == null)
                return "[null]"; // TODO: localize
            return o.toString();
        }
    }

    /** Overrides toString() */
    public String toString() {
        return itsMessage == null ? "[null]" : itsMessage;
    }
}
