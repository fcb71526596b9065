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

/**
 * Page that shows the queues to be created and lets the user pick or type a queue manager name.
 */
public class CreateQueueWizardPage extends WizardPage {

    public static final String copyright = "Licensed Material - Property of IBM 5724-E11, 5724-E26 (c)Copyright IBM Corp. 2002, 2003 - All Rights Reserved. US Government Users Restricted Rights - Use,duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    AbstractSamplesWizard wizard;
    String[] qmgrNames;
    Combo combo = null;
    TableViewer viewer;
    Table table;

public CreateQueueWizardPage(AbstractSamplesWizard wizard) {
    super(CreateQueueWizardPage.class.getName());
    setTitle(wizard.getString("queueWizard.page2.title"));
    setDescription(wizard.getString("queueWizard.page2.description"));

    // Throwable is caught so that native lookup failures also leave an empty name list. The user
    // can still type a name in the combo.
    try {
        qmgrNames = GetQMNames.getQMNames();
    }
    catch (Throwable t) {
        qmgrNames = new String[0];
        SamplesPlugin.log(getClass().getName() + ": getting qm names: " + t.toString());
    }
    this.wizard = wizard;
}

public void createControl(Composite parent) {
    Composite container = new Composite(parent, SWT.NULL);
    GridLayout layout = new GridLayout();
    layout.numColumns = 2;
    container.setLayout(layout);

    // List of queues to create.
    Label label = new Label(container, SWT.NULL);
    GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER);
    data.horizontalSpan = 2;
    label.setLayoutData(data);
    label.setText(wizard.getString("queueWizard.page2.queues.label"));

    table = new Table(container, SWT.BORDER | SWT.HIDE_SELECTION);
    data = new GridData(GridData.FILL_BOTH);
    data.horizontalSpan = 2;
    table.setLayoutData(data);
    new TableColumn(table, SWT.NULL);
    new TableColumn(table, SWT.NULL);
    // Recomputes the column widths on every resize so the second column fills the table.
    table.addControlListener(new ControlAdapter() {
        public void controlResized(ControlEvent e) {
            packColumns();
        }
    });

    viewer = new TableViewer(table);
    viewer.setContentProvider(new IStructuredContentProvider() {
        public Object[] getElements(Object inputElement) {
            try {
                // Any input other than an element array shows an empty table.
                return (IConfigurationElement[])inputElement;
            }
            catch (ClassCastException e) {
                return new Object[0];
            }
        }
        public void dispose() {
        }
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }
    });
    viewer.setLabelProvider(new QueueLabelProvider());
    viewer.setSorter(new ViewerSorter() {
        public int compare(Viewer viewer, Object e1, Object e2) {
            try {
                String n1 = ((IConfigurationElement)e1).getAttribute("name");
                String n2 = ((IConfigurationElement)e2).getAttribute("name");
                // Orders rows by their name attribute. Any exception, such as a missing name,
                // falls back to the default comparison.
                return getCollator().compare(n1, n2);
            }
            catch (Exception e) {
                return super.compare(viewer, e1, e2);
            }
        }
    });
    // Empty until setVisible supplies the sample's queues.
    viewer.setInput(new IConfigurationElement[0]);

    // Invisible separator used as spacing.
    label = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
    data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER);
    data.horizontalSpan = 2;
    label.setLayoutData(data);
    label.setVisible(false);

    // Select a queue manager
    label = new Label(container, SWT.NULL);
    data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_CENTER);
    label.setLayoutData(data);
    label.setText(wizard.getString("queueWizard.page2.qmgr.label"));

    combo = new Combo(container, SWT.NULL);
    combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER));
    for (int i = 0; i < qmgrNames.length; ++i)
        combo.add(qmgrNames[i]);
    // Selecting the first manager makes the page complete at once.
    if (qmgrNames.length > 0)
        combo.setText(qmgrNames[0]);
    // Both picking from the list and typing refresh the Finish button state.
    combo.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) {
            getContainer().updateButtons();
        }
    });
    combo.addModifyListener(new ModifyListener() {
        public void modifyText(ModifyEvent e) {
            getContainer().updateButtons();
        }
    });

    setControl(container);
}
/**
 * Pack the first column and give the second column the remaining width.
 */
void packColumns() {
    table.getColumn(0).pack();
    // The second column gets the client width minus column 0 and two 4-pixel margins. For example
    // 400 - 4 - 120 - 4 = 272.
    table.getColumn(1).setWidth(table.getClientArea().width - 4 - table.getColumn(0).getWidth() - 4);
    table.getHorizontalBar().setVisible(false);
}

/**
 * Incomplete before createControl and while the name is empty.
 */
public boolean isPageComplete() {
    return combo != null && combo.getText().length() > 0;
}
    /**
     * Return name of queue manager.
     * @return java.lang.String
     */
    public String getQmgrName() {
        // Null until the controls exist.
        return combo == null ? null : combo.getText();
    }

public void setVisible(boolean visible) {
    super.setVisible(visible);
    IConfigurationElement sample = wizard.getSample();
    if (visible && sample != null) {
        // Queues are reloaded on each showing so they follow the current sample.
        viewer.setInput(sample.getChildren("queue"));
        packColumns();
    }
}
}
