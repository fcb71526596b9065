/*
 * Dialog that lists the projects handed to the constructor, keeping only those with either of two
 * project natures and sorting them by name. The OK button starts disabled and is enabled only
 * while the table has a non-empty selection. That selection is stored in a field that callers read
 * through getSelection. The selection listener uses okButton, which createButton assigns when
 * JFace builds the button bar after the dialog area; user selection events arrive only after that.
 */
package com.ibm.etools.mft.samples.common;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.model.WorkbenchLabelProvider;

class ProjectSelectionDialog extends Dialog {

	IProject[] projects;
	/**
	 * Last selection reported by the table; null until the user selects something.
	 */
	ISelection selection;
	Button okButton;

	/**
	 * @param parentShell org.eclipse.swt.widgets.Shell
	 */
	public ProjectSelectionDialog(Shell parentShell, IProject[] projects) {
		super(parentShell);
		this.projects = projects;
	}
	
	public ISelection getSelection() {
		return selection;
	}
	public Control createDialogArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		parent.getShell().setText(getString("projectDialog.windowsTitle")); //$NON-NLS-1$
		gridLayout.numColumns = 1;
		composite.setLayout(gridLayout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		Label label = new Label(composite, SWT.NONE);
		label.setText(getString("projectDialog.label")); //$NON-NLS-1$
		label.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER));

		TableViewer v = new TableViewer(composite, SWT.BORDER);
		GridData data;
		v.getTable().setLayoutData(data = new GridData(GridData.FILL_BOTH));
		// Sizes the table to about seven rows high and twice that wide; an item height of 18 gives
		// 126 by 252 pixels.
		data.heightHint = v.getTable().getItemHeight() * 7;
		data.widthHint = data.heightHint * 2;

		v.setContentProvider(new IStructuredContentProvider() {
			public Object[] getElements(Object input) {
				// Always returns the constructor's array, whatever input is set, so setInput only
				// triggers the refresh.
				return projects;
			}
			public void inputChanged(Viewer v, Object old, Object n) {
			}
			public void dispose() {}
		});
		v.setLabelProvider(new WorkbenchLabelProvider());
		v.setSorter(new ViewerSorter() {
			public int compare(Viewer viewer, Object one, Object another) {
				// Sorts by project name with the sorter's collator; if a cast or the comparison
				// throws, the default sorter comparison is used instead.
				try {
					IProject projectOne = (IProject)one;
					IProject projectTwo = (IProject)another;
					return getCollator().compare(
						projectOne.getName(),
						projectTwo.getName());
				} catch (Exception e) {
					return super.compare(viewer, one, another);
				}
			}
		});
		// only message flow and message set projects are offered
		v.addFilter(new ViewerFilter() {
			static final String flowNatureId = "com.ibm.etools.mft.flow.messageflownature";
			static final String msetNatureId = "com.ibm.etools.msg.validation.msetnature";
			public boolean select(
				Viewer viewer,
				Object parentElement,
				Object element) {
				// A project whose nature lookup throws is kept in the list rather than hidden.
				try {
					IProject project = (IProject)element;
					return (
						project.getNature(flowNatureId) != null
							|| project.getNature(msetNatureId) != null);
				} catch (Exception e) {
					return true;
				}
			}
		});
		v.setInput(projects);
		v.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// Stores the selection and sets OK in one step; deselecting everything disables OK
				// again.
				okButton.setEnabled(!(selection = event.getSelection()).isEmpty());
			}
		});
		return composite;
	}
	public Button createButton(
		Composite parent,
		int id,
		String label,
		boolean defaultButton) {
		Button button = super.createButton(parent, id, label, defaultButton);
		// OK is disabled as soon as it exists, so the dialog cannot be confirmed before a project
		// is picked.
		if (id == Dialog.OK) {
			okButton = button;
			okButton.setEnabled(false);
		}
		return button;
	}
	/**
	 * A key missing from the plugin bundle comes back unchanged as the displayed text.
	 */
	String getString(String key) {
		return SamplesPlugin.getResourceString(key);
	}
}
