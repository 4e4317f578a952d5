/*
 * Inlines a method parameter into its method. The action finds the parameter under the caret, or
 * hands the event to a wrapped action if there is none. inlineParameter collects the argument at
 * the parameter's position from every call of the method, rewrites a copy of each with
 * InlineParameterHelper, highlights the arguments and the parameter, and asks the user to confirm
 * or to pick among differing expressions. invoke then runs as one write command: it substitutes
 * the expression or declares a local, and deletes the arguments, the parameter and caller locals
 * left unreferenced. The fields written by inlineParameter carry state into invoke, so invoke must
 * run after it.
 */
package com.googlecode.ixvevio.refactor;

import com.intellij.codeInsight.highlighting.HighlightManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.EditorColors;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassObjectAccessExpression;
import com.intellij.psi.PsiDeclarationStatement;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiParameterList;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.ListSelectionModel;

public class InlineParameterAction extends AnAction {

    private Logger logger = Logger.getInstance(this.getClass().getName());
    /**
     * Holds the original argument from each call, then the parameter itself last. It is cleared at
     * the start of each inlineParameter run and deleted in invoke.
     */
    private List<PsiElement> elementsToDelete = new ArrayList<PsiElement>();
    /**
     * Method that declares the parameter. inlineParameter sets it and invoke reads it.
     */
    private PsiMethod method;
    private String parameterName;
    /**
     * Action run when the caret is not on a handled parameter; null when the no-argument
     * constructor is used.
     */
    private AnAction inlineAction;
    /**
     * Argument text chosen as the replacement: the only distinct expression, or the one picked in
     * the dialog.
     */
    private String selectedReplacementExpression;

    public InlineParameterAction() {
        super();
    }

    public InlineParameterAction(AnAction action) {
        inlineAction = action;
    }

    /**
     * combine joins its two strings with "+", so this prints "expression = 3+5".
     */
    private void demonstrate() {
        combine("3", "5");
    }

    private void combine(String one, String two) {
        printExpression(one + "+" + two);
    }

    private void printExpression(String s) {
        System.out.println("expression = " + s);
    }

    /**
     * parameterName is set only by inlineParameter, so the text names the last parameter
     * processed.
     */
    public String getText() {
        return "Inline Parameter '" + parameterName + "'";
    }

    @Override
    public void actionPerformed(AnActionEvent anActionEvent) {
        // tryProcess returns true once it finds a parameter, even if inlineParameter later stops
        // at an error or a cancel; the fallback is used only when nothing was found.
        if (! tryProcess(anActionEvent) && inlineAction != null) {
            inlineAction.actionPerformed(anActionEvent);
        }
    }

    private boolean tryProcess(AnActionEvent anActionEvent) {
        DataContext dataContext = anActionEvent.getDataContext();
        Project project = (Project) dataContext.getData("project");
        if (project == null) return false;
        // Commits pending edits so the PSI tree matches the editor text before the caret is mapped
        // to an element.
        PsiDocumentManager.getInstance(project).commitAllDocuments();
        final Editor editor = (Editor) dataContext.getData("editor");
        if (editor == null) {
            return false;
        }
        final PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
        if (psiFile == null) {
            return false;
        }
        PsiParameter param = getParameter(editor, psiFile);
        if (param == null) return false;
        inlineParameter(editor, param, psiFile);
        return true;

    }

    /**
     * Validates every call site and builds the replacement text. It confirms with the user, then
     * runs invoke in an undoable write command. Any rejected call site stops the process before
     * anything changes.
     */
    private void inlineParameter(Editor editor, PsiParameter param, PsiFile psiFile) {
        Project project = param.getProject();
        parameterName = param.getName();
        PsiClass thisClass = PsiUtil.getContainingClass(param);
        PsiElement parent = param.getParent();
        // Parameters whose parent is not a parameter list are ignored without a message.
        if (! (parent instanceof PsiParameterList)) return;
        PsiParameterList paramList = (PsiParameterList) parent;
        method = (PsiMethod) paramList.getParent();
        Query<PsiReference> query = ReferencesSearch.search(method, method.getUseScope(), true);
        Collection<PsiReference> all = query.findAll();
        int referencesCount = all.size();
        // A method with no callers gives nothing to inline from, so an error dialog is shown.
        if (referencesCount == 0) {
            errorMessage("Can't inline parameter " + parameterName + " as method " + method.getName() + " is not called.", project);
            return;
        }
        // The instance can run more than once, so arguments left from an earlier run are dropped
        // here.
        elementsToDelete.clear();

        PsiParameter[] parameters = paramList.getParameters();
        // The index selects the matching argument in each call, e.g. index 1 takes y from foo(x,
        // y).
        int parameterIndex = paramList.getParameterIndex(param);
        // Duplicate rewritten texts collapse, so calls foo(1) and foo(1) count as one expression.
        Set<String> replacementExpressions = new HashSet<String>();
        EditorColorsManager editorColorsManager = EditorColorsManager.getInstance();
        TextAttributes attributes = editorColorsManager.getGlobalScheme().getAttributes(EditorColors.SEARCH_RESULT_ATTRIBUTES);
        for (PsiReference reference : all) {
            try {
                PsiElement referenceElement = reference.getElement();
                PsiElement refParent = referenceElement.getParent();
                // A reference that is not the callee of a method call aborts the whole action
                // without a message.
                if (! (refParent instanceof PsiMethodCallExpression)) return;
                PsiMethodCallExpression callExp = (PsiMethodCallExpression) refParent;
                PsiExpressionList arguments = callExp.getArgumentList();
                PsiExpression[] expressions = arguments.getExpressions();
                // A call with fewer arguments than the parameter's position also aborts silently.
                if (expressions.length > parameterIndex) {
                    PsiExpression exp = expressions[parameterIndex];
                    InlineParameterHelper inlineParameterHelper = new InlineParameterHelper(thisClass, parameters, expressions, parameterIndex);
                    // The helper rewrites a copy, so the caller's source stays intact. The
                    // original argument is queued for deletion.
                    PsiExpression psiElement = (PsiExpression) inlineParameterHelper.process(exp.copy());
                    String expString = psiElement.getText();
                    replacementExpressions.add(expString);
                    elementsToDelete.add(exp);
                } else {
                    return;
                }
            } catch (CantInlineException e) {
                HighlightManager highlightManager = HighlightManager.getInstance(project);
                highlightManager.addOccurrenceHighlights(editor, new PsiElement[]{e.getPsiElement()}, attributes, true, null);
                errorMessage("Can't inline parameter " + param.getName() + " - " + e.getMessage(), project);
                WindowManager.getInstance().getStatusBar(project).setInfo("Press Escape to remove the highlighting");
                return;
            }
        }
        // The parameter goes in last so it is highlighted and deleted together with the arguments.
        elementsToDelete.add(param);
        PsiElement[] elementsToHighlight = elementsToDelete.toArray(new PsiElement[elementsToDelete.size()]);
        HighlightManager highlightManager = HighlightManager.getInstance(project);
        highlightManager.addOccurrenceHighlights(editor, elementsToHighlight, attributes, true, null);
        MessageDialog dialog;
        String[] options=null;
        String message;
        // Several distinct texts become list options for the user. Otherwise the single text is
        // preselected, and the count is of references, e.g. three calls all passing x read "(3
        // occurrences)".
        if (replacementExpressions.size() > 1) {
            message = "Parameter " + parameterName + " has multiple expressions.  Please choose the expression to inline.";
            options=replacementExpressions.toArray(new String[0]);
        } else {
            selectedReplacementExpression = replacementExpressions.iterator().next();
            message =  "Inline parameter " + parameterName + " with the expression '" + selectedReplacementExpression + "' (" + referencesCount + (referencesCount == 1 ? " occurrence)" : " occurrences)") + "?";
        }
        dialog = new MessageDialog("Inline Variable", message, "refactoring.inlineParameter", "OptionPane.questionIcon", options, true, project, ListSelectionModel.SINGLE_SELECTION);

        dialog.show();

        // On cancel, the highlights stay until Escape, and nothing is changed.
        if (! dialog.isOK()) {
            WindowManager.getInstance().getStatusBar(project).setInfo("Press Escape to remove the highlighting");
            return;
        }

        if (replacementExpressions.size() > 1) {
            selectedReplacementExpression = dialog.getSelectedListOption();
            // With several options, an empty or missing selection ends without changes.
            if (selectedReplacementExpression == null || selectedReplacementExpression.length()==0) {
                return;
            }
        }
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    invoke(project, editor, psiFile);
                } catch (IncorrectOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        // The command wraps the write action, so the whole edit is one named undoable step.
        CommandProcessor.getInstance().executeCommand(project, new Runnable() {
            public void run() {
                ApplicationManager.getApplication().runWriteAction(runnable);
            }
        }, "Inline " + parameterName, null);


    }

    /**
     * Shows a modal error dialog with no list options.
     */
    private void errorMessage(String message, Project project) {
        MessageDialog messageDialog = new MessageDialog("Inline Variable",message, "refactoring.inlineVariable", "OptionPane.errorIcon", null, false, project, ListSelectionModel.SINGLE_SELECTION);
        messageDialog.show();
    }

    /**
     * On an identifier, its parent is tested. Otherwise the previous sibling is tested, which
     * catches a caret just after the name, such as on the following comma or parenthesis. Returns
     * null unless the element found is a PsiParameter.
     */
    protected PsiParameter getParameter(Editor editor, PsiFile psiFile) {
        PsiElement elem = getElement(editor, psiFile);
        if (elem instanceof PsiIdentifier) {
            elem = elem.getParent();
        } else if (elem != null) {
            elem = elem.getPrevSibling();
        }
        if (elem instanceof PsiParameter) {
            return (PsiParameter) elem;
        }
        return null;

    }

    /**
     * Maps the caret offset to the leaf PSI element at that position.
     */
    protected PsiElement getElement(Editor editor, PsiFile psiFile) {
        int offset = editor.getCaretModel().getOffset();
        return psiFile.findElementAt(offset);
    }

    public void invoke(Project project, Editor editor, PsiFile psiFile) throws IncorrectOperationException {
        // Looks up the parameter at the caret again, so the caret must still be where
        // inlineParameter found it.
        PsiParameter param = getParameter(editor, psiFile);
        PsiManager manager =  method.getManager();
        PsiElementFactory elementFactory = manager.getElementFactory();
        Query<PsiReference> query = ReferencesSearch.search(param, param.getUseScope(), true);
        Collection<PsiReference> all = query.findAll();

        // The chosen text is parsed in the method's context so its names resolve there.
        PsiExpression replacementExpression = elementFactory.createExpressionFromText(selectedReplacementExpression, method);
        if (shouldInlineReplacement(replacementExpression, all.size())) {
            for (PsiReference reference : all) {
                PsiElement elem = reference.getElement();
                elem.replace(replacementExpression.copy());
            }


        } else {
            // With several uses of a non-trivial expression, one local is declared as the body's
            // first statement instead, e.g. "int n = a + b;", so existing uses of the name stay
            // valid.
            String replacementStatement = param.getType().getPresentableText() + " " + param.getName() + " = " + selectedReplacementExpression + ";";
            PsiStatement assignment = elementFactory.createStatementFromText(replacementStatement, method);
            method.getBody().addAfter(assignment,method.getBody().getLBrace());
        }
        logger.info("deleting elements");
        for (PsiElement psiElement : elementsToDelete) {
            logger.info("elementToDelete = " + psiElement);
            // The enclosing method is found before deletion, while the element still has parents.
            PsiMethod methodForElement = getContainingMethod(psiElement);
            // Only the locals that the deleted element used, and in turn those that their
            // initializers use, can have lost their last reference.
            Set<PsiElement> released = new HashSet<PsiElement>();
            // What the element references must be gathered before delete detaches it.
            addReferencedElements(psiElement, released);
            psiElement.delete();
            // An argument in a field initializer has no calling method, and so no locals.
            if (methodForElement == null) continue;
            // Only top-level statements of the calling method's body are examined.
            PsiStatement[] statements = methodForElement.getBody().getStatements();
            if (psiElement instanceof PsiExpression) {
                // remove local variables in the calling method that are no longer referenced
                for (int i = statements.length-1; i >=0; i--) {
                    PsiStatement statement = statements[i];
                    if (statement instanceof PsiDeclarationStatement) {
                        PsiDeclarationStatement dec = (PsiDeclarationStatement) statement;
                        PsiElement[] declaredElements = dec.getDeclaredElements();
                        // Only declarations of exactly one local variable are considered.
                        if (declaredElements.length == 1 && declaredElements[0] instanceof PsiLocalVariable) {
                            PsiLocalVariable psiLocalVariable = (PsiLocalVariable) declaredElements[0];
                            Query<PsiReference> localRefs = ReferencesSearch.search(psiLocalVariable, psiLocalVariable.getUseScope(), true);
                            // A local is removed only if the deleted code used it and no
                            // references remain.
                            if (released.contains(psiLocalVariable) && (localRefs == null || localRefs.findAll().size()==0)) {
                                addReferencedElements(psiLocalVariable, released);
                                psiLocalVariable.delete();
                            }


                        }
                    }
                }

            }

        }

    }

    /**
     * Inlines for one use, or for several uses when the expression is a class literal or a
     * reference. For example, x used twice is inlined, while a + b used twice goes to a local.
     * Zero uses also take the local path.
     */
    private boolean shouldInlineReplacement(PsiExpression replacementExpression, int size) {
        return (size ==1 || (size> 1 && (replacementExpression instanceof PsiClassObjectAccessExpression || replacementExpression instanceof PsiReferenceExpression)));
    }

    /**
     * Adds what every reference expression in element, or element itself, refers to.
     */
    private void addReferencedElements(PsiElement element, Set<PsiElement> found) {
        // Recursion covers nested references, e.g. a + b.c adds the targets of a, b.c and b.
        if (element instanceof PsiReferenceExpression) found.add(((PsiReferenceExpression) element).resolve());
        for (PsiElement child : element.getChildren()) addReferencedElements(child, found);
    }

    /**
     * Returns null when no method encloses the element, such as in a field initializer.
     */
    public PsiMethod getContainingMethod(PsiElement psiElement) {
        while (psiElement != null && ! (psiElement instanceof PsiMethod)) {
            psiElement= psiElement.getParent();
        }

        return (PsiMethod) psiElement;
    }



}
