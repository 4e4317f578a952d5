/*
 * Per-project component that registers two intentions, inline return and inline useless variables,
 * with the project's IntentionManager when it initializes; the other lifecycle hooks do nothing.
 */
package com.googlecode.ixvevio.refactor;

import com.intellij.codeInsight.intention.IntentionManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class RefactoringHelperProjectPlugin implements ProjectComponent {

	private Project project;
	
	public RefactoringHelperProjectPlugin(Project project) {
		this.project = project;
	}
	
	@Override
	public void projectOpened() {
		
	}
	
	@Override
	public void projectClosed() {
		
	}
	
	@NonNls
	@NotNull
	@Override
	public String getComponentName() {
		return "RefactoringHelperProjectPlugin";
	}
	
	@Override
	public void initComponent() {
		// The project passed to the constructor selects which IntentionManager receives the
		// actions.
		IntentionManager intentionManager = IntentionManager.getInstance(project);
		
		intentionManager.addAction(new InlineReturnIntention());
		intentionManager.addAction(new InlineUselessVariablesIntention());
	}
	
	@Override
	public void disposeComponent() {
		
	}
	

}
