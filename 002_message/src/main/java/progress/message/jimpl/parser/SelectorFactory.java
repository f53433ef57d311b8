/*
 * Parses a selector string into an Expression tree whose match method then tests messages.
 * createMessageSelector primes a fresh parser with one token of lookahead, and the descent methods
 * from or() down to unary() build nodes from the loosest to the tightest binding. Tokens are read
 * on demand by next(), and accept, expect and string consume them. kind() gives each node a static
 * type that check() compares with what its context needs. Every failure becomes an
 * InvalidSelectorException from error(), which names the start of the offending token.
 */
package progress.message.jimpl.parser;

import java.util.HashSet;
import java.util.regex.Pattern;

import javax.jms.InvalidSelectorException;

import progress.message.jimpl.IMessageSelector;
import progress.message.jimpl.ISelectorFactory;

/**
 * Parses JMS message selectors (the SQL-92 conditional expression subset of the JMS
 * specification) into an Expression tree, by recursive descent:
 * <pre>
 * or        := and { OR and }
 * and       := not { AND not }
 * not       := NOT not | predicate
 * predicate := sum [ (= | &lt;&gt; | &lt; | &lt;= | &gt; | &gt;=) sum
 *                  | [NOT] BETWEEN sum AND sum
 *                  | [NOT] LIKE string [ESCAPE string]   (identifier only)
 *                  | [NOT] IN ( string {, string} )      (identifier only)
 *                  | IS [NOT] NULL ]                      (identifier only)
 * sum       := product { (+ | -) product }
 * product   := unary { (* | /) unary }
 * unary     := (+ | -) unary | ( or ) | literal | identifier
 * </pre>
 * Keywords are case insensitive, identifiers are not. Operand types known from the text are
 * checked, so a selector that can never be a condition is refused. A null or blank selector
 * selects every message.
 */
public class SelectorFactory implements ISelectorFactory {

    /** Token kinds. */
    private static final int EOF = 0, NAME = 1, STRING = 2, NUMBER = 3, SYMBOL = 4;

    /** Static operand kinds; an identifier may hold any. */
    private static final int ANY = 0, BOOLEAN = 1, NUMERIC = 2, TEXT = 3;

    /** The comparison operators, in the order of Expression.EQ to Expression.GE. */
    private static final String[] COMPARISONS = { "=", "<>", "<", "<=", ">", ">=" };

    /**
     * Reserved words, matched without regard to case, can't be identifiers; TRUE and FALSE are
     * taken as literals before this check is reached.
     */
    private static final String[] RESERVED = { "NOT", "AND", "OR", "BETWEEN", "LIKE", "IN", "IS",
        "NULL", "TRUE", "FALSE", "ESCAPE" };

    /**
     * The selector being parsed; a null selector is stored as the empty string.
     */
    private String text;
    /**
     * Index of the next character the tokenizer has not read.
     */
    private int pos;
    /**
     * Index where the current token begins, which error() reports.
     */
    private int start;
    /**
     * Kind of the current token; the parser looks at no more than this one token ahead.
     */
    private int token;
    /**
     * The name as written, the string without its quotes, the number's characters or the symbol.
     */
    private String tokenText;

    public SelectorFactory() {
    }

    /**
     * Each selector is parsed by a fresh instance, so one factory may serve several threads.
     */
    public IMessageSelector createMessageSelector(String selector)
        throws InvalidSelectorException {
        SelectorFactory parser = new SelectorFactory();
        // An empty text makes the first token EOF at once.
        parser.text = (selector == null) ? "" : selector;
        // Loads the first token, which every descent method expects to be ready.
        parser.next();
        if (parser.token == EOF) {
            // A selector of nothing but white space selects every message.
            return new Expression(Expression.LITERAL, null, null, Boolean.TRUE);
        }
        // The whole selector must be a condition: "a + 1" is refused, while a bare identifier
        // "flag" passes and matches only a message whose flag is Boolean true.
        Expression e = parser.check(parser.or(), BOOLEAN);
        // Tokens left over after a complete condition are refused; for "a = 1 b" the error names
        // the position of b.
        if (parser.token != EOF) {
            throw parser.error();
        }
        return e;
    }

    /**
     * The loop nests to the left, so "a OR b OR c" becomes OR(OR(a, b), c).
     */
    private Expression or() throws InvalidSelectorException {
        Expression e = and();
        while (accept("OR")) {
            e = new Expression(Expression.OR, check(e, BOOLEAN), check(and(), BOOLEAN), null);
        }
        return e;
    }

    /**
     * AND binds tighter than OR, so "a OR b AND c" parses as OR(a, AND(b, c)).
     */
    private Expression and() throws InvalidSelectorException {
        Expression e = not();
        while (accept("AND")) {
            e = new Expression(Expression.AND, check(e, BOOLEAN), check(not(), BOOLEAN), null);
        }
        return e;
    }

    private Expression not() throws InvalidSelectorException {
        if (accept("NOT")) {
            // The recursion lets "NOT NOT x" nest two NOT nodes.
            return new Expression(Expression.NOT, check(not(), BOOLEAN), null, null);
        }
        return predicate();
    }

    private Expression predicate() throws InvalidSelectorException {
        Expression e = sum();
        for (int i = 0; i < COMPARISONS.length; i++) {
            if (accept(COMPARISONS[i])) {
                Expression r = sum();
                int kl = kind(e);
                int kr = kind(r);
                // = and <> need sides of one static kind unless either is an identifier, and the
                // ordering operators need numeric or identifier sides: "x = 'a'" passes, "'a' = 1"
                // and "'a' < 'b'" fail.
                if (i < 2 ? (kl != ANY && kr != ANY && kl != kr)
                    : (kl != ANY && kl != NUMERIC || kr != ANY && kr != NUMERIC)) {
                    throw error();
                }
                // Expression.EQ + i depends on COMPARISONS listing the operators in the order of
                // the operator codes.
                return new Expression(Expression.EQ + i, e, r, null);
            }
        }
        if (accept("IS")) {
            boolean not = accept("NOT");
            expect("NULL");
            // "x IS NOT NULL" becomes NOT(IS_NULL(x)).
            return negate(not, new Expression(Expression.IS_NULL, identifier(e), null, null));
        }
        // An infix NOT is only valid before BETWEEN, LIKE or IN; any other follower is refused
        // below.
        boolean not = accept("NOT");
        if (accept("BETWEEN")) {
            check(e, NUMERIC);
            Expression low = check(sum(), NUMERIC);
            // This AND is taken here, so and() never sees it as a logical AND: sum() stops at
            // keywords.
            expect("AND");
            Expression high = check(sum(), NUMERIC);
            // "x BETWEEN 1 AND 5" becomes AND(x >= 1, x <= 5), with both comparisons sharing the
            // node x, which is therefore evaluated twice.
            return negate(not, new Expression(Expression.AND,
                new Expression(Expression.GE, e, low, null),
                new Expression(Expression.LE, e, high, null), null));
        }
        if (accept("LIKE")) {
            identifier(e);
            String pattern = string();
            String escape = accept("ESCAPE") ? string() : null;
            // The pattern is compiled once here rather than on every match.
            return negate(not, new Expression(Expression.LIKE, e, null, like(pattern, escape)));
        }
        if (accept("IN")) {
            identifier(e);
            // Equal strings in the list collapse into one set entry.
            HashSet values = new HashSet();
            expect("(");
            do {
                // string() demands a string literal, so an empty list "()" is refused.
                values.add(string());
            } while (accept(","));
            expect(")");
            return negate(not, new Expression(Expression.IN, e, null, values));
        }
        if (not) {
            throw error();
        }
        return e;
    }

    private Expression sum() throws InvalidSelectorException {
        Expression e = product();
        while (true) {
            // Only + and - reach here between operands, and "a - b - c" nests as (a - b) - c.
            int op = accept("+") ? Expression.ADD : accept("-") ? Expression.SUB : -1;
            if (op < 0) {
                return e;
            }
            e = new Expression(op, check(e, NUMERIC), check(product(), NUMERIC), null);
        }
    }

    private Expression product() throws InvalidSelectorException {
        Expression e = unary();
        while (true) {
            int op = accept("*") ? Expression.MUL : accept("/") ? Expression.DIV : -1;
            if (op < 0) {
                return e;
            }
            e = new Expression(op, check(e, NUMERIC), check(unary(), NUMERIC), null);
        }
    }

    private Expression unary() throws InvalidSelectorException {
        if (accept("+")) {
            // A unary plus adds no node; it only checks that its operand can be numeric.
            return check(unary(), NUMERIC);
        }
        if (accept("-")) {
            // a negative literal is read whole, so that the smallest long can be written
            if (token == NUMBER) {
                // Because sum() takes a minus between operands, only a leading minus reaches here;
                // "-9223372036854775808" becomes one Long, which negating 9223372036854775808
                // could not.
                return number("-" + tokenText);
            }
            return new Expression(Expression.NEG, check(unary(), NUMERIC), null, null);
        }
        if (accept("(")) {
            // Parentheses restart at or(), so any condition or sum may nest inside them.
            Expression e = or();
            expect(")");
            return e;
        }
        if (token == NUMBER) {
            return number(tokenText);
        }
        if (token == STRING) {
            return new Expression(Expression.LITERAL, null, null, string());
        }
        String name = tokenText;
        if (token == NAME && (name.equalsIgnoreCase("TRUE") || name.equalsIgnoreCase("FALSE"))) {
            next();
            // Boolean.valueOf ignores case, so "True" and "TRUE" both give true.
            return new Expression(Expression.LITERAL, null, null, Boolean.valueOf(name));
        }
        // A name starting with JMS must start with JMSX or JMS_ or be one of the header names:
        // "JMSExpiration" is refused. Symbols and EOF also fail here.
        if (token != NAME || reserved(name) || name.startsWith("JMS") && !name.startsWith("JMSX")
            && !name.startsWith("JMS_") && !Expression.HEADERS.contains(name)) {
            throw error();
        }
        next();
        return new Expression(Expression.IDENTIFIER, null, null, name);
    }

    /**
     * A literal without a decimal point or exponent is exact (a long), any other is approximate
     * (a double).
     */
    private Expression number(String s) throws InvalidSelectorException {
        Object value;
        try {
            // "12" becomes a Long, while "1.5" and "1e3" become Doubles.
            if (s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0) {
                value = Long.valueOf(s);
            } else {
                value = Double.valueOf(s);
            }
        } catch (NumberFormatException e) {
            // A literal too large for a long, or a malformed one such as "1e", fails here.
            throw error();
        }
        // The token is only moved past after conversion, so a failure names the number's own
        // position.
        next();
        return new Expression(Expression.LITERAL, null, null, value);
    }

    /**
     * Turns a LIKE pattern into a regular expression: _ is any one character, % any sequence,
     * and the escape character makes the next _, % or escape character literal.
     */
    private Pattern like(String pattern, String escape) throws InvalidSelectorException {
        // An escape must be exactly one character long.
        if (escape != null && escape.length() != 1) {
            throw error();
        }
        StringBuffer re = new StringBuffer();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            // With escape "!", the pattern "10!%" gives the regular expression 10\% and so matches
            // only the literal text "10%".
            if (escape != null && c == escape.charAt(0)) {
                // An escape as the pattern's last character has nothing to escape and is refused.
                if (++i == pattern.length()) {
                    throw error();
                }
                c = pattern.charAt(i);
                if (c != '_' && c != '%' && c != escape.charAt(0)) {
                    throw error();
                }
            } else if (c == '%') {
                re.append(".*");
                continue;
            } else if (c == '_') {
                re.append('.');
                continue;
            }
            // Every character that is neither letter nor digit is preceded by a backslash, so
            // "a.b%" becomes a\.b.* and the dot matches only itself.
            if (!Character.isLetterOrDigit(c)) {
                re.append('\\');
            }
            re.append(c);
        }
        // DOTALL lets _ and % match line terminators as well; Expression uses matches(), so the
        // whole value must fit the pattern.
        return Pattern.compile(re.toString(), Pattern.DOTALL);
    }

    /**
     * Comparisons, logic, LIKE, IN and IS_NULL nodes are Boolean; NEG and the operators from ADD
     * on are numeric.
     */
    private static int kind(Expression e) {
        switch (e.op) {
        case Expression.IDENTIFIER:
            return ANY;
        case Expression.LITERAL:
            return (e.value instanceof Boolean) ? BOOLEAN
                : (e.value instanceof String) ? TEXT : NUMERIC;
        case Expression.NEG:
            return NUMERIC;
        default:
            return (e.op >= Expression.ADD) ? NUMERIC : BOOLEAN;
        }
    }

    /**
     * Returns its argument so calls can wrap a node inline; identifiers pass any required kind.
     */
    private Expression check(Expression e, int kind) throws InvalidSelectorException {
        int k = kind(e);
        if (k != ANY && k != kind) {
            throw error();
        }
        return e;
    }

    private Expression identifier(Expression e) throws InvalidSelectorException {
        // LIKE, IN and IS NULL need an identifier on the left, so "'abc' LIKE 'a%'" is refused.
        if (e.op != Expression.IDENTIFIER) {
            throw error();
        }
        return e;
    }

    private static Expression negate(boolean not, Expression e) {
        return not ? new Expression(Expression.NOT, e, null, null) : e;
    }

    private static boolean reserved(String name) {
        for (int i = 0; i < RESERVED.length; i++) {
            if (RESERVED[i].equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private String string() throws InvalidSelectorException {
        if (token != STRING) {
            throw error();
        }
        String s = tokenText;
        next();
        return s;
    }

    private void expect(String s) throws InvalidSelectorException {
        if (!accept(s)) {
            throw error();
        }
    }

    /**
     * Moves past the current token when it is the given symbol or keyword.
     */
    private boolean accept(String s) throws InvalidSelectorException {
        // Symbols must match exactly and names ignore case, so "and" is taken as AND, but a quoted
        // 'AND' never is, because it is a STRING token.
        if (token == SYMBOL ? tokenText.equals(s) : token == NAME && tokenText.equalsIgnoreCase(s)) {
            next();
            return true;
        }
        return false;
    }

    /**
     * Reads the next token: a name, a quoted string ('' stands for a quote), a number or a symbol.
     */
    private void next() throws InvalidSelectorException {
        int len = text.length();
        while (pos < len && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
        // Set after skipping white space, so errors name the token and not the space before it.
        start = pos;
        if (pos == len) {
            token = EOF;
            tokenText = "";
            return;
        }
        char c = text.charAt(pos);
        // Java identifier rules apply, so names may start with $ or _ and contain digits after the
        // first character.
        if (Character.isJavaIdentifierStart(c)) {
            while (pos < len && Character.isJavaIdentifierPart(text.charAt(pos))) {
                pos++;
            }
            token = NAME;
            tokenText = text.substring(start, pos);
        } else if (c == '\'') {
            StringBuffer s = new StringBuffer();
            while (true) {
                // A string with no closing quote is refused.
                if (++pos == len) {
                    throw error();
                }
                c = text.charAt(pos);
                // In 'it''s', the second of two quotes is skipped and one quote kept, giving it's;
                // a single quote ends the string.
                if (c == '\'' && (++pos == len || text.charAt(pos) != '\'')) {
                    break;
                }
                s.append(c);
            }
            token = STRING;
            tokenText = s.toString();
        } else if (Character.isDigit(c)
                   || c == '.' && pos + 1 < len && Character.isDigit(text.charAt(pos + 1))) {
            digits();
            if (pos < len && text.charAt(pos) == '.') {
                pos++;
                digits();
            }
            // The exponent is read even without digits; "1e" then fails when number() converts it.
            if (pos < len && Character.toUpperCase(text.charAt(pos)) == 'E') {
                pos++;
                if (pos < len && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
                    pos++;
                }
                digits();
            }
            token = NUMBER;
            tokenText = text.substring(start, pos);
        } else {
            // Two-character operators are tried first, so "<=" is never split into "<" and "=".
            String two = text.substring(pos, Math.min(pos + 2, len));
            if (two.equals("<>") || two.equals("<=") || two.equals(">=")) {
                pos += 2;
            } else if ("=<>+-*/(),".indexOf(c) >= 0) {
                pos++;
            } else {
                throw error();
            }
            token = SYMBOL;
            tokenText = text.substring(start, pos);
        }
    }

    private void digits() {
        while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
            pos++;
        }
    }

    /**
     * Callers throw what this returns, and the position is the start of the current token.
     */
    private InvalidSelectorException error() {
        return new InvalidSelectorException("Invalid message selector at position " + start
                                            + ": " + text);
    }
}
