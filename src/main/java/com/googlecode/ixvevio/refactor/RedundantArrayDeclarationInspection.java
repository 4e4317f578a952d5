/*
 * Reports variables initialized with an expression like new int[]{1, 2} whose array type equals
 * the declared type, and offers RemoveRedundantArrayDeclarationQuickFix. Fields are checked one at
 * a time through checkField. checkMethod walks the method's tree recursively to collect local
 * variables. Both paths share checkForRedundantArray, which returns null for a variable with
 * nothing to report; the check methods then return null instead of an empty array.
 */
package com.googlecode.ixvevio.refactor;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.psi.JavaTokenType;
import com.intellij.psi.PsiArrayType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiJavaToken;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiNewExpression;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiVariable;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RedundantArrayDeclarationInspection extends LocalInspectionTool {

	private Logger logger = Logger.getInstance(getClass().getName());

	@Override
	public boolean isEnabledByDefault() {
		return true;
	}

	@Override
	public ProblemDescriptor[] checkField(@NotNull PsiField field, @NotNull InspectionManager manager, boolean isOnTheFly) {
		ProblemDescriptor problemDescriptor = checkForRedundantArray(field, manager);
		if(problemDescriptor == null) {
			return null;
		}
		
		return new ProblemDescriptor[] {problemDescriptor};
	}
	
	@Override
	public ProblemDescriptor[] checkMethod(@NotNull PsiMethod method, @NotNull InspectionManager manager, boolean isOnTheFly) {
		List<ProblemDescriptor> result = new ArrayList<ProblemDescriptor>();
		
		searchForVariables(method, result, manager);
		
		if (result.size() == 0) {
			return null;
		}

		return result.toArray(new ProblemDescriptor[result.size()]);
	}
	
	private void searchForVariables(PsiElement element, List<ProblemDescriptor> result, InspectionManager manager) {
		// Recursion stops at a local variable, so locals nested inside another local's
		// initializer, as in an anonymous class body, are not visited.
		if (element instanceof PsiLocalVariable) {
			ProblemDescriptor problemDescriptor = checkForRedundantArray((PsiVariable) element, manager);
			if(problemDescriptor != null) {
				result.add(problemDescriptor);
			}
		}
		else {
			PsiElement[] children = element.getChildren();
			for (PsiElement child : children) {
				searchForVariables(child, result, manager);
			}
		}
	}
	
	private ProblemDescriptor checkForRedundantArray(PsiVariable variable, InspectionManager manager) {
		PsiExpression initializer = variable.getInitializer();
		if (initializer instanceof PsiNewExpression) {
			PsiNewExpression psiNewExpression = (PsiNewExpression) initializer;
			PsiType type = psiNewExpression.getType();
			PsiType variableType = variable.getType();
			// All three must hold: an array type, equality with the declared type (Object[] o =
			// new String[]{"a"} is skipped), and a brace initializer (new int[3] is skipped).
			if ((type instanceof PsiArrayType) && type.equals(variableType) && psiNewExpression.getArrayInitializer() != null) {
				PsiElement[] children = psiNewExpression.getChildren();
				
				PsiElement problemDescriptorElement = null;
				// Starting at 1 keeps children[ii - 1] in range; the child just before the first
				// '[' token is normally the element type, such as int in new int[]{1, 2}, and
				// becomes the highlighted element.
				for (int ii = 1; ii < children.length; ii++) {
					if (children[ii] instanceof PsiJavaToken) {
						PsiJavaToken javaToken = (PsiJavaToken) children[ii];
						if (javaToken.getTokenType().equals(JavaTokenType.LBRACKET)) {
							problemDescriptorElement = children[ii - 1];
							break;
						}
					}
				}
				
				// If no '[' token is found, nothing is reported.
				if (problemDescriptorElement != null) {
					// The highlighted element is a direct child of the new expression, which the
					// quick fix relies on when it takes the element's parent.
					return manager.createProblemDescriptor(problemDescriptorElement,"Remove redundant array declaration", new RemoveRedundantArrayDeclarationQuickFix(), ProblemHighlightType.LIKE_UNUSED_SYMBOL);
				}
			}
		}
		
		return null;
	}
	
    @NotNull
    public String getGroupDisplayName() {
        return "RefactoringHelpers";
    }

    @NotNull
    public String getDisplayName() {
        return "Redundant Array Declaration";
    }

    @NotNull
    public String getShortName() {
        return "RedundantArrayDeclarationInspection";
    }
	
}
