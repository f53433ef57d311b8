package progress.message.jimpl.parser;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;

import progress.message.jimpl.IMessageSelector;
import progress.message.jimpl.Message;

/**
 * A node of a parsed message selector: a literal, an identifier, or an operator over one or two
 * operands. Evaluating a node gives a Boolean, a Number or a String, or null for a missing
 * property and for an unknown truth value. The root node is the selector: it matches a message
 * when it evaluates to true.
 */
final class Expression implements IMessageSelector {

    /**
     * The order of these codes matters: EQ to GE follow SelectorFactory.COMPARISONS as EQ + i, and
     * every op from ADD up is arithmetic (op >= ADD). SelectorFactory.kind relies on both.
     */
    static final int LITERAL = 0, IDENTIFIER = 1, NOT = 2, AND = 3, OR = 4, NEG = 5, LIKE = 6,
        IN = 7, IS_NULL = 8, EQ = 9, NE = 10, LT = 11, LE = 12, GT = 13, GE = 14, ADD = 15,
        SUB = 16, MUL = 17, DIV = 18;

    /** The header fields a selector may name; any other name is a property. */
    static final List HEADERS = Arrays.asList(new String[] { "JMSDeliveryMode", "JMSPriority",
        "JMSMessageID", "JMSTimestamp", "JMSCorrelationID", "JMSType" });

    final int op;
    final Expression left;
    final Expression right;
    /** The literal value, the identifier name, the LIKE Pattern or the Set of IN strings. */
    final Object value;

    Expression(int op, Expression left, Expression right, Object value) {
        this.op = op;
        this.left = left;
        this.right = right;
        this.value = value;
    }

    public boolean match(Message message) throws JMSException {
        // An unknown (null) result does not match, and neither does any result that is not a
        // Boolean.
        return Boolean.TRUE.equals(evaluate(message));
    }

    Object evaluate(Message m) throws JMSException {
        switch (op) {
        case LITERAL:
            return value;
        case IDENTIFIER:
            // The case numbers follow the order of HEADERS. A name not in the list is read as a
            // property.
            switch (HEADERS.indexOf(value)) {
            case 0:
                // Delivery mode compares as a string, as in JMSDeliveryMode = 'PERSISTENT'.
                return (m.getJMSDeliveryMode() == DeliveryMode.PERSISTENT)
                    ? "PERSISTENT" : "NON_PERSISTENT";
            case 1:
                return new Integer(m.getJMSPriority());
            case 2:
                return m.getJMSMessageID();
            case 3:
                return new Long(m.getJMSTimestamp());
            case 4:
                return m.getJMSCorrelationID();
            case 5:
                return m.getJMSType();
            default:
                return m.getObjectProperty((String) value);
            }
        case NOT: {
            Object a = left.evaluate(m);
            return (a instanceof Boolean) ? Boolean.valueOf(!((Boolean) a).booleanValue()) : null;
        }
        case AND:
        case OR: {
            // false decides AND and true decides OR, even when the other side is unknown
            Boolean decisive = Boolean.valueOf(op == OR);
            Object a = left.evaluate(m);
            // When the left side decides, the right side is never evaluated. For example, FALSE
            // AND null gives FALSE, but TRUE AND null gives null.
            if (decisive.equals(a)) {
                return decisive;
            }
            Object b = right.evaluate(m);
            if (decisive.equals(b)) {
                return decisive;
            }
            // Here neither side decided. If both are Booleans, both hold the non-deciding value,
            // which is TRUE for AND and FALSE for OR; anything else is unknown.
            return (a instanceof Boolean && b instanceof Boolean)
                ? Boolean.valueOf(op == AND) : null;
        }
        case NEG: {
            Object a = left.evaluate(m);
            if (!(a instanceof Number)) {
                return null;
            }
            return approximate(a) ? (Object) new Double(-((Number) a).doubleValue())
                : new Long(-((Number) a).longValue());
        }
        case LIKE:
        case IN:
        case IS_NULL: {
            Object a = left.evaluate(m);
            if (op == IS_NULL) {
                return Boolean.valueOf(a == null);
            }
            // A missing value makes LIKE and IN unknown, so NOT LIKE and NOT IN on a missing
            // property are unknown too, not true.
            if (a == null) {
                return null;
            }
            // A value of any other type never matches.
            if (!(a instanceof String)) {
                return Boolean.FALSE;
            }
            return Boolean.valueOf((op == IN) ? ((Set) value).contains(a)
                                   : ((Pattern) value).matcher((String) a).matches());
        }
        default: {
            Object a = left.evaluate(m);
            Object b = right.evaluate(m);
            if (a == null || b == null) {
                return null;
            }
            // Every op from ADD up is arithmetic; everything below it is a comparison.
            if (op >= ADD) {
                return (a instanceof Number && b instanceof Number) ? arithmetic(a, b) : null;
            }
            return compare(a, b);
        }
        }
    }

    /**
     * Only like types compare: numbers of any type with each other, and strings and booleans
     * with = and &lt;&gt;. Any other comparison is false.
     */
    private Boolean compare(Object a, Object b) {
        int c;
        if (a instanceof Number && b instanceof Number) {
            // A mix of exact and approximate numbers compares as doubles, so 3 = 3.0 is true.
            if (approximate(a) || approximate(b)) {
                double x = ((Number) a).doubleValue();
                double y = ((Number) b).doubleValue();
                c = (x < y) ? -1 : ((x == y) ? 0 : 1);
            } else {
                long x = ((Number) a).longValue();
                long y = ((Number) b).longValue();
                c = (x < y) ? -1 : ((x == y) ? 0 : 1);
            }
        } else if (a.getClass() == b.getClass() && (op == EQ || op == NE)) {
            c = a.equals(b) ? 0 : 1;
        } else {
            return Boolean.FALSE;
        }
        switch (op) {
        case EQ:
            return Boolean.valueOf(c == 0);
        case NE:
            return Boolean.valueOf(c != 0);
        case LT:
            return Boolean.valueOf(c < 0);
        case LE:
            return Boolean.valueOf(c <= 0);
        case GT:
            return Boolean.valueOf(c > 0);
        default:
            return Boolean.valueOf(c >= 0);
        }
    }

    /**
     * Exact operands give a Long, and an approximate one makes a Double. An exact division by
     * zero is unknown.
     */
    private Object arithmetic(Object a, Object b) {
        if (approximate(a) || approximate(b)) {
            double x = ((Number) a).doubleValue();
            double y = ((Number) b).doubleValue();
            // Double division by zero follows Java double rules and gives an infinity or NaN.
            return new Double((op == ADD) ? x + y : (op == SUB) ? x - y : (op == MUL) ? x * y : x / y);
        }
        long x = ((Number) a).longValue();
        long y = ((Number) b).longValue();
        if (op == DIV && y == 0) {
            return null;
        }
        return new Long((op == ADD) ? x + y : (op == SUB) ? x - y : (op == MUL) ? x * y : x / y);
    }

    private static boolean approximate(Object n) {
        return n instanceof Double || n instanceof Float;
    }
}
