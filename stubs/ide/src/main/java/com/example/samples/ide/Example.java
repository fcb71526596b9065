package com.example.samples.ide;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.internal.ide.model.WorkbenchAdapterBuilder;

import com.ibm.etools.mft.samples.common.CreateQueueWizard;
import com.ibm.etools.mft.samples.common.CreateRuntimeResourcesWizard;
import com.ibm.etools.mft.samples.common.InitiateDeploymentAction;

/**
 * The IDE's part for the samples plug-in: creates the workspace projects and opens the screen of
 * a job (E1 queue wizard, E2 runtime resources wizard, E3 deploy action in a workbench window).
 */
public class Example {

    public static final String SAMPLES_ID = "com.ibm.etools.mft.samples.common";
    public static final String FLOW_NATURE = "com.ibm.etools.mft.flow.messageflownature";
    public static final String MSET_NATURE = "com.ibm.etools.msg.validation.msetnature";

    /** Workspace projects: name and nature (null for none). */
    static final String[][] PROJECTS = {
        {"OrderRoutingFlows", FLOW_NATURE},
        {"OrderMessageSet", MSET_NATURE},
        {"OrderRoutingJava", null},
        {"Notes", null},
    };

    public static void run(String job) throws Exception {
        prepare();
        if ("E3".equals(job)) {
            runDeployAction();
            return;
        }
        Display display = Display.getDefault();
        Shell shell = new Shell(display);
        IWizard wizard = "E2".equals(job) ? (IWizard) new CreateRuntimeResourcesWizard() : new CreateQueueWizard();
        new WizardDialog(shell, wizard).open();
        shell.dispose();
        display.dispose();
    }

    /**
     * Has the compatibility layer create the samples plug-in object, registers the IDE's adapters
     * (labels of workspace resources) as the IDE's advisor does, and creates the projects.
     */
    public static void prepare() throws CoreException {
        Platform.getPlugin(SAMPLES_ID);
        WorkbenchAdapterBuilder.registerAdapters();
        createProjects();
    }

    /** Creates and opens the example projects that do not exist yet, with their natures. */
    public static void createProjects() throws CoreException {
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        for (String[] p : PROJECTS) {
            IProject project = root.getProject(p[0]);
            if (!project.exists())
                project.create(null);
            if (!project.isOpen())
                project.open(null);
            if (p[1] != null && !project.hasNature(p[1])) {
                IProjectDescription description = project.getDescription();
                description.setNatureIds(new String[] {p[1]});
                project.setDescription(description, null);
            }
        }
    }

    /** Starts the workbench and runs the deploy live help action once its window is open. */
    static void runDeployAction() {
        runInWorkbench(new Runnable() {
            public void run() {
                new InitiateDeploymentAction().run();
            }
        });
        Display.getDefault().dispose();
    }

    /**
     * Starts the workbench (a minimal advisor: one window, no perspective), runs the work in the UI
     * thread once the window is open, then closes the workbench.
     */
    public static void runInWorkbench(final Runnable work) {
        final Display display = PlatformUI.createDisplay();
        PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
            public String getInitialWindowPerspectiveId() {
                return null;
            }

            public void postStartup() {
                display.asyncExec(new Runnable() {
                    public void run() {
                        try {
                            work.run();
                        } finally {
                            PlatformUI.getWorkbench().close();
                        }
                    }
                });
            }
        });
    }
}
