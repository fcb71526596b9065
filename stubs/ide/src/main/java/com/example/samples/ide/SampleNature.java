package com.example.samples.ide;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

/**
 * The message flow and message set project natures the example declares. They only mark a
 * project: no builders to add or remove.
 */
public class SampleNature implements IProjectNature {
    IProject project;

    public void configure() {
        // a marker nature: nothing to set up
    }

    public void deconfigure() {
        // a marker nature: nothing to take down
    }

    public IProject getProject() {
        return project;
    }

    public void setProject(IProject project) {
        this.project = project;
    }
}
