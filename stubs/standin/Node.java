// Stands in for the IDE's Java PSI: one element of the tree, made by Fake.node as the PSI interface of
// its kind. Members that the interface names differently are reached by name through Fake.
package standin;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.*;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.tree.IElementType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each node holds its kind, leaf text, parent and children, and every query walks that tree. Text
 * joins the leaves, an offset sums the lengths of earlier siblings, parts are found by child kind,
 * and a reference searches the enclosing blocks, methods and classes.
 */
public class Node {
    private static final Map<String, PsiType> classTypes = new HashMap<String, PsiType>();
    private static final String PUNCTUATION = "( LPARENTH ) RPARENTH { LBRACE } RBRACE [ LBRACKET ] RBRACKET ; SEMICOLON , COMMA . DOT"
            + " = EQ += PLUSEQ -= MINUSEQ *= ASTERISKEQ /= DIVEQ %= PERCEQ == EQEQ != NE < LT > GT <= LE >= GE + PLUS - MINUS * ASTERISK / DIV % PERC && ANDAND || OROR";

    Class<?> kind;
    /** A leaf's source text; null for an element made of children. */
    String text;
    Node parent;
    List<Node> kids = new ArrayList<Node>();

    public String getText() {
        if (text != null) return text;
        StringBuilder b = new StringBuilder();
        for (Node kid : kids) b.append(kid.getText());
        return b.toString();
    }

    public Node getParent() {
        return parent;
    }

    public List<Node> getChildren() {
        return kids;
    }

    public Node getPrevSibling() {
        int i = parent == null ? -1 : parent.kids.indexOf(this);
        return i > 0 ? parent.kids.get(i - 1) : null;
    }

    public Project getProject() {
        return Ide.ide.project;
    }

    public PsiManager getManager() {
        return Ide.ide.psiManager;
    }

    public Node getContainingFile() {
        return parent == null ? this : parent.getContainingFile();
    }

    /**
     * For a named element such as a method, the IDE gives the offset of its name. This stub gives
     * the offset where the element's text starts.
     */
    public int getTextOffset() {
        if (parent == null) return 0;
        int offset = parent.getTextOffset();
        for (int i = 0; i < parent.kids.indexOf(this); i++) offset += parent.kids.get(i).getText().length();
        return offset;
    }

    public TextRange getRangeInElement() {
        return new TextRange(0, getText().length());
    }

    public SearchScope getUseScope() {
        return new LocalSearchScope((PsiElement) this);
    }

    public Node findElementAt(int offset) {
        for (Node kid : kids) {
            int length = kid.getText().length();
            if (offset < length) return kid.text != null ? kid : kid.findElementAt(offset);
            offset -= length;
        }
        return null;
    }

    /** A detached copy that keeps this element's parent as its context. */
    public Node copy() {
        Node copy = Fake.node(kind);
        copy.text = text;
        copy.parent = parent;
        for (Node kid : kids) {
            Node kidCopy = kid.copy();
            kidCopy.parent = copy;
            copy.kids.add(kidCopy);
        }
        return copy;
    }

    public Node replace(Node element) {
        Node copy = element.copy();
        copy.parent = parent;
        int i = parent == null ? -1 : parent.kids.indexOf(this);
        if (i >= 0) parent.kids.set(i, copy);
        return copy;
    }

    /** Inserts a copy of element after anchor, on a line of its own when anchor is followed by white space. */
    public Node addAfter(Node element, Node anchor) {
        Node copy = element.copy();
        copy.parent = this;
        int i = kids.indexOf(anchor) + 1;
        kids.add(i, copy);
        if (i + 1 < kids.size() && kids.get(i + 1) instanceof PsiWhiteSpace) kids.add(i, kids.get(i + 1).copy());
        return copy;
    }

    /** Removes this element as the IDE would: a list element with one comma, a statement with its line. */
    public void delete() {
        if (this instanceof PsiLocalVariable && parent instanceof PsiDeclarationStatement) {
            parent.delete();
            return;
        }
        List<Node> siblings = parent.kids;
        int from = siblings.indexOf(this), to = from + 1;
        if (parent instanceof PsiExpressionList || parent instanceof PsiParameterList) {
            int next = skipWhiteSpace(to, 1), previous = skipWhiteSpace(from - 1, -1);
            if (next < siblings.size() && ",".equals(siblings.get(next).text)) to = skipWhiteSpace(next + 1, 1);
            else if (previous >= 0 && ",".equals(siblings.get(previous).text)) from = previous;
        } else if (this instanceof PsiStatement && from > 0 && siblings.get(from - 1) instanceof PsiWhiteSpace) {
            from--;
        }
        siblings.subList(from, to).clear();
    }

    private int skipWhiteSpace(int i, int step) {
        while (i >= 0 && i < parent.kids.size() && parent.kids.get(i) instanceof PsiWhiteSpace) i += step;
        return i;
    }

    /** Children of the given kind, and with all set, their descendants too. */
    List<Node> kids(Class<?> kind, boolean all) {
        List<Node> found = new ArrayList<Node>();
        for (Node kid : kids) {
            if (kind.isInstance(kid)) found.add(kid);
            if (all) found.addAll(kid.kids(kind, true));
        }
        return found;
    }

    private Node kid(Class<?> kind) {
        List<Node> found = kids(kind, false);
        return found.isEmpty() ? null : found.get(0);
    }

    public String getName() {
        List<Node> names = kids(PsiIdentifier.class, false);
        return names.isEmpty() ? null : names.get(names.size() - 1).text;
    }

    /**
     * Gives the bare name, without the package that the IDE's qualified name includes.
     */
    public String getQualifiedName() {
        return getName();
    }

    public Node getModifierList() {
        return kid(PsiModifierList.class);
    }

    /**
     * Only this element's own children are checked, so this answers on a modifier list but gives
     * false on a method, field or class, whose modifiers sit one level down. The IDE answers on
     * both.
     */
    public boolean hasModifierProperty(String name) {
        for (Node kid : kids) if (name.equals(kid.text)) return true;
        return false;
    }

    public List<Node> getParameters() {
        return kids(PsiParameter.class, false);
    }

    public int getParameterIndex(Node parameter) {
        return getParameters().indexOf(parameter);
    }

    public Node getBody() {
        return kid(PsiCodeBlock.class);
    }

    public List<Node> getStatements() {
        return kids(PsiStatement.class, false);
    }

    public Node getLBrace() {
        return kids.get(0);
    }

    public List<Node> getDeclaredElements() {
        return kids(PsiLocalVariable.class, false);
    }

    public Node getArgumentList() {
        return kid(PsiExpressionList.class);
    }

    public List<Node> getExpressions() {
        return kids(PsiExpression.class, false);
    }

    public Node getInitializer() {
        return kid(PsiExpression.class);
    }

    public Node getLExpression() {
        return getExpressions().get(0);
    }

    public IElementType getOperationTokenType() {
        return kid(PsiJavaToken.class).getTokenType();
    }

    public Node getRExpression() {
        List<Node> sides = getExpressions();
        return sides.size() > 1 ? sides.get(1) : null;
    }

    public Node getArrayInitializer() {
        return kid(PsiArrayInitializerExpression.class);
    }

    public Node getQualifierExpression() {
        return kids.get(0) instanceof PsiExpression ? kids.get(0) : null;
    }

    public Node getElement() {
        return this;
    }

    public IElementType getTokenType() {
        String name = this instanceof PsiIdentifier ? "IDENTIFIER" : this instanceof PsiKeyword ? text.toUpperCase() + "_KEYWORD" : null;
        String[] punctuation = PUNCTUATION.split(" ");
        for (int i = 0; name == null && i < punctuation.length; i += 2) if (punctuation[i].equals(text)) name = punctuation[i + 1];
        // Every other literal, such as 1.5 or 10L, gets INTEGER_LITERAL here, where the IDE gives
        // DOUBLE_LITERAL or LONG_LITERAL.
        if (name == null) name = text.startsWith("\"") ? "STRING_LITERAL" : text.startsWith("'") ? "CHARACTER_LITERAL" : "INTEGER_LITERAL";
        try {
            return (IElementType) JavaTokenType.class.getField(name).get(null);
        } catch (Exception e) {
            throw new IllegalStateException("no token type for " + text);
        }
    }

    /** A variable's declared type, or the type that a new expression creates. */
    public PsiType getType() {
        // Only variables and new expressions are covered here. Other expressions have no type
        // child, so this throws NullPointerException where the IDE gives the expression's type.
        if (!(this instanceof PsiNewExpression)) return type(kid(PsiTypeElement.class).getText());
        String created = "";
        for (Node kid : kids.subList(1, kids.size())) {
            if (kid instanceof PsiArrayInitializerExpression) break;
            if ("[".equals(kid.text)) created += "[]";
            else if (created.isEmpty() && !(kid instanceof PsiWhiteSpace)) created = kid.getText();
        }
        return type(created);
    }

    static PsiType type(String name) {
        name = name.replaceAll("\\s", "");
        if (name.endsWith("[]")) return new PsiArrayType(type(name.substring(0, name.length() - 2)));
        try {
            if (name.equals(name.toLowerCase())) return (PsiType) PsiType.class.getField(name.toUpperCase()).get(null);
        } catch (Exception e) {
            // not a primitive: a class type
        }
        if (!classTypes.containsKey(name)) classTypes.put(name, Fake.of(PsiType.class, new ClassType(name)));
        return classTypes.get(name);
    }

    /** What a name refers to: a local declared before it, a parameter, a member, a project class. */
    public Node resolve() {
        String name = getName();
        boolean call = parent instanceof PsiMethodCallExpression;
        Node qualifier = getQualifierExpression();
        if (qualifier != null) {
            Node target = qualifier.resolve();
            if (target != null && !(target instanceof PsiClass)) target = Ide.ide.findClass(target.getType().getCanonicalText());
            return target == null ? null : target.member(name, call);
        }
        for (Node from = this, scope = parent; scope != null; from = scope, scope = scope.parent) {
            List<Node> found = new ArrayList<Node>();
            if (scope instanceof PsiCodeBlock) {
                int before = scope.kids.indexOf(from);
                for (Node statement : scope.kids.subList(0, before < 0 ? scope.kids.size() : before)) {
                    found.addAll(statement.kids(PsiLocalVariable.class, false));
                }
            } else if (scope instanceof PsiMethod) {
                found = scope.kid(PsiParameterList.class).getParameters();
            } else if (scope instanceof PsiClass) {
                found.add(scope.member(name, call));
            }
            for (Node variable : found) if (variable != null && variable.getName().equals(name)) return variable;
        }
        return Ide.ide.findClass(name);
    }

    private Node member(String name, boolean method) {
        // Members match by name alone, so among overloads the first declared wins. The IDE picks
        // an overload by its arguments.
        for (Node member : kids(method ? PsiMethod.class : PsiField.class, false)) {
            if (member.getName().equals(name)) return member;
        }
        return null;
    }

    public String toString() {
        return kind.getSimpleName() + ":" + getText();
    }

    /** A class type, equal to another of the same name. */
    public static class ClassType {
        private final String name;

        ClassType(String name) {
            this.name = name;
        }

        public String getPresentableText() {
            return name;
        }

        public String getCanonicalText() {
            return name;
        }

        public boolean equals(Object other) {
            return other instanceof PsiType && ((PsiType) other).getCanonicalText().equals(name);
        }

        public int hashCode() {
            return name.hashCode();
        }
    }
}
