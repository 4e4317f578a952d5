/*
 * Offers and performs an editor intention that inlines local variables passed as arguments to the
 * method call around the caret. Each argument that is a bare name of a qualifying local variable
 * is replaced with a copy of that variable's initializer, and the declaration is deleted.
 * isAvailable and invoke scan the same argument list with the same test. The action is therefore
 * offered when at least one argument qualifies, and invoke rewrites every qualifying one.
 * isUselessLocalVariable makes the decision: the variable needs exactly one reference and an
 * initializer. That initializer must be a literal, a name not written between declaration and use,
 * or another expression whose nearest code block matches the use's.
 */
package com.googlecode.ixvevio.refactor;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.Query;

import java.util.Collection;

public class InlineUselessVariablesIntention extends BaseIntention implements IntentionAction {
	
	public InlineUselessVariablesIntention() {
	}

	@Override
	public String getText() {
		return "Inline useless local variables";
	}


	@Override
	public boolean isAvailable(Project project, Editor editor, PsiFile file) {
		PsiElement element = getElement(editor, file);
		// When the caret is not inside a method call this is null and the intention is not
		// offered; invoke repeats the lookup without a null test.
		PsiMethodCallExpression psiMethodCallExpression = (PsiMethodCallExpression)getContainingElement(element, PsiMethodCallExpression.class);
		if(psiMethodCallExpression == null) {
			return false;
		}
		
		PsiExpressionList argumentList = psiMethodCallExpression.getArgumentList();
		
		PsiExpression[] expressions = argumentList.getExpressions();
		// Only bare names are considered, so in foo(x, y + 1) only x is resolved, and the first
		// qualifying argument makes the intention available.
		for(int i=0; i<expressions.length; i++) {
			PsiExpression psiExpression = expressions[i];
			if(psiExpression instanceof PsiReferenceExpression) {
				PsiReferenceExpression psiReferenceExpression = (PsiReferenceExpression)psiExpression;
				
				PsiElement psiElement = psiReferenceExpression.resolve();
				// resolve can yield a field, a parameter or null; only local variables go on to
				// the usefulness test.
				if(psiElement instanceof PsiLocalVariable) {
					PsiLocalVariable psiLocalVariable = (PsiLocalVariable)psiElement;
					if(isUselessLocalVariable(psiLocalVariable)) {
						return true;
					}
				}
			}
		}
		
		return false;
	}

	@Override
	public void invoke(Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
		PsiElement element = getElement(editor, file);
		PsiMethodCallExpression psiMethodCallExpression = (PsiMethodCallExpression)getContainingElement(element, PsiMethodCallExpression.class);
		
		PsiExpressionList argumentList = psiMethodCallExpression.getArgumentList();
		
		PsiExpression[] expressions = argumentList.getExpressions();
		// Same scan as isAvailable, but every qualifying argument is rewritten instead of stopping
		// at the first.
		for(int i=0; i<expressions.length; i++) {
			PsiExpression psiExpression = expressions[i];
			if(psiExpression instanceof PsiReferenceExpression) {
				PsiReferenceExpression psiReferenceExpression = (PsiReferenceExpression)psiExpression;
				
				PsiElement psiElement = psiReferenceExpression.resolve();
				if(psiElement instanceof PsiLocalVariable) {
					PsiLocalVariable psiLocalVariable = (PsiLocalVariable)psiElement;
					if(isUselessLocalVariable(psiLocalVariable)) {
						// Non-null here, since isUselessLocalVariable rejects a variable without
						// an initializer.
						PsiExpression initializer = psiLocalVariable.getInitializer();
						
						
						// The argument is replaced first, and with a copy, because deleting the
						// variable next removes its initializer too; int x = 5; foo(x); becomes
						// foo(5);.
						psiExpression.replace(initializer.copy());
						
						// Deleting is sound only because the search found a single reference, the
						// argument just replaced.
						psiLocalVariable.delete();
					}
				}
			}
		}

	}


	/**
	 * A variable qualifies only if it has exactly one reference and an initializer; a literal
	 * initializer always qualifies, a plain reference unless it is assigned before that use.
	 */
	private boolean isUselessLocalVariable(PsiLocalVariable psiLocalVariable) {
		Query<PsiReference> query = ReferencesSearch.search(psiLocalVariable, psiLocalVariable.getUseScope(), true);
		
		Collection<PsiReference> all = query.findAll();
		// Zero references (unused) and two or more (foo(x); bar(x);) are both rejected, since
		// inlining must rewrite exactly one use.
		if(all.size() != 1) {
			return false;
		}
		
		// If the initializer of the LocalVariable is a ReferenceExpression,
		// we don't need to check whether they are defined in the same code block.
		PsiExpression initializer = psiLocalVariable.getInitializer();
		if( initializer == null ) { // abc;
			return false;
		}
		else if(initializer instanceof PsiReferenceExpression) { // abc = foo;
			// unless foo is assigned between the declaration and the use, which would then see the new value
			return !isAssignedBetween(((PsiReferenceExpression)initializer).resolve(), initializer, all.iterator().next().getElement());
		}
		else if(initializer instanceof PsiLiteralExpression) { // abc = 67192;
			// A literal reads no other state, so it qualifies wherever the use is.
			return true;
		}
		
		// The single reference found above is the use site.
		PsiElement methodCallReference = all.iterator().next().getElement();
		
		PsiCodeBlock initializerBlock = getCodeBlock(psiLocalVariable);
		PsiCodeBlock methodCallBlock = getCodeBlock(methodCallReference);
		
		// Other initializers, such as method calls, qualify only when declaration and use share
		// their nearest code block; a declaration before an if with the use inside its braces
		// fails.
		return initializerBlock.equals(methodCallBlock);
	}


	/**
	 * Whether variable is written somewhere after from and before to, in the source text.
	 */
	private boolean isAssignedBetween(PsiElement variable, PsiElement from, PsiElement to) {
		// An initializer that does not resolve is treated as never written, so the variable still
		// qualifies.
		if(variable == null) {
			return false;
		}
		for(PsiReference reference : ReferencesSearch.search(variable, variable.getUseScope(), true).findAll()) {
			PsiElement element = reference.getElement();
			// Positions are compared by text offset, so a write at offset 120 counts for from at
			// 100 and to at 150, whatever loops surround them.
			if(element instanceof PsiExpression && com.intellij.psi.util.PsiUtil.isAccessedForWriting((PsiExpression)element)
					&& element.getTextOffset() > from.getTextOffset() && element.getTextOffset() < to.getTextOffset()) {
				return true;
			}
		}
		return false;
	}


	private PsiCodeBlock getCodeBlock(PsiElement element) {
		// Climbs parents to the nearest enclosing PsiCodeBlock, yielding null if the root is
		// passed without one.
		while (element != null && !(element instanceof PsiCodeBlock)) {
			element = element.getParent();
		}
		
		return (PsiCodeBlock)element;
	}

}
