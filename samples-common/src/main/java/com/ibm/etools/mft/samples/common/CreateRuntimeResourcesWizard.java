/*
 * Runs a wizard that sets up a sample's runtime resources: MQ queues and channels through
 * CreateQueuesOperation, and databases through CreateDatabasesOperation. The sample element comes
 * from the constructor's resource type; when that is null, addPages puts a selection page first.
 * setInitializationData sets the doMQSetup and doDB2Setup flags, which the options page checkboxes
 * can also change. These flags decide the page order and which operations performFinish runs. The
 * shared success flag gathers MQ and database failures, plus Abort answers from
 * ContinueOperationQuery, and decides whether Finish closes the wizard.
 */
package com.ibm.etools.mft.samples.common;

import com.ibm.mq.MQException;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;

/**
 * Wiz for Broker resource management
 *
 */
public class CreateRuntimeResourcesWizard extends AbstractSamplesWizard {
	public static final String copyright = "Licensed Material - Property of Example Corp. 5724-E11, 5724-E26 (c)Copyright Example Corp. 2002, 2003 - All Rights Reserved. US Government Users Restricted Rights - Use,duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$

	static final String WIZBAN_IMAGE = "wizban/msgbroksample_wiz.gif"; //$NON-NLS-1$

    IConfigurationElement sample;
	SampleSelectionPage sampleSelectionPage;
	OptionsPage optionsPage;
	CreateQueueWizardPage createQueueWizardPage;
	CreateDatabaseWizardPage createDatabaseWizardPage;
	// value of queue checkbox
	boolean doMQSetup;
	// value of DB2 checkbox
	boolean doDB2Setup;
	// running status-- if true, continue
	boolean success = true;

	public CreateRuntimeResourcesWizard() {
		this(null);
	}

	public CreateRuntimeResourcesWizard(String resourcesType) {
		setInitializationData(SamplesPlugin.getDefault().getRuntimeResourceList(resourcesType), null, null);
		setNeedsProgressMonitor(true);
	}

	public void setInitializationData(IConfigurationElement sample, String id, Object data) {
		if (sample != null) {
			// Queue children turn the MQ step on and database children turn the DB2 step on. For
			// example, a sample with two queues and no database gives doMQSetup true and
			// doDB2Setup false; a null sample clears both.
			doMQSetup = sample.getChildren("queue").length > 0; //$NON-NLS-1$
			doDB2Setup = sample.getChildren("database").length > 0; //$NON-NLS-1$
		} else doMQSetup = doDB2Setup = false;
		this.sample = sample;
	}

	public IConfigurationElement getSample() {
		return sample;
	}

	public void addPages() {
		if (sample == null) {
			sampleSelectionPage = new SampleSelectionPage(this, SamplesPlugin.getDefault().getRuntimeResourceLists());
			addPage(sampleSelectionPage);
			sampleSelectionPage.setTitle(getString("loadSamplesWizard.page0.title")); //$NON-NLS-1$
			sampleSelectionPage.setDescription(getString("loadSamplesWizard.page0.description")); //$NON-NLS-1$
		}

		addPage(optionsPage = new OptionsPage(this));
		addPage(createQueueWizardPage = new CreateQueueWizardPage(this));
		addPage(createDatabaseWizardPage = new CreateDatabaseWizardPage(this));		
		setWindowTitle(getString("loadSamplesWizard.page0.title")); //$NON-NLS-1$
		setDefaultPageImageDescriptor(SamplesPlugin.getDefault().getImageDescriptor(WIZBAN_IMAGE));
	}

	public IWizardPage getNextPage(IWizardPage page) {
		IWizardPage nextPage = null;

		// After the selection page, the options page appears only when both steps apply. Otherwise
		// the one applicable setup page follows, or there is no next page.
		if (page == sampleSelectionPage) {
			if (doMQSetup && doDB2Setup)
				nextPage = optionsPage;
			else if (doMQSetup)
				nextPage = createQueueWizardPage;
			else if (doDB2Setup)
				nextPage = createDatabaseWizardPage;
		} else if (page == createQueueWizardPage) {
			// The queue page leads to the database page only while DB2 setup is on; every other
			// page uses the default ordering.
			if (doDB2Setup)
				nextPage = createDatabaseWizardPage;
		} else
			nextPage = super.getNextPage(page);
		return nextPage;
	}
  
	public boolean performFinish() {
	  // each Finish starts afresh, so an earlier failed attempt does not keep the wizard open
	  success = true;
	  // check if MQ is desired
  	if (doMQSetup) {
  	  // read ccsid and encoding from the resources, if present
  	  int ccsid = 0;
  	  // These defaults apply when the resources lack a value or hold a bad one. Both parses share
  	  // one try, so a bad ccsid also leaves encoding at 273, while a good ccsid with a bad
  	  // encoding keeps the parsed ccsid.
  	  int encoding = 273;
  	  try {
  	    ccsid = Integer.parseInt(getString("queueWizard.ccsid")); //$NON-NLS-1$
  	    encoding = Integer.parseInt(getString("queueWizard.encoding")); //$NON-NLS-1$
  	  } catch (Exception ignored) {
  	  }
  	  try {
		    // With fork false the operation runs in the UI thread, and true makes it cancellable;
		    // any failure comes back wrapped in InvocationTargetException.
		    getContainer().run(false
		      , true
	    	  , new CreateQueuesOperation(createQueueWizardPage.getQmgrName(), sample, encoding, ccsid));
	  	  showMessageBox(getString("queueWizard.messageBox.title")
	  	    , getString("queueWizard.messageBox.message")
	  	    , SWT.ICON_INFORMATION);
		  } catch (InvocationTargetException e) {
		    handleMQException(e.getTargetException());
		    // Marking failure here does not skip the database step, but it suppresses the database
		    // success message and keeps the wizard open.
		    success = false;
		  } catch (InterruptedException e) {
        // Cancelling ends Finish at once, skipping the database step; returning false keeps the
        // wizard open.
        return false;
      }
	  }

    // check if DB2 is desired
	  if (doDB2Setup) {
		  try {
		    getContainer().run(false
		      , true
		      , new CreateDatabasesOperation(new ContinueOperationQuery(), sample));
		    // success may already be false from a failed MQ step or from an Abort chosen during
		    // this database run; in either case no success box is shown.
		    if (success)
	  	      showMessageBox(getString("databaseWizard.messageBox.title")
	  	        , getString("databaseWizard.messageBox.message")
	  	        , SWT.ICON_INFORMATION);
		  } catch (InvocationTargetException e) {
		    handleDBException(e.getTargetException());
		    success = false;
		  } catch (InterruptedException e) {
        return false;
      }
	  }		  
    return success;
	}
	
	void handleMQException(Throwable e) {
	  String logMessage = null;
	  String dialogMessage = null;
	  String token = null;
	  if (e instanceof MQException) {
		MQException mqe = (MQException)e;
		// For example, reason code 2058 gives the key queueWizard.messages.2058, and the text
		// found there is formatted with the queue manager name as its first argument.
		token = "queueWizard.messages." + Integer.toString(mqe.reasonCode); //$NON-NLS-1$
		logMessage = getString(token);
	  }
      // If the lookup gives null, or gives back the very token object, the dialog shows the
      // exception's own text instead. Non-MQ failures always take this path.
      if (logMessage != null && logMessage != token)
      dialogMessage = MessageFormat.format(logMessage, new Object[]{createQueueWizardPage.getQmgrName()});
      else dialogMessage = e.toString();
	  showMessageBox(getString("queueWizard.messageBox.title"), dialogMessage, SWT.ICON_ERROR);
	}

	void handleDBException(Throwable e) {
	  // Database failures show the unwrapped exception's message with no resource lookup.
	  showMessageBox(getString("databaseWizard.messageBox.title"), e.getMessage(), SWT.ICON_ERROR);
	}

	/**
	 * The options page. Lets the user choose whether to set up queues,
	 * databases, or both.
	 */
	static class OptionsPage extends WizardPage {
	  	public static final String copyright = "Licensed Material - Property of Example Corp. 5724-E11, 5724-E26 (c)Copyright Example Corp. 2002, 2003 - All Rights Reserved. US Government Users Restricted Rights - Use,duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$

		final CreateRuntimeResourcesWizard wizard;
		Button queueSetupCheckbox, databaseSetupCheckbox;

		public OptionsPage(CreateRuntimeResourcesWizard wizard) {
			super(OptionsPage.class.getName());
			this.wizard = wizard;
		}

		public void createControl(Composite parent) {
			Composite panel = new Composite(parent, SWT.NONE);
			GridLayout layout = new GridLayout();
			layout.numColumns = 1;
			panel.setLayout(layout);

			Label checkBoxTitle = new Label(panel, SWT.LEFT);
			checkBoxTitle.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER));
			checkBoxTitle.setText(wizard.getString("loadSamplesWizard.page0.heading.label")); //$NON-NLS-1$

			queueSetupCheckbox = new Button(panel, SWT.CHECK);
			queueSetupCheckbox.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER));
			queueSetupCheckbox.setText(wizard.getString("loadSamplesWizard.page0.option2.label")); //$NON-NLS-1$
			queueSetupCheckbox.setSelection(true);		  
			queueSetupCheckbox.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					// Each toggle writes straight into the wizard flag that getNextPage and
					// performFinish read, then refreshes the buttons so isPageComplete is checked
					// again.
					wizard.doMQSetup = queueSetupCheckbox.getSelection();
					getContainer().updateButtons();
				}
			});

			databaseSetupCheckbox = new Button(panel, SWT.CHECK);
			databaseSetupCheckbox.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER));
			databaseSetupCheckbox.setText(wizard.getString("loadSamplesWizard.page0.option3.label")); //$NON-NLS-1$
			databaseSetupCheckbox.setSelection(true);		  
			databaseSetupCheckbox.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					wizard.doDB2Setup = databaseSetupCheckbox.getSelection();
					getContainer().updateButtons();
				}
			});
			setControl(panel);
		}
		  
		/**
		 * With both boxes cleared there is no next page, and isPageComplete also blocks that
		 * state.
		 */
		public IWizardPage getNextPage() {
			if (wizard.doMQSetup) return wizard.createQueueWizardPage;
			if (wizard.doDB2Setup) return wizard.createDatabaseWizardPage;
			return null;
		}
	
		public void setVisible(boolean visible) {
			super.setVisible(visible);
			if (visible) {
				// Title, description and box states are read from wizard.sample each time the page
				// is shown, so sample must be non-null by then.
				setTitle(wizard.sample.getAttribute("name")); //$NON-NLS-1$
				setDescription(wizard.sample.getAttribute("description")); //$NON-NLS-1$
				// Setting the selection in code fires no selection event in SWT, so unchecking
				// here leaves the wizard flags as they were.
				if (wizard.sample.getChildren("queue").length == 0) {
					queueSetupCheckbox.setEnabled(false);
					queueSetupCheckbox.setSelection(false);
				}
				if (wizard.sample.getChildren("database").length == 0) {
					databaseSetupCheckbox.setEnabled(false);
					databaseSetupCheckbox.setSelection(false);
				}
			}
		}

		public boolean isPageComplete() {
			// At least one box must be checked for the page to count as complete.
			return queueSetupCheckbox.getSelection() || databaseSetupCheckbox.getSelection();
		}  
	}

	class ContinueOperationQuery implements IContinueOperationQuery {
	    public static final String copyright = "Licensed Material - Property of Example Corp. 5724-E11, 5724-E26 (c)Copyright Example Corp. 2002, 2003 - All Rights Reserved. US Government Users Restricted Rights - Use,duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$
	
	  /**
	   * Passed to CreateDatabasesOperation in performFinish. It returns the button the user chose,
	   * and Abort also marks the whole Finish as failed.
	   */
	  public int queryContinue(final String command, final InvocationTargetException error) {
	    // The one-element array lets the runnable hand back the button; it stays ABORT if the
	    // dialog never sets it.
	    final int[] response = {SWT.ABORT}; 
			// syncExec opens the dialog on the display thread, which owns the widgets, and blocks
			// the caller until it closes.
			getShell().getDisplay().syncExec(new Runnable() {
				public void run() {
					MessageBox messageDialog = new MessageBox(getContainer().getShell(), SWT.ABORT | SWT.RETRY | SWT.IGNORE | SWT.ICON_ERROR);
					String message = getFormattedString("databaseWizard.messageBox.commandError", command); //$NON-NLS-1$
					Throwable t = error.getTargetException();
					if (t != null) message += "\n\n" + t.getMessage(); //$NON-NLS-1$
					messageDialog.setText(getString("databaseWizard.messageBox.title")); //$NON-NLS-1$
					messageDialog.setMessage(message);
					// returns SWT.ABORT, SWT.RETRY, SWT.IGNORE
					response[0] = messageDialog.open();
			    }
			});
			// Setting success here makes performFinish skip the database success message and
			// return false.
			if (response[0] == SWT.ABORT) success = false;
			return response[0];
	    }
	}
}
