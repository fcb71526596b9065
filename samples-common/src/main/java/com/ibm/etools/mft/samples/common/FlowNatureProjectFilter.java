package com.ibm.etools.mft.samples.common;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * This is a filter for projects in the current set, which only shows those
 * which have the message flow nature. Projects whose nature cannot be
 * determined are still shown.
 */
class FlowNatureProjectFilter extends ViewerFilter {

	static final String flowNatureId = "com.ibm.etools.mft.flow.messageflownature";
	static final String msetNatureId = "com.ibm.etools.msg.validation.msetnature"; //$NON-NLS-1$

	private final ProjectSelectionDialog dialog;

	FlowNatureProjectFilter(ProjectSelectionDialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * Elements that are not IProject fail the cast, are caught, and stay shown.
	 */
	public boolean select(Viewer viewer, Object parent, Object element) {
		boolean selected = true;
		try {
			IProject project = (IProject)element;
			// A project without the message flow nature yields null and is filtered out.
			IProjectNature nature = project.getNature(flowNatureId);
			selected = (nature!=null);
		} catch (Exception e) {
			// The nature could not be read (for example the project
			// is closed), so the project is not filtered out.
		}
		return selected;
	}
}
