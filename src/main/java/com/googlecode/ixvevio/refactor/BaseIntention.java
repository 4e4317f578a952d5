/*
 * Base for intention actions. It gives a fixed family name, runs each action inside a write
 * action, and finds the PSI element under the caret.
 */
package com.googlecode.ixvevio.refactor;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public abstract class BaseIntention implements IntentionAction {
	protected Logger logger = Logger.getInstance(this.getClass().getName());

	@NotNull
	public String getFamilyName() {
		return "RefactoringHelpers";
	}

	/**
	 * Tests elem itself first, then each parent in turn. Returns null if elem is null or no
	 * ancestor is an instance of requiredClass.
	 */
	protected PsiElement getContainingElement(PsiElement elem, Class requiredClass) {
		while (elem != null && !(requiredClass.isAssignableFrom(elem.getClass()))) {
			elem = elem.getParent();
		}

		return elem;
	}

	protected PsiElement getElement(Editor editor, PsiFile psiFile) {
		int offset = editor.getCaretModel().getOffset();

		return psiFile.findElementAt(offset);
	}

	public boolean startInWriteAction() {
		return true;
	}
}
