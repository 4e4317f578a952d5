/*
 * Unchecked exception that carries a message and the PSI element that blocked inlining, so that
 * element can be highlighted.
 */
package com.googlecode.ixvevio.refactor;

import com.intellij.psi.PsiElement;

public class CantInlineException extends RuntimeException {
	private PsiElement psiElement;

	public CantInlineException(String s, PsiElement psiElement) {
		super(s);
		this.psiElement = psiElement;
	}

	public PsiElement getPsiElement() {
		return psiElement;
	}
}
