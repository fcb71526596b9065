// Stand-in for the server tools' RunOnServerActionDelegate (the server tools can't be had): run
// reports on standard output the project(s) of the selection it was handed, or that there was none.
package com.ibm.etools.server.ui.internal.actions;

import java.util.Iterator;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchWindow;

public class RunOnServerActionDelegate {
    IWorkbenchWindow window;
    ISelection selection;

    public void init(IWorkbenchWindow window) {
        this.window = window;
    }

    public void selectionChanged(IAction action, ISelection selection) {
        this.selection = selection;
    }

    public void run(IAction action) {
        StringBuffer projects = new StringBuffer();
        if (selection instanceof IStructuredSelection) {
            for (Iterator it = ((IStructuredSelection) selection).iterator(); it.hasNext();) {
                Object element = it.next();
                if (element instanceof IResource)
                    projects.append(projects.length() == 0 ? "" : ", ").append(((IResource) element).getProject().getName());
            }
        }
        System.out.println(projects.length() == 0
            ? "Run on server: no project selected"
            : "Run on server: " + projects);
        System.out.flush();
    }
}
