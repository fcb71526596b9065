package com.ibm.etools.mft.samples.common;

import java.text.MessageFormat;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Base for the sample wizards. Subclasses supply the sample configuration element through
 * getSample and receive their extension data through setInitializationData.
 */
public abstract class AbstractSamplesWizard
    extends Wizard
    implements IExecutableExtension {

    public static final String copyright = "Licensed Material - Property of IBM 5724-E11, 5724-E26 (c)Copyright IBM Corp. 2002, 2003 - All Rights Reserved. US Government Users Restricted Rights - Use,duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    /**
     * @param config IConfigurationElement
     * @param propertyName java.lang.String
     * @param data java.lang.Object
     */
    public abstract void setInitializationData(
        IConfigurationElement config,
        String propertyName,
        Object data)
        throws CoreException;

public AbstractSamplesWizard() {
	super();
}
    
    public abstract IConfigurationElement getSample();
    /**
     * Create a message dialog box.
     * @param title java.lang.String
     * @param message java.lang.String
     * @param style int
     * @return int
     */
    int showMessageBox(String title, String message, int style) {
        // The container is only set once the wizard is placed in a dialog, so call this only after
        // that.
        Shell shell = getContainer().getShell();
        MessageBox mb = new MessageBox(shell, style);
        mb.setText(title);
        mb.setMessage(message);
        return mb.open();
    }
    /**
     * Get a resource string.
     *
     * @param key java.lang.String
     * @return java.lang.String
     */
    String getString(String key) {
        return SamplesPlugin.getResourceString(key);
    }
    /**
     * Get a format string and insert an argument.
     *
     * @param key java.lang.String
     * @param argument java.lang.Object
     * @return java.lang.String
     */
    public String getFormattedString(String key, Object argument) {
        // The argument fills the {0} placeholder, so "Created {0}" with "QM1" gives "Created QM1".
        // Single quotes in the resource text act as MessageFormat quote characters.
        return MessageFormat.format(getString(key), argument);
    }
}
