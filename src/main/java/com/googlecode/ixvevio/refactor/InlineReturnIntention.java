/*
 * Removes a local variable whose only uses are plain assignment statements and a single return.
 * Each assignment becomes a return of its right-hand side. isAvailable resolves the variable at
 * the caret, and checkLocalVariable validates it and stores it in a field that invoke reads, so
 * invoke relies on a prior successful isAvailable. Example: "int r = 0; if (c) r = 1; return r;"
 * becomes "if (c) return 1; return 0;".
 */
package com.googlecode.ixvevio.refactor;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaTokenType;
import com.intellij.psi.PsiAssignmentExpression;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionStatement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiReturnStatement;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.Query;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class InlineReturnIntention extends BaseIntention {

    /**
     * Variable accepted by the last successful checkLocalVariable; read by invoke.
     */
    private PsiLocalVariable psiLocalVariable;

    public InlineReturnIntention() {
        super();
    }

    @NotNull
    public String getText() {
        return "Replace this variable with returns";
    }

    @NotNull
    public String getFamilyName() {
        return "RefactoringHelpers";
    }


    /**
     * Accepts a caret on the variable's name in its declaration or on any reference that resolves
     * to a local.
     */
    public boolean isAvailable(Project project, Editor editor, PsiFile psifile) {
        PsiElement elem = getElement(editor, psifile);
        if (elem instanceof PsiIdentifier) {
            elem = elem.getParent();
            if (elem instanceof PsiLocalVariable) {
                return checkLocalVariable((PsiLocalVariable) elem);
            } else if (elem instanceof PsiReferenceExpression) {
                PsiReferenceExpression psiReferenceExpression = (PsiReferenceExpression) elem;
                PsiElement element = psiReferenceExpression.resolve();
                if (element instanceof PsiLocalVariable) {
                    return checkLocalVariable((PsiLocalVariable) element);
                }
            }
        }
        return false;
    }


    public void invoke(Project project, Editor editor, PsiFile psifile) throws IncorrectOperationException {
        try {


            PsiManager manager = psiLocalVariable.getManager();
            PsiElementFactory elementFactory = manager.getElementFactory();
            Query<PsiReference> query = ReferencesSearch.search(psiLocalVariable, psiLocalVariable.getUseScope(), false);
            Collection<PsiReference> all = query.findAll();
            for (PsiReference ref : all) {
                // The check already required every reference to be a reference expression, so this
                // cast holds.
                PsiReferenceExpression refExp = (PsiReferenceExpression) ref;
                PsiElement refParent = refExp.getParent();
                if (refParent instanceof PsiAssignmentExpression) {

                    PsiAssignmentExpression assExp = (PsiAssignmentExpression) refParent;
                    // The check ensured each assignment is a statement of its own, so its parent
                    // is an expression statement.
                    PsiExpressionStatement assStat = (PsiExpressionStatement) refParent.getParent();
                    PsiExpression rExpression = assExp.getRExpression();
                    // An assignment with no right-hand side yields "return null;".
                    String returnValue = rExpression == null ? "null" : rExpression.getText();
                    PsiStatement statementFromText = elementFactory.createStatementFromText("return " + returnValue + ";", refParent);
                    assStat.replace(statementFromText);
                } else if (refParent instanceof PsiReturnStatement) {
                    PsiExpression initializer = psiLocalVariable.getInitializer();
                    // Without an initializer there is no value to return, so the return statement
                    // is deleted.
                    if (initializer == null) {
                        refParent.delete();
                        continue;
                    }
                    // The single return of the variable now returns the initializer's text.
                    PsiStatement statementFromText = elementFactory.createStatementFromText("return " + initializer.getText() + ";", refParent);
                    refParent.replace(statementFromText);

                }

            }
            // The declaration is deleted last, after its initializer text has been used.
            psiLocalVariable.delete();
        } catch (IncorrectOperationException e) {
            throw new RuntimeException(e);
        }


    }

    /**
     * Accepts only if every reference is a return or a plain assignment statement to the variable
     * and exactly one is a return.
     * Example: "int r = 0; if (c) r = 1; return r;" qualifies; any "foo(r)" rejects it.
     */
    private boolean checkLocalVariable(PsiLocalVariable psiLocalVariable) {

        // Counts returns of the variable. Each other reference must be a plain assignment.
        int returnCount = 0;
        Query<PsiReference> query = ReferencesSearch.search(psiLocalVariable, psiLocalVariable.getUseScope(), true);
        Collection<PsiReference> all = query.findAll();
        for (PsiReference ref : all) {
            if (ref instanceof PsiReferenceExpression) {


                PsiReferenceExpression refExp = (PsiReferenceExpression) ref;
                PsiElement refParent = refExp.getParent();
                if (refParent instanceof PsiReturnStatement) {
                    returnCount = returnCount + 1;
                } else if (refParent instanceof PsiAssignmentExpression && refParent.getParent() instanceof PsiExpressionStatement
                        && ((PsiAssignmentExpression) refParent).getLExpression() == refExp
                        && ((PsiAssignmentExpression) refParent).getOperationTokenType() == JavaTokenType.EQ) {
                    // plain assignments to the variable are allowed, each a statement of its own
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
        // Zero returns or several returns reject the variable. The field is set only when the
        // variable is accepted.
        if (returnCount ==1) {
            this.psiLocalVariable = psiLocalVariable;
            return true;
        }

        return false;
    }


}
