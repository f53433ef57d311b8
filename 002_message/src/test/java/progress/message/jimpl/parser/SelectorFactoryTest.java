/*
 * Tests the selector parser. Each check compiles a selector with
 * SelectorFactory.createMessageSelector and matches it against one TextMessage, filled before
 * every test with one property of each numeric type plus strings and a boolean. The tests cover
 * arithmetic and comparison across numeric types, LIKE with escapes, IN, BETWEEN, three-valued
 * logic for missing properties, header fields, and the refusal of malformed selectors with
 * InvalidSelectorException.
 */
package progress.message.jimpl.parser;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.jms.DeliveryMode;
import javax.jms.InvalidSelectorException;

import org.junit.Before;
import org.junit.Test;

import progress.message.jimpl.Message;
import progress.message.jimpl.TextMessage;

public class SelectorFactoryTest
{
    /**
     * JUnit makes a new instance for each test, so each test gets its own factory and message.
     */
    private final SelectorFactory factory = new SelectorFactory();
    private Message m;

    @Before
    public void fillMessage() throws Exception
    {
        m = new TextMessage();
        m.setByteProperty("b", (byte) 1);
        m.setShortProperty("s", (short) 2);
        m.setIntProperty("i", 3);
        m.setLongProperty("l", 4L);
        m.setFloatProperty("f", 2.5f);
        m.setDoubleProperty("d", 1.5);
        m.setStringProperty("str", "abc");
        m.setStringProperty("num", "150");
        // Holds a literal % and _ for the escape tests; q holds an apostrophe.
        m.setStringProperty("code", "10%_off.x");
        m.setStringProperty("q", "It's");
        m.setBooleanProperty("flag", true);
    }

    private boolean matches(String selector) throws Exception
    {
        return factory.createMessageSelector(selector).match(m);
    }

    @Test
    public void comparesAndComputesAcrossNumericTypes() throws Exception
    {
        // Traced: b+s is 1+2 = 3 = i, l*f is 4*2.5 = 10, d 1.5 < f 2.5, and s 2 <> 3.
        assertTrue(matches("b + s = i AND l * f = 10 AND f >= 2.5 AND d < f AND s <> 3"));
        // An int divided by an int truncates (3/2 = 1), while dividing by 2.0 gives 1.5.
        assertTrue(matches("i / 2 = 1 AND i / 2.0 = 1.5 AND -i = 0 - 3 AND +i = 3"));
        // Accepts exponent, leading-dot and trailing-dot literals and the minimum long literal.
        assertTrue(matches("2E1 = 20 AND .5 = 0.5 AND 7. = 7 AND -9223372036854775808 < l"));
        // no conversion from a string property, and no ordering of strings
        assertFalse(matches("num > 100"));
        assertTrue(matches("num = '150'"));
        // Division by zero does not throw; the comparison is simply false.
        assertFalse(matches("i / 0 = 1"));
    }

    @Test
    public void matchesLikePatternsWithEscapes() throws Exception
    {
        // _ matches exactly one character and % matches any run.
        assertTrue(matches("str LIKE 'a_c' AND str LIKE 'a%' AND str NOT LIKE 'b%'"));
        // '_b' matches only two-character strings ending in b, and "abc" has three.
        assertFalse(matches("str LIKE '_b'"));
        // After '!' the % and _ are literal; in the second pattern the unescaped _ matches the
        // '.'.
        assertTrue(matches("code LIKE '10!%!_off.x' ESCAPE '!' AND code LIKE '10!%_off_x' ESCAPE '!'"));
        // '.' is not a wildcard, so the pattern needs a literal "10." but code has "10%".
        assertFalse(matches("code LIKE '10.%'"));
        // A doubled quote inside a literal stands for one apostrophe.
        assertTrue(matches("q LIKE 'It''s'"));
        // NOT LIKE on a missing property is unknown, which does not match.
        assertFalse(matches("missing NOT LIKE 'a%'"));
    }

    @Test
    public void matchesInLists() throws Exception
    {
        assertTrue(matches("str IN ('x', 'abc')"));
        assertFalse(matches("str NOT IN ('x', 'abc')"));
        // String comparison is case sensitive.
        assertFalse(matches("str IN ('ABC')"));
        // An int property never equals a string list entry.
        assertFalse(matches("i IN ('3')"));
        assertFalse(matches("missing NOT IN ('x')"));
    }

    @Test
    public void matchesBetween() throws Exception
    {
        // BETWEEN includes its bounds and may mix types and use a property as a bound: d 1.5 lies
        // between 1 and i = 3.
        assertTrue(matches("i BETWEEN 3 AND 4 AND d BETWEEN 1 AND i AND i NOT BETWEEN 1 AND 2"));
        assertFalse(matches("i BETWEEN 4 AND 5"));
        assertFalse(matches("missing NOT BETWEEN 1 AND 2"));
    }

    @Test
    public void treatsNullAsUnknown() throws Exception
    {
        assertTrue(matches("missing IS NULL AND str IS NOT NULL"));
        assertFalse(matches("str IS NULL"));
        assertFalse(matches("missing = 1"));
        // NOT of unknown stays unknown, so the message does not match.
        assertFalse(matches("NOT (missing = 1)"));
        assertFalse(matches("NOT (missing = 1 AND TRUE)"));
        // Unknown AND FALSE is FALSE, so its NOT is true.
        assertTrue(matches("NOT (missing = 1 AND FALSE)"));
        // Unknown OR true is true.
        assertTrue(matches("missing = 1 OR flag"));
        // Both comparisons on the missing property are unknown, so neither half of the OR holds.
        assertFalse(matches("missing > 1 OR missing <= 1"));
        // Comparing a string property with TRUE gives false rather than unknown, since its NOT
        // holds; keywords are accepted in lower case.
        assertTrue(matches("flag = TRUE AND NOT (str = TRUE) and not FALSE"));
        // A blank selector matches every message.
        assertTrue(matches("  "));
    }

    @Test
    public void readsHeaderFields() throws Exception
    {
        // Header fields that were never set read as null.
        assertTrue(matches("JMSType IS NULL AND JMSCorrelationID IS NULL AND JMSMessageID IS NULL"));
        // The delivery mode is compared as the string 'NON_PERSISTENT'.
        m.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
        m.setJMSPriority(7);
        m.setJMSMessageID("ID:42");
        m.setJMSTimestamp(1000);
        m.setJMSCorrelationID("corr");
        m.setJMSType("t");
        m.setIntProperty("JMSXGroupSeq", 2);
        assertTrue(matches("JMSDeliveryMode = 'NON_PERSISTENT' AND JMSPriority > 5"
                           + " AND JMSMessageID = 'ID:42' AND JMSTimestamp = 1000"
                           + " AND JMSCorrelationID = 'corr' AND JMSType = 't' AND JMSXGroupSeq = 2"));
        // identifiers are case sensitive: this one is a missing property
        assertTrue(matches("jmsPriority IS NULL"));
    }

    @Test
    public void refusesInvalidSelectors() throws Exception
    {
        // Refused forms include missing or stray operands, comparing an int with a string,
        // ordering strings, non-boolean expressions, unbalanced parentheses, an unterminated
        // literal, unknown operators, a multi-character escape or an escape not before a wildcard,
        // IN on a literal or with an empty or non-string list, IS NULL on a literal, BETWEEN on
        // strings, JMSDestination, a keyword used as an identifier, a long literal one past the
        // maximum, and an exponent without digits.
        String[] invalid = { "str =", "i > 'a'", "str < 'b'", "'abc'", "i + 1", "NOT 5",
            "flag AND 3", "a == 1", "a = 1)", "(a = 1", "'open", "a # 1", "i NOT 5",
            "str LIKE 'a' ESCAPE 'xy'", "str LIKE 'a!' ESCAPE '!'", "str LIKE 'a!b' ESCAPE '!'",
            "3 IN ('a')", "str IN ()", "str IN (1)", "1 IS NULL", "a BETWEEN 'x' AND 'y'",
            "JMSDestination = 'x'", "and = 1", "9223372036854775808 > 1", "1e = 1" };
        // Each selector must be refused when it is compiled, before any message is matched.
        for (int i = 0; i < invalid.length; i++)
        {
            try
            {
                factory.createMessageSelector(invalid[i]);
                fail("accepted " + invalid[i]);
            }
            catch (InvalidSelectorException expected)
            {
            }
        }
    }
}
