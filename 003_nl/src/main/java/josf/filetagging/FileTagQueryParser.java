/*
 * Filters a list of file references with a boolean tag query such as "a AND (b OR c)". tokenize
 * splits the query into tags, AND, OR and parentheses. parseQuery evaluates the tokens in one pass
 * with an operator stack and an operand stack of file lists, with AND binding tighter than OR.
 * applyOperator merges the two top lists by intersection or by appending one list to the other.
 * The two public methods differ only in whether repeated files in that result are kept.
 */
package josf.filetagging;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;
import java.util.stream.Collectors;

public class FileTagQueryParser{

    /**
     * Dedupes through a HashSet, so each file appears once by TaggableFileReference equality, but
     * the order of the parsed result is lost.
     */
    public static List<TaggableFileReference> filterFiles(List<TaggableFileReference> files, String query) {
        List<TaggableFileReference> uniqueResults = new HashSet<>(parseQuery(query, files)).stream().collect(Collectors.toList());
        return uniqueResults;
    }

    /**
     * Keeps the parsed result as it is: OR appends lists, so a file tagged both "a" and "b"
     * appears twice for "a OR b".
     */
    public static List<TaggableFileReference> filterFilesNonUnique(List<TaggableFileReference> files, String query) {
        List<TaggableFileReference> results = parseQuery(query, files).stream().collect(Collectors.toList());
        return results;
    }

    /**
     * AND and OR match in any letter case; every other word, such as "ANDY", becomes a tag with
     * its case kept.
     */
    private static List<Token> tokenize(String query) {
        // Tokenize the query into tags, AND, OR, and parentheses
        List<Token> tokens = new ArrayList<>();

        // This has to happen twice for some reason
        query = query.replace("(", " ( ").replace(")", " ) ").replace("  "," ");

        // Split the query by space, so we can check if it's a AND/OR/(/) or a tag
        var parts = query.split("\\s+");

        for (String part : parts) {

            if (part.equals("(")) {
                tokens.add(new Token(TokenType.OPEN_PAREN, part));
                continue;
            }

            if (part.equals(")")) {
                tokens.add(new Token(TokenType.CLOSE_PAREN, part));
                continue;
            }

            if (part.equalsIgnoreCase("AND")) {
                tokens.add(new Token(TokenType.AND, part));
                continue;
            }

            if (part.equalsIgnoreCase("OR")) {
                tokens.add(new Token(TokenType.OR, part));
                continue;
            }

            // At this point this is a tag
            tokens.add(new Token(TokenType.TAG, part));
        }

        return tokens;
    }

    private static class Token {
        TokenType type;
        String value;

        public Token(TokenType type, String value) {
            this.type = type;
            this.value = value;
        }
    }

    private enum TokenType {
        OPEN_PAREN, CLOSE_PAREN, AND, OR, TAG;
    }

    /**
     * Evaluates while scanning instead of building a postfix form. Trace of "a AND b OR c": a is
     * pushed, AND is pushed, b is pushed; OR finds AND on top and applies it, giving a∩b; OR is
     * pushed, c is pushed; the final loop applies OR, giving a∩b followed by c's files.
     */
    private static List<TaggableFileReference> parseQuery(String query, List<TaggableFileReference> files) {
        query = query.replace("(", " ( ").replace(")", " ) ").replace("  "," ");

        List<Token> tokens = tokenize(query);
        List<TaggableFileReference> result = new ArrayList<>();
        Stack<String> operatorStack = new Stack<>();
        Stack<List<TaggableFileReference>> operandStack = new Stack<>();

        for (Token token : tokens) {
            if (token.type == TokenType.OPEN_PAREN) {
                operatorStack.push(token.value);
            } else if (token.type == TokenType.CLOSE_PAREN) {
                while (!operatorStack.isEmpty() && !operatorStack.peek().equals("(")) {
                    applyOperator(operatorStack.pop(), operandStack);
                }
                // With no matching "(" the loop above empties the operator stack, and this pop
                // then throws EmptyStackException.
                operatorStack.pop(); // pop the "("
            } else if (token.type == TokenType.AND || token.type == TokenType.OR) {
                // Only a pending AND is applied before an incoming OR; an incoming AND is always
                // pushed, and so is an OR that meets another OR.
                while (!operatorStack.isEmpty() && hasPrecedence(token.value, operatorStack.peek())) {
                    applyOperator(operatorStack.pop(), operandStack);
                }
                operatorStack.push(token.value);
            } else { // TAG
                // Each tag gets a new list from its own stream, so the in-place changes in
                // applyOperator never touch the caller's files list.
                List<TaggableFileReference> filesWithTag = files.stream().filter(file -> file.hasTag(token.value)).collect(Collectors.toList());
                operandStack.push(filesWithTag);
            }
        }

        while (!operatorStack.isEmpty()) {
            applyOperator(operatorStack.pop(), operandStack);
        }

        // Only the top list is returned; an empty operand stack gives an empty result.
        if (!operandStack.isEmpty()) {
            result.addAll(operandStack.pop());
        }

        return result;
    }

    private static void applyOperator(String operator, Stack<List<TaggableFileReference>> operandStack) {
        // An operator without two operands, as in "AND a", is dropped, and the lone operand stays
        // to become the result.
        if (operandStack.size() < 2) {
            // Not enough operands to apply the operator
            return;
        }
        // The right-hand operand is on top, so it is popped first.
        List<TaggableFileReference> operand2 = operandStack.pop();
        List<TaggableFileReference> operand1 = operandStack.pop();

        // AND keeps operand1's order and any repeats it holds; OR adds operand2's files after them
        // without removing duplicates, which is what filterFiles later dedupes.
        if (operator.equalsIgnoreCase("AND")) {
            // Intersection
            operand1.retainAll(operand2);
            operandStack.push(operand1);
        } else if (operator.equalsIgnoreCase("OR")) {
            // Union
            operand1.addAll(operand2);
            operandStack.push(operand1);
        }
    }

    // AND binds tighter than OR: a pending AND is applied before pushing an OR
    private static boolean hasPrecedence(String op1, String op2) {
        return op2.equalsIgnoreCase("AND") && op1.equalsIgnoreCase("OR");
    }

}
