/*
 * Wizard page that shows the queues a sample needs and asks for the name of the queue manager to
 * create them in. The constructor reads the local queue manager names once, so the combo's choices
 * stay fixed for the page's life. createControl must run before the combo or table is used;
 * setVisible then fills the table from the current sample's "queue" children each time the page is
 * shown. Every edit or selection in the combo makes the container re-check isPageComplete, and
 * getQmgrName hands the chosen text back to the wizard.
 */
package com.ibm.etools.mft.samples.common;

import com.ibm.mq.util.win32.GetQMNames;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class CreateQueueWizardPage extends WizardPage {
    
    AbstractSamplesWizard wizard;
    
    public static final String copyright = 
    	"Licensed Material - Property of IBM 5724-E11, 5724-E26 (c)Copyright IBM Corp. " +
    	"2002, 2003 - All Rights Reserved. " + 
    	"US Government Users Restricted Rights - Use,duplication or disclosure restricted " + 
    	"by GSA ADP Schedule Contract with IBM Corp.";

	/**
	 * Stays null until createControl runs, which is why isPageComplete and getQmgrName both test
	 * it before reading its text.
	 */
	Combo combo            = null;
	String[] qmgrNames;
	
	TableViewer viewer;
	Table table;
    
public CreateQueueWizardPage(AbstractSamplesWizard wizard) {
	super(CreateQueueWizardPage.class.getName());

	setTitle(wizard.getString("queueWizard.page2.title"));
	setDescription(wizard.getString("queueWizard.page2.description"));
	
	try {
		// Throwable is caught, not just Exception, so errors as well as exceptions leave the page
		// usable with an empty combo in which a name can still be typed.
		qmgrNames = GetQMNames.getQMNames();
	} catch (Throwable t) {
		qmgrNames = new String[0];
		SamplesPlugin.log(this.getClass().getName() + ": getting qm names: " + t.toString());
	}
	this.wizard = wizard;
}


public void createControl(Composite mainParent) {
	// Two-column layout holding, from top to bottom:
	//   queue table
	//   gap
	//   qmgr label and combo
	Composite parent = new Composite(mainParent, SWT.NULL);
	GridLayout layout = new GridLayout();
	layout.numColumns = 2;
	parent.setLayout(layout);
	GridData gd;
	
	Label label = new Label(parent, SWT.NONE);
	label.setLayoutData(gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL|
			                              GridData.VERTICAL_ALIGN_CENTER));
	gd.horizontalSpan = 2;
	label.setText(wizard.getString("queueWizard.page2.queues.label"));
	table = new Table(parent, SWT.HIDE_SELECTION | SWT.BORDER);
	table.setLayoutData(gd = new GridData(GridData.FILL_BOTH));
	gd.horizontalSpan = 2;

	// Add two columns
	new TableColumn(table, SWT.NONE);
	new TableColumn(table, SWT.NONE);
	// Re-sizing the columns on every resize keeps the second column filling whatever width the
	// first leaves.
	table.addControlListener(new ControlAdapter() {
		public void controlResized(ControlEvent e) {
			packColumns();
		}
	});
	viewer = new TableViewer(table);
	viewer.setContentProvider(new IStructuredContentProvider() {
		public Object[] getElements(Object inputElement) {
			// Any input that is not an IConfigurationElement array shows as an empty table instead
			// of failing.
			try {
				return (IConfigurationElement[])inputElement;
			}
			catch (ClassCastException ex) {
			}
			return new Object[0];
		}
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
		public void dispose() {
		}
	});
	viewer.setLabelProvider(new QueueLabelProvider());
	viewer.setSorter(new ViewerSorter() {
		public int compare(Viewer viewer, Object o1, Object o2) {
			try {
				// Rows sort by the element's text value; if either value is null the
				// NullPointerException is swallowed and the default comparison decides.
				return ((IConfigurationElement)o1).getValue().compareTo(
				       ((IConfigurationElement)o2).getValue());
			}
			catch (NullPointerException ex) {
			}
			return super.compare(viewer, o1, o2);
		}
	});
	// Starts empty; the real queue list arrives in setVisible once a sample is known.
	viewer.setInput(new IConfigurationElement[0]);

	// insert a gap
	Label gap = new Label(parent, SWT.SEPARATOR|SWT.HORIZONTAL);
	gap.setLayoutData(gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL|
			                            GridData.VERTICAL_ALIGN_CENTER));
	gd.horizontalSpan = 2;
	// The hidden separator still takes up its row, so it only adds space between the table and the
	// combo.
	gap.setVisible(false);

	label = new Label(parent, SWT.NONE);
	label.setLayoutData(gd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING|
			                              GridData.VERTICAL_ALIGN_CENTER));
	label.setText(wizard.getString("queueWizard.page2.qmgr.label"));
	combo = new Combo(parent, SWT.NONE);
	combo.setLayoutData(gd = new GridData(GridData.FILL_HORIZONTAL|
	                                      GridData.VERTICAL_ALIGN_CENTER));
    for (int i=0; i<qmgrNames.length; i++) {
    	combo.add(qmgrNames[i]);
    }
    // With two or more names nothing is chosen, so the page stays incomplete until a name is
    // picked or typed.
    if (qmgrNames.length==1) {
    	// preselect the only queue manager
    	combo.setText(qmgrNames[0]);
    }
    combo.addSelectionListener(new SelectionAdapter() {
    	public void widgetSelected(SelectionEvent e) {
			getContainer().updateButtons();
    	}
    });
	// Typing fires only the modify listener, so both listeners are needed to re-check completeness
	// for selected and typed names alike.
	combo.addModifyListener(new ModifyListener() {
		public void modifyText(ModifyEvent e) {
			getContainer().updateButtons();
		}
	});
	
	setControl(parent);
}

void packColumns() {
	table.getColumn(0).pack(); // size the first column to its content
	// Second column gets the client width less the first column and an 8-pixel margin, e.g. 400 -
	// 120 - 8 = 272.
	table.getColumn(1).setWidth(table.getClientArea().width - 
			                    table.getColumn(0).getWidth() - 8);
	table.getHorizontalBar().setVisible(false);
}

public void setVisible(boolean state) {
	super.setVisible(state);
	IConfigurationElement sample;
	// Runs only when the page is shown and a sample is set; hiding the page leaves the table as it
	// was.
	if ((sample=wizard.getSample())!=null && state) {
		IConfigurationElement[] children = sample.getChildren("queue"); //$NON-NLS-1$
		viewer.setInput(children);
		packColumns();
	}
}

public boolean isPageComplete() {
	// True once a queue manager name has been entered or selected
	return (combo!=null && combo.getText().length()>0);
}

public String getQmgrName() {
	return (combo==null ? null : combo.getText());
}
	
}
