/*
 * Lets a live help link deploy a workspace project. run brings the workbench window forward, asks
 * the user to pick from all workspace projects, and hands the selection to a run-on-server
 * delegate. Nothing happens when there is no active window or the dialog is cancelled.
 */
package com.ibm.etools.mft.samples.common;

import com.ibm.etools.server.ui.internal.actions.RunOnServerActionDelegate;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.help.ILiveHelpAction;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Live help action that lets the user pick a project and runs it on a server.
 *
 */
public class InitiateDeploymentAction extends Action implements ILiveHelpAction {
	public static final String copyright = "Licensed Material - Property of Example Corp. 5724-E11, 5724-E26 (c)Copyright Example Corp. 2002, 2003 - All Rights Reserved. US Government Users Restricted Rights - Use,duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$

	/**
	 * @see ILiveHelpAction#setInitializationString(String)
	 */
	public void setInitializationString(String data) {
	}

	/*
	 * @see Action#run()
	 */
	public void run() {
		// syncExec runs the body on the display thread, which the shell and dialog calls need, and
		// blocks until it finishes.
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				if (window != null) {
					Shell shell = window.getShell();
					// The window is restored and activated so the project dialog is not hidden
					// behind other windows.
					shell.setMinimized(false);
					shell.forceActive();
					ISelection selection = showProjectDialog(shell);
					// A cancelled dialog gives no selection, and nothing is deployed.
					if (selection == null) return;
					RunOnServerActionDelegate delegate = new RunOnServerActionDelegate();
					delegate.init(window);
					// The delegate receives this action and the chosen selection between init and
					// run, in that order.
					delegate.selectionChanged(InitiateDeploymentAction.this, selection);
					delegate.run(InitiateDeploymentAction.this);
				}
			}
		});
	}

	/**
	 * Returns null when the dialog closes any way other than OK.
	 */
	public ISelection showProjectDialog(Shell shell) {
		IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		ProjectSelectionDialog dialog = new ProjectSelectionDialog(shell, projects);
		if (dialog.open() == Window.OK) {
			return dialog.getSelection(); 
		} else return null;
	}
}
