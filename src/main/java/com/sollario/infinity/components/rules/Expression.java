/*
 * Evaluates an expression by recursive descent, with one method per precedence level from loosest
 * to tightest: parseOr, parseAnd, parseComparison, parseAdditive, parseMultiplicative, parseUnary,
 * parsePrimary. Each level parses its operands by calling the next tighter level, then loops while
 * its own operators follow, so operators on the same level group left to right. All levels share
 * the cursor pos and read tokens through peek and take, which skip whitespace first. eval resets
 * pos, parses once from the loosest level and demands that only spaces remain, so set variables
 * before calling eval.
 */
package com.sollario.infinity.components.rules;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.HashMap;

/**
 * A small evaluator for the rules in templates: numbers, variables, true/false (1/0), the
 * operators || && == != < > <= >= + - * / % and unary - and !, and parentheses. Comparisons and
 * logic give 1 or 0. An unknown variable or a malformed expression throws a RuntimeException.
 */
public class Expression {

    /**
     * Sixteen significant digits, half-even rounding. Without a MathContext, 1/3 would throw for a
     * non-terminating expansion; with it, 1/3 gives 0.3333333333333333.
     */
    protected static final MathContext MC = MathContext.DECIMAL64;

    protected final String expression;
    protected final HashMap<String, BigDecimal> variables = new HashMap<String, BigDecimal>();
    /**
     * Index of the next unread character; each parse method advances it past what it consumed.
     */
    protected int pos;

    public Expression(String expression) {
        this.expression = expression;
    }

    /**
     * Returns this so calls can be chained; a second value for the same name replaces the first,
     * and names are case-sensitive.
     */
    public Expression setVariable(String name, BigDecimal value) {
        variables.put(name, value);
        return this;
    }

    public BigDecimal eval() {
        // Resetting the cursor lets the same Expression be evaluated again, for example after
        // changing a variable.
        pos = 0;
        BigDecimal result = parseOr();
        skipSpaces();
        // Catches input that parses as a complete expression followed by more text: "1 2" reads 1,
        // then stops at '2' and throws.
        if (pos < expression.length())
            throw new RuntimeException("Unexpected '" + expression.charAt(pos) + "' at " + pos + " in: " + expression);
        return result;
    }

    protected BigDecimal parseOr() {
        BigDecimal left = parseAnd();
        while (take("||")) {
            BigDecimal right = parseAnd();
            // Both operands are evaluated before combining, so an error on the right, such as an
            // unknown variable or division by zero, throws even when the left side is already
            // true.
            left = truth(isTrue(left) || isTrue(right));
        }
        return left;
    }

    protected BigDecimal parseAnd() {
        BigDecimal left = parseComparison();
        while (take("&&")) {
            BigDecimal right = parseComparison();
            left = truth(isTrue(left) && isTrue(right));
        }
        return left;
    }

    protected BigDecimal parseComparison() {
        BigDecimal left = parseAdditive();
        while (true) {
            // Two-character operators are tested before "<" and ">" so that "<=" is not read as
            // "<" followed by "=". compareTo ignores scale, so "2.0 == 2" gives 1; chains evaluate
            // left to right, so "3 > 2 > 1" is (1 > 1), which gives 0.
            if (take("==")) left = truth(left.compareTo(parseAdditive()) == 0);
            else if (take("!=")) left = truth(left.compareTo(parseAdditive()) != 0);
            else if (take("<=")) left = truth(left.compareTo(parseAdditive()) <= 0);
            else if (take(">=")) left = truth(left.compareTo(parseAdditive()) >= 0);
            else if (take("<")) left = truth(left.compareTo(parseAdditive()) < 0);
            else if (take(">")) left = truth(left.compareTo(parseAdditive()) > 0);
            else return left;
        }
    }

    protected BigDecimal parseAdditive() {
        BigDecimal left = parseMultiplicative();
        while (true) {
            // Results are rounded to the 16 digits of MC.
            if (take("+")) left = left.add(parseMultiplicative(), MC);
            else if (take("-")) left = left.subtract(parseMultiplicative(), MC);
            else return left;
        }
    }

    protected BigDecimal parseMultiplicative() {
        BigDecimal left = parseUnary();
        while (true) {
            if (take("*")) left = left.multiply(parseUnary(), MC);
            else if (take("/")) left = left.divide(parseUnary(), MC);
            else if (take("%")) left = left.remainder(parseUnary(), MC);
            else return left;
        }
    }

    protected BigDecimal parseUnary() {
        // Unary operators bind tighter than * and /, so "-2*3" is (-2)*3; recursion allows
        // stacking, so "--2" gives 2.
        if (take("-")) return parseUnary().negate();
        if (take("+")) return parseUnary();
        // A "!" that begins "!=" is not taken as negation, so the operand is missing and
        // parsePrimary throws at that position.
        if (!peek("!=") && take("!")) return truth(!isTrue(parseUnary()));
        return parsePrimary();
    }

    protected BigDecimal parsePrimary() {
        skipSpaces();
        // A parenthesised group restarts at the loosest level, so any operator may appear inside
        // it.
        if (take("(")) {
            BigDecimal value = parseOr();
            if (!take(")"))
                throw new RuntimeException("Missing ')' in: " + expression);
            return value;
        }
        int start = pos;
        // A number is a run of digits and dots with no sign or exponent: ".5" gives 0.5, while
        // "1.2.3" is scanned whole and the BigDecimal constructor throws NumberFormatException.
        if (pos < expression.length() && (Character.isDigit(expression.charAt(pos)) || expression.charAt(pos) == '.')) {
            while (pos < expression.length() && (Character.isDigit(expression.charAt(pos)) || expression.charAt(pos) == '.'))
                pos++;
            return new BigDecimal(expression.substring(start, pos));
        }
        // Identifiers cannot begin with a digit, since the number branch takes that case first;
        // "2x" reads 2 and then stops at 'x'.
        while (pos < expression.length() && (Character.isLetterOrDigit(expression.charAt(pos)) || expression.charAt(pos) == '_'))
            pos++;
        // Nothing readable at this point, as at the end of "1 +" or in an empty expression.
        if (start == pos)
            throw new RuntimeException("Unexpected end or character at " + pos + " in: " + expression);
        String name = expression.substring(start, pos);
        // Tested before the variable lookup and case-insensitively, so "TRUE" is 1 and a variable
        // named "true" is never read.
        if (name.equalsIgnoreCase("true"))
            return BigDecimal.ONE;
        if (name.equalsIgnoreCase("false"))
            return BigDecimal.ZERO;
        BigDecimal value = variables.get(name);
        if (value == null)
            throw new RuntimeException("Unknown operator or function: " + name);
        return value;
    }

    protected boolean peek(String token) {
        skipSpaces();
        // Skips whitespace even when the token does not match, so pos can move without anything
        // being taken.
        return expression.startsWith(token, pos);
    }

    protected boolean take(String token) {
        if (peek(token)) {
            pos += token.length();
            return true;
        }
        return false;
    }

    protected void skipSpaces() {
        while (pos < expression.length() && Character.isWhitespace(expression.charAt(pos)))
            pos++;
    }

    protected static boolean isTrue(BigDecimal value) {
        // signum ignores scale, so 0.00 is false, and every nonzero value, negative ones included,
        // is true.
        return value.signum() != 0;
    }

    protected static BigDecimal truth(boolean value) {
        return value ? BigDecimal.ONE : BigDecimal.ZERO;
    }
}
