/*
 * Climbs from an element through its parents to the nearest enclosing PsiClass, or null.
 */
package com.googlecode.ixvevio.refactor;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;

public class PsiUtil {

	public static PsiClass getContainingClass(PsiElement element) {
		while (element != null && !(element instanceof PsiClass)) {
			element = element.getParent();
		}
		
		return (PsiClass) element;
	}
	
}
