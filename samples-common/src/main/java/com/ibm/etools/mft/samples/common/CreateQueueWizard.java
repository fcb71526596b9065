package com.ibm.etools.mft.samples.common;

import com.ibm.mq.MQException;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Wizard to create queues for samples.
 */
public class CreateQueueWizard
    extends AbstractSamplesWizard {

    public static final String copyright = "Licensed Material - Property of IBM 5724-E11, 5724-E26 (c)Copyright IBM Corp. 2002, 2003 - All Rights Reserved. US Government Users Restricted Rights - Use,duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    IConfigurationElement sample;
    CreateQueueWizardPage createQueueWizardPage;

    public CreateQueueWizard() {
        this(null);
    }

public CreateQueueWizard(String list) {
    super();
    // When the sample is still null here, addPages adds a selection page first.
    sample = SamplesPlugin.getDefault().getQueueList(list);
    setNeedsProgressMonitor(true);
}
    /**
     * Set data from adapter.
     * @param config IConfigurationElement
     * @param property java.lang.String
     * @param data java.lang.Object
     */
    public void setInitializationData(
        IConfigurationElement config,
        String property,
        Object data) {
        // Save the data.
        sample = config;

    }

    public IConfigurationElement getSample() {
        return sample;
    }

    /**
     * The selection page, when present, comes before the queue page.
     */
    public void addPages() {

        // If none selected, allow selection of a queue list to create.
        if (sample == null) {
            SampleSelectionPage selectionPage =
                new SampleSelectionPage(this, SamplesPlugin.getDefault().getQueueLists());
            addPage(selectionPage);
            selectionPage.setTitle(getString("queueWizard.page1.title"));
            selectionPage.setDescription(getString("queueWizard.page1.description"));

        }

        // Ask where to put the queues.
        createQueueWizardPage = new CreateQueueWizardPage(this);
        addPage(createQueueWizardPage);

        setWindowTitle(getString("queueWizard.windowsTitle"));
    }

    public boolean performFinish() {
        // These defaults apply when the resource strings are missing or not numeric. The values
        // are parsed in order, so if the encoding fails the parsed ccsid is kept with encoding
        // 273.
        int ccsid = 0;
        int encoding = 273;
        try {
            ccsid = Integer.parseInt(getString("queueWizard.ccsid"));
            encoding = Integer.parseInt(getString("queueWizard.encoding"));
        }
        catch (Exception e) {
        }
        try {
            // Runs on the UI thread (fork false) and can be cancelled.
            getContainer().run(
                false,
                true,
                new CreateQueuesOperation(
                    createQueueWizardPage.getQmgrName(),
                    sample,
                    encoding,
                    ccsid));
            showMessageBox(
                getString("queueWizard.messageBox.title"),
                getString("queueWizard.messageBox.message"),
                SWT.ICON_INFORMATION);
            return true;
        }
        catch (InvocationTargetException e) {
            // Shows the cause, not the wrapper.
            handleException(e.getTargetException());
            return false;
        }
        catch (InterruptedException e) {
            // Cancellation returns false, so the wizard stays open.
            return false;
        }
    }
/**
 * Show an error message for a failed queue creation, using a resource
 * message for the MQ reason code where one exists.
 */
void handleException(Throwable throwable) {
    String message = null;
    String resourceKey = null;

    if (throwable instanceof MQException) {
        MQException e = (MQException) throwable;
        // For example, reason code 2059 gives the key "queueWizard.messages.2059".
        resourceKey = "queueWizard.messages." + Integer.toString(e.reasonCode);
        message = getString(resourceKey);
    }

    // A result that is the key object itself, or null, counts as no resource text, and the
    // exception's own text is shown instead. Otherwise the queue manager name fills {0}.
    if (message != null && message != resourceKey)
        message = MessageFormat.format(message, createQueueWizardPage.getQmgrName());
    else
        message = throwable.toString();

    showMessageBox(
        getString("queueWizard.messageBox.title"),
        message,
        SWT.ICON_ERROR);
}
    /**
     * Create a message dialog box.
     * @param title java.lang.String
     * @param message java.lang.String
     * @param style int
     * @return int
     */
    int showMessageBox(String title, String message, int style) {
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
        return MessageFormat.format(getString(key), argument);
    }
}
