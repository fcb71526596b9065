/*
 * Wizard page that lists the sample configuration elements it is given and lets the user pick one.
 * The table has a name column and a description column, resized by packColumns whenever the table
 * resizes or the page becomes visible. Picking a row passes the element to the owning wizard
 * through setInitializationData and marks the page complete. The last accepted selection is kept
 * in a static field shared by every instance of the page.
 */
package com.ibm.etools.mft.samples.common;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class SampleSelectionPage extends WizardPage {
	/**
	 * Static, so it outlives the page and is shared by all instances; holds the last selection the
	 * wizard accepted.
	 */
	static IStructuredSelection selection;

	IExecutableExtension wizard;
	IConfigurationElement samples[];

	TableViewer viewer;
	Table table;

	public SampleSelectionPage(IExecutableExtension wizard, IConfigurationElement samples[]) {
		super("selectionPage"); //$NON-NLS-1$
		setTitle(SamplesPlugin.getResourceString("loadSamplesWizard.page0.option1.label")); //$NON-NLS-1$
		setDescription(SamplesPlugin.getResourceString("loadSamplesWizard.page0.description")); //$NON-NLS-1$
		// Stays incomplete until a sample is chosen, so the wizard cannot move past this page
		// before then.
		setPageComplete(false);
		this.wizard = wizard;
		this.samples = samples;
	}

	public void createControl(Composite parent) {

		Composite container = new Composite(parent, SWT.NONE);

		GridLayout layout;
		container.setLayout(layout = new GridLayout());
		layout.numColumns = 1;

		Label label = new Label(container, SWT.LEFT);
		label.setText(SamplesPlugin.getResourceString("loadSamplesWizard.page0.sample.label")); //$NON-NLS-1$
		label.setLayoutData(new GridData());

		table = new Table(container, SWT.FULL_SELECTION | SWT.BORDER);
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		new TableColumn(table, SWT.NONE); // name
		new TableColumn(table, SWT.NONE); // description
		// Recomputes column widths on every resize so the description column keeps filling the
		// space.
		table.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				packColumns();
			}
		});

		viewer = new TableViewer(table);
		viewer.setContentProvider(new IStructuredContentProvider() {
			public Object[] getElements(Object input) {
				// Always the constructor's array, whatever input is set.
				return samples;
			}
			public void inputChanged(Viewer v, Object old, Object n) {
			}
			public void dispose() {}
		});
		// Reuses ProjectLabelProvider, which reads the same name and description attributes and
		// shows the sample icon in column 0.
		viewer.setLabelProvider(new ProjectLabelProvider());
		viewer.setSorter(new ViewerSorter() {
			public int compare(Viewer viewer, Object one, Object other) {
				try {
					// Orders rows by their name attribute using the collator; if a cast or the
					// comparison throws, the default comparison is used.
					String oneName = ((IConfigurationElement)one).getAttribute("name"); //$NON-NLS-1$
					String otherName = ((IConfigurationElement)other).getAttribute("name"); //$NON-NLS-1$
					return getCollator().compare(
						oneName,
						otherName);
				} catch (Exception e) {
					return super.compare(viewer, one, other);
				}
			}
		});		
		viewer.setInput(samples);
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				try {
					IStructuredSelection sel = (IStructuredSelection)event.getSelection();
					// The chosen sample is handed to the wizard before the page is marked
					// complete. If this throws, the page becomes incomplete and the static selection
					// is not changed.
					wizard.setInitializationData((IConfigurationElement)sel.getFirstElement(), null, null);
					setPageComplete(true);
					selection = sel;
				} catch (Exception e) {
					// Any failure, including a row that is not a configuration element, leaves the
					// page incomplete and prints the error to standard error.
					setPageComplete(false);
					System.err.println(e);
				}
			}
		}
		);
		setControl(container);
	}

	public void setVisible(boolean visible) {
		// Columns are packed only once the page is shown, when the table has its real client area.
		super.setVisible(visible);
		if (visible) {
			packColumns();
		}
	}

	void packColumns() {
		// Column 0 is fitted to its content first because column 1's width is derived from it; a
		// client width of 500 with column 0 packed to 120 gives the description column 500 - 120 -
		// 8 = 372.
		table.getColumn(0).pack();
		// the description column takes the remaining width
		table.getColumn(1).setWidth(table.getClientArea().width - table.getColumn(0).getWidth() - 8);
		// The two columns are sized to the client width, so the horizontal bar is hidden.
		table.getHorizontalBar().setVisible(false);
	}
}
