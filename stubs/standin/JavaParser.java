// Stands in for the IDE's Java parser: builds the PSI tree of the Java that the stand-in covers
// (classes, fields, methods, blocks, locals, expression statements, return, if/else and the
// expressions in them, compound assignment too), with a leaf for every token and every run of
// white space.
package standin;

import com.intellij.psi.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits the text into tokens with one regular expression, then parses by recursive descent, with
 * current as the element that new nodes join. open and close move current down and up the tree.
 * wrap pushes the last child into a new parent, so operators stay left-associative, one OPERATORS
 * level per precedence.
 */
class JavaParser {
    private static final Pattern TOKEN = Pattern.compile("\\s+|//.*|/\\*(?s:.*?)\\*/|[\\w$]+|\"(\\\\.|[^\"\\\\])*\"|'(\\\\.|[^'\\\\])*'"
            + "|[=!<>+\\-*/%]=|&&|\\|\\||\\S");
    private static final List<String> KEYWORDS = Arrays.asList(("class void boolean byte char short int long float double"
            + " public protected private static final abstract synchronized new return if else this true false null").split(" "));
    private static final String LOCAL_TYPES = " boolean byte char short int long float double final ";
    private static final String MODIFIERS = " public protected private static final abstract synchronized ";
    private static final String[] OPERATORS = {" || ", " && ", " == != ", " < > <= >= ", " + - ", " * / % "};

    private final Runnable expressions = new Runnable() {
        public void run() {
            expression();
        }
    };
    private final List<String> tokens = new ArrayList<String>();
    private int position;
    private Node current;

    private JavaParser(String text, Node root) {
        Matcher m = TOKEN.matcher(text);
        while (m.find()) tokens.add(m.group());
        current = root;
    }

    static Node file(String text) {
        JavaParser parser = new JavaParser(text, Fake.node(PsiJavaFile.class));
        while (!parser.peek(0).isEmpty()) parser.typeDeclaration();
        parser.whiteSpace();
        return parser.current;
    }

    /** An expression or statement made from text, whose context is the given element. */
    static Node fragment(String text, boolean statement, Node context) {
        JavaParser parser = new JavaParser(text, Fake.node(PsiJavaFile.class));
        if (statement) parser.statement();
        else parser.expression();
        // Text left over after one expression or statement fails with IllegalArgumentException,
        // where the IDE's PsiElementFactory throws IncorrectOperationException.
        if (!parser.peek(0).isEmpty()) parser.fail();
        Node made = parser.current.kids.get(parser.current.kids.size() - 1);
        made.parent = context;
        return made;
    }

    private static boolean isWhiteSpace(String token) {
        return Character.isWhitespace(token.charAt(0)) || token.startsWith("//") || token.startsWith("/*");
    }

    /** The n-th token from here that is not white space; "" at the end. */
    private String peek(int n) {
        for (int i = position; i < tokens.size(); i++) {
            if (!isWhiteSpace(tokens.get(i)) && n-- == 0) return tokens.get(i);
        }
        return "";
    }

    private boolean isName(String token) {
        return !token.isEmpty() && Character.isJavaIdentifierStart(token.charAt(0)) && !KEYWORDS.contains(token);
    }

    private void whiteSpace() {
        while (position < tokens.size() && isWhiteSpace(tokens.get(position))) {
            String token = tokens.get(position++);
            add(token.startsWith("/") ? PsiComment.class : PsiWhiteSpace.class).text = token;
        }
    }

    private Node add(Class<?> kind) {
        Node node = Fake.node(kind);
        node.parent = current;
        current.kids.add(node);
        return node;
    }

    private void leaf() {
        whiteSpace();
        if (position == tokens.size()) fail();
        String token = tokens.get(position++);
        add(KEYWORDS.contains(token) ? PsiKeyword.class : isName(token) ? PsiIdentifier.class : PsiJavaToken.class).text = token;
    }

    private void expect(String token) {
        if (!peek(0).equals(token)) fail();
        leaf();
    }

    private void open(Class<?> kind) {
        whiteSpace();
        current = add(kind);
    }

    private void close() {
        current = current.parent;
    }

    /** Puts the element just parsed inside a new element of the given kind. */
    private void wrap(Class<?> kind) {
        Node inner = current.kids.remove(current.kids.size() - 1);
        current = add(kind);
        inner.parent = current;
        current.kids.add(inner);
    }

    private void fail() {
        String before = String.join("", tokens.subList(0, Math.min(position, tokens.size())));
        int line = before.split("\n", -1).length;
        throw new IllegalArgumentException("line " + line + ": the stand-in Java parser does not cover '" + peek(0) + "' here");
    }

    private void typeDeclaration() {
        open(PsiClass.class);
        modifiers();
        expect("class");
        name();
        expect("{");
        while (!peek(0).equals("}")) member();
        expect("}");
        close();
    }

    private void member() {
        int k = 0;
        while (!"(=;".contains(peek(k))) k++;
        boolean method = peek(k).equals("(");
        open(method ? PsiMethod.class : PsiField.class);
        modifiers();
        type();
        name();
        if (method) {
            open(PsiParameterList.class);
            list("(", ")", new Runnable() {
                public void run() {
                    open(PsiParameter.class);
                    type();
                    name();
                    close();
                }
            });
            close();
            block();
        } else {
            initializer();
            expect(";");
        }
        close();
    }

    private void modifiers() {
        open(PsiModifierList.class);
        while (MODIFIERS.contains(" " + peek(0) + " ")) leaf();
        close();
    }

    private void type() {
        open(PsiTypeElement.class);
        leaf();
        while (peek(0).equals("[")) {
            leaf();
            expect("]");
        }
        close();
    }

    private void name() {
        if (!isName(peek(0))) fail();
        leaf();
    }

    private void initializer() {
        if (peek(0).equals("=")) {
            leaf();
            expression();
        }
    }

    private void block() {
        open(PsiCodeBlock.class);
        expect("{");
        while (!peek(0).equals("}")) statement();
        expect("}");
        close();
    }

    private void statement() {
        String token = peek(0);
        if (token.equals("{")) {
            open(PsiBlockStatement.class);
            block();
        } else if (token.equals("return")) {
            open(PsiReturnStatement.class);
            leaf();
            if (!peek(0).equals(";")) expression();
            expect(";");
        } else if (token.equals("if")) {
            open(PsiIfStatement.class);
            leaf();
            expect("(");
            expression();
            expect(")");
            statement();
            if (peek(0).equals("else")) {
                leaf();
                statement();
            }
        } else if (LOCAL_TYPES.contains(" " + token + " ") || isName(token) && (isName(peek(1)) || peek(1).equals("[") && peek(2).equals("]"))) {
            open(PsiDeclarationStatement.class);
            open(PsiLocalVariable.class);
            modifiers();
            type();
            name();
            initializer();
            close();
            expect(";");
        } else {
            open(PsiExpressionStatement.class);
            expression();
            expect(";");
        }
        close();
    }

    private void expression() {
        binary(0);
        if (peek(0).matches("[-+*/%]?=")) {
            wrap(PsiAssignmentExpression.class);
            leaf();
            expression();
            close();
        }
    }

    private void binary(int level) {
        if (level == OPERATORS.length) {
            primary();
            return;
        }
        binary(level + 1);
        while (OPERATORS[level].contains(" " + peek(0) + " ")) {
            // The IDE parses a chain on one precedence level, such as a + b + c, as a single
            // PsiPolyadicExpression. This stub nests two-operand PsiBinaryExpression nodes
            // instead, as ((a + b) + c).
            wrap(PsiBinaryExpression.class);
            leaf();
            binary(level + 1);
            close();
        }
    }

    private void primary() {
        String token = peek(0);
        if (token.equals("(")) {
            open(PsiParenthesizedExpression.class);
            leaf();
            expression();
            expect(")");
        } else if (token.equals("this")) {
            open(PsiThisExpression.class);
            leaf();
        } else if (token.equals("new")) {
            newExpression();
        } else if (token.equals("{")) {
            arrayInitializer();
        } else if (isName(token)) {
            open(PsiReferenceExpression.class);
            leaf();
        } else if (token.matches("[\\d\"'].*|true|false|null")) {
            open(PsiLiteralExpression.class);
            leaf();
        } else {
            fail();
        }
        close();
        while (true) {
            if (peek(0).equals(".") && peek(1).equals("class")) {
                wrap(PsiClassObjectAccessExpression.class);
                leaf();
                leaf();
            } else if (peek(0).equals(".")) {
                wrap(PsiReferenceExpression.class);
                leaf();
                name();
            } else if (peek(0).equals("(")) {
                wrap(PsiMethodCallExpression.class);
                arguments();
            } else {
                break;
            }
            close();
        }
    }

    private void arguments() {
        open(PsiExpressionList.class);
        list("(", ")", expressions);
        close();
    }

    private void newExpression() {
        open(PsiNewExpression.class);
        leaf();
        if (isName(peek(0))) {
            open(PsiJavaCodeReferenceElement.class);
            name();
            close();
        } else {
            leaf();
        }
        if (peek(0).equals("(")) arguments();
        while (peek(0).equals("[")) {
            leaf();
            if (!peek(0).equals("]")) expression();
            expect("]");
        }
        if (peek(0).equals("{")) {
            arrayInitializer();
            close();
        }
    }

    private void arrayInitializer() {
        open(PsiArrayInitializerExpression.class);
        list("{", "}", expressions);
    }

    /** Elements between open and close, separated by commas. */
    private void list(String open, String close, Runnable element) {
        expect(open);
        for (boolean first = true; !peek(0).equals(close); first = false) {
            if (!first) expect(",");
            element.run();
        }
        expect(close);
    }
}
