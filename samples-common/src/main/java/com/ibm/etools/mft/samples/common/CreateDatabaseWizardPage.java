/*
 * Shows the owning wizard's sample as a disabled list of the names of its "database" child
 * elements. Titles and label text come from the wizard's resource strings. createControl builds a
 * one-column grid with a label above the list, and setVisible refills the list each time the page
 * is shown, so createControl must run first. The page always reports itself complete.
 */
package com.ibm.etools.mft.samples.common;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;

public class CreateDatabaseWizardPage extends WizardPage {
    public static final String copyright = "Licensed Material - Property of IBM 5724-E11, 5724-E26 (c)Copyright IBM Corp. 2002, 2003 - All Rights Reserved. US Government Users Restricted Rights - Use,duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    /**
     * Owning wizard; it supplies resource strings and the sample element read on each showing.
     */
    AbstractSamplesWizard wizard;
    List list;

public CreateDatabaseWizardPage(AbstractSamplesWizard wizard) {
    super(CreateDatabaseWizardPage.class.getName());
    setTitle(wizard.getString("databaseWizard.page2.title"));
    setDescription(wizard.getString("databaseWizard.page2.description"));
    this.wizard = wizard;
}

public void createControl(Composite parent) {
    Composite container = new Composite(parent, SWT.NULL);
    GridLayout layout = new GridLayout();
    layout.numColumns = 1;
    container.setLayout(layout);

    Label label = new Label(container, SWT.LEFT);
    label.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER | GridData.FILL_HORIZONTAL));
    label.setText(wizard.getString("databaseWizard.page2.databases.label"));

    // Read-only list of the databases to be created.
    list = new List(container, SWT.BORDER);
    list.setLayoutData(new GridData(GridData.FILL_VERTICAL | GridData.HORIZONTAL_ALIGN_FILL));
    // Disabled so the names are display-only and cannot be selected.
    list.setEnabled(false);
    setControl(container);
}

public boolean isPageComplete() {
    // Always true, so this page never holds back finishing the wizard.
    return true;
}

public void setVisible(boolean visible) {
    super.setVisible(visible);
    // Fetched afresh on every showing so the list follows the wizard's current sample; when it is
    // null the list keeps its earlier items.
    IConfigurationElement sample = wizard.getSample();
    if (visible && sample != null) {
        IConfigurationElement[] elements = sample.getChildren("database");
        String[] names = new String[elements.length];
        // Names keep the children's order, so database children named A then B give list items A,
        // B.
        for (int i = 0; i < names.length; ++i)
            names[i] = elements[i].getAttribute("name");
        list.setItems(names);
    }
}
}
