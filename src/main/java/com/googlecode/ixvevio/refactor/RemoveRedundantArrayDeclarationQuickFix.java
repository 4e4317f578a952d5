/*
 * Quick fix for the redundant array inspection that replaces an expression such as new int[]{1, 2}
 * with its bare initializer {1, 2}.
 */
package com.googlecode.ixvevio.refactor;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiNewExpression;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;

public class RemoveRedundantArrayDeclarationQuickFix implements LocalQuickFix {

    @NotNull
    public String getName() {
        return "Remove Redundant Array Declaration";
    }

    /**
     * Applies the fix to a problem found during inspection.
     */
    public void applyFix(@NotNull Project project, ProblemDescriptor descriptor) {
        // The descriptor's element is the child before '[' chosen by the inspection, so its parent
        // is the new expression; any other element would fail this cast.
        PsiNewExpression psiNewExpression = (PsiNewExpression) descriptor.getPsiElement().getParent();

        try {
            psiNewExpression.replace(psiNewExpression.getArrayInitializer());
        } catch (IncorrectOperationException e) {
            // The failure is rethrown unchecked, without the original exception attached as its
            // cause.
            throw new RuntimeException("Can't replace RedundantArray");
        }
    }

    @NotNull
    public String getFamilyName() {
        return "RefactoringHelpers";
    }

}
