/*
 * Application component that, on initialization, replaces the IDE action registered under the id
 * "Inline" with an InlineParameterAction wrapping the original, and restores the original on
 * disposal. It also supplies the redundant array inspection to the IDE.
 */
package com.googlecode.ixvevio.refactor;

import com.intellij.codeInspection.InspectionToolProvider;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.diagnostic.Logger;

import org.jetbrains.annotations.NotNull;

public class RefactoringHelperPlugin implements ApplicationComponent, InspectionToolProvider {
	private Logger logger = Logger.getInstance(getClass().getName());

    
    @NotNull
    public String getComponentName() {
        return "RefactoringHelperPlugin";
    }
    
    
    private AnAction inlineAction;
    


    public void initComponent() {
		ActionManager amgr = ActionManager.getInstance();
		// The original action is kept in a field so disposeComponent can register it again.
		inlineAction = amgr.getAction("Inline");
		
		AnAction newAction = new InlineParameterAction(inlineAction);
		
		// The id is unregistered before registering, since ActionManager holds one action per id.
		amgr.unregisterAction("Inline");
		amgr.registerAction("Inline", newAction);
    	
    }

    public void disposeComponent() {
		ActionManager amgr = ActionManager.getInstance();
		
		amgr.unregisterAction("Inline");
		amgr.registerAction("Inline", inlineAction);
    }


	@Override
	public Class[] getInspectionClasses() {
		return new Class[] {RedundantArrayDeclarationInspection.class};
	}
    
}
