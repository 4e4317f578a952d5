/*
 * Rewrites a copy of a call argument so that its text keeps its meaning inside the called method.
 * process walks the tree top-down, and fixUpReferences changes each expression. An expression
 * whose text equals another argument of the same call becomes that argument's parameter name. A
 * local with an initializer is replaced by its processed initializer. An unqualified field of
 * another class gets a qualifier. Caller parameters, and this from another class, throw
 * CantInlineException. thisClass is the class that declares the parameter and decides what counts
 * as the same class.
 */
package com.googlecode.ixvevio.refactor;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiThisExpression;
import com.intellij.util.IncorrectOperationException;

import java.util.HashMap;
import java.util.Map;

public class InlineParameterHelper {
    /**
     * Class containing the parameter being inlined; fields and this are judged against it.
     */
    private PsiClass thisClass;
    /**
     * Maps each other argument's text to its parameter name.
     */
    private Map currentParameterExpressions;

    /**
     * For call foo(x, y + 1) against parameters (a, b) with index 1, the map holds "x" to "a".
     * When the same text appears at two positions, the later position wins.
     */
    public InlineParameterHelper(PsiClass psiClass, PsiParameter[] parameters, PsiExpression[] expressions, int parameterIndex) {
        thisClass = psiClass;
        currentParameterExpressions = new HashMap();
        for (int j = 0; j < expressions.length; j++) {
            if (j!= parameterIndex && parameters[j] != null) {
                currentParameterExpressions.put(expressions[j].getText(), parameters[j].getName());
            }
        }

   }

    /**
     * Children are read from the replaced node, so substituted subtrees are also walked. The
     * returned root may be a new element, while changes further down happen in place.
     */
    PsiElement process(PsiElement exp) {
        if (exp instanceof PsiExpression) {
            exp = fixUpReferences((PsiExpression) exp);
        }
        PsiElement[] children = exp.getChildren();
        for (int i = 0; i < children.length; i++) {
            PsiElement child = children[i];
            process(child);
        }

        return exp;
    }

    private PsiExpression fixUpReferences(PsiExpression exp) {
        try {
            // Matching compares whole expression text, so an argument x matches only an expression
            // whose text is exactly x.
            String paramExpression = (String) currentParameterExpressions.get(exp.getText());
            if (paramExpression != null) {
                PsiElementFactory elementFactory = exp.getManager().getElementFactory();
                PsiExpression expressionFromText = elementFactory.createExpressionFromText(paramExpression, exp);

                PsiElement psiElement = exp.replace(expressionFromText);

                return (PsiExpression) psiElement;
            } else if (exp instanceof PsiReferenceExpression) {

                PsiReferenceExpression refExp = (PsiReferenceExpression) exp;
                PsiElement psiElement = refExp.resolve();
                if (psiElement instanceof PsiLocalVariable) {
                    PsiLocalVariable localVariable = (PsiLocalVariable) psiElement;
                    PsiExpression initializer = localVariable.getInitializer();
                    if (initializer != null) {
                        // The initializer is processed before it is substituted, so chained locals
                        // resolve fully. A local with no initializer is left unchanged.
                        psiElement = exp.replace(process(initializer.copy()));
                        return (PsiExpression) psiElement;
                    }

                } else if (psiElement instanceof PsiField) {
                    PsiField psiField = (PsiField) psiElement;
                    PsiClass containingClass = PsiUtil.getContainingClass(psiField);
                    if (!sameClass(containingClass)) {
                        // Only unqualified fields of another class are qualified. A static field
                        // gets its class's qualified name. An instance field gets the parameter
                        // that received this, e.g. count becomes p.count when this was passed for
                        // p.
                        if (refExp.getQualifierExpression() == null) {
                            boolean isStatic=psiField.getModifierList().hasModifierProperty("static");
                            PsiElementFactory elementFactory = exp.getManager().getElementFactory();
                            String qualifier = null;
                            if (isStatic) {
                                qualifier =containingClass.getQualifiedName();
                            } else {
                                qualifier = (String) currentParameterExpressions.get("this");
                                // Without an argument written as this, an instance field of
                                // another class cannot be reached from the method.
                                if (qualifier==null) throw new CantInlineException("Blah", exp);
                            }

                            if (qualifier!= null) {
                                PsiExpression expressionFromText = elementFactory.createExpressionFromText(qualifier + "." + psiField.getName(), exp);
                                psiElement = exp.replace(expressionFromText);
                                return (PsiExpression) psiElement;
                            }
                        }
                    }
                } else if (psiElement instanceof PsiParameter) {
                    // A caller's own parameter has no meaning inside the called method.
                    throw new CantInlineException("Caller includes parameter: " + ((PsiParameter) psiElement).getName(), exp);
                }
            } else if (exp instanceof PsiThisExpression) {
                // This may be passed only when the caller is in the same class as the parameter.
                PsiClass containingClass = PsiUtil.getContainingClass(exp);
                if (!sameClass(containingClass)) {
                    throw new CantInlineException("Can only pass 'this' through the same class", exp);
                }
            }
            return exp;
        } catch (IncorrectOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Classes are compared by qualified name.
     */
    private boolean sameClass(PsiClass containingClass) {
        return thisClass.getQualifiedName().equals(containingClass.getQualifiedName());
    }
}
