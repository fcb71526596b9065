package com.ibm.etools.mft.samples.common;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;

/**
 * For each database, runs its create statements through one DB2 command shell. On a failure the
 * user chooses to ignore it, retry the statement or cancel.
 */
public class CreateDatabasesOperation
	implements IRunnableWithProgress {

    public static final String copyright = "Licensed Material - Property of IBM 5724-E11, 5724-E26 (c)Copyright IBM Corp. 2002, 2003 - All Rights Reserved. US Government Users Restricted Rights - Use,duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    static final String DB2COMMAND = "db2cmd /i /w";
    /**
     * The echoed text of this command marks the end of each command's output in runCommand.
     */
    static final String GETERRORLEVEL = "echo %ERRORLEVEL%";
    static final String EXITSHELL = "exit";
    static final String RUNHIDDEN =
        "wbrk_eou_hide.exe";

	IContinueOperationQuery query;
	IConfigurationElement element;
	String db2command;

public CreateDatabasesOperation(
	IContinueOperationQuery query,
	IConfigurationElement element) {
	super();

    // If the hiding helper cannot be found, the DB2 command is run directly and its console is
    // shown.
    try {
        // Invoke the db2 command through a helper that doesn't
        // display a console.
        String runHiddenCmd = (
            Platform.getPlugin("com.ibm.etools.mft.admin.wizards.local")
                .find(new Path(RUNHIDDEN)))
                    .toExternalForm();
        // Removes everything up to the first colon and converts the slashes. For example
        // "file:/C:/x/wbrk_eou_hide.exe" becomes "\C:\x\wbrk_eou_hide.exe" on Windows.
        runHiddenCmd =
            runHiddenCmd.substring(runHiddenCmd.indexOf(':') + 1)
                .replace('/', File.separatorChar);
        db2command = runHiddenCmd + ' ' + DB2COMMAND;
    }
    catch(Exception e) {
        db2command = DB2COMMAND;
    }

	this.query = query;
	this.element = element;
}

public void run(IProgressMonitor monitor)
	throws InvocationTargetException, InterruptedException {

	IConfigurationElement[] databases = element.getChildren("database");
	// Create each database.
	for (int i = 0; i < databases.length; ++i) {
		try {
			// Get the create statements for the database.
			IConfigurationElement[] statements  = databases[i].getChildren("statement");

			// Run DB2 in another process.
			Process process = Runtime.getRuntime().exec(db2command);

			// Get the process's stdin stream to poke in commands.
			PrintStream commands = new PrintStream(process.getOutputStream());

			// Drain the process's stderr stream into a buffer.
			ByteArrayOutputStream errorOutput = new ByteArrayOutputStream();
			// stderr is drained on its own thread so a full error pipe cannot stall the process.
			new StreamReader(process.getErrorStream(), errorOutput).start();

			monitor.beginTask(
				"Creating database",
				statements.length);
			// Statements with no text are skipped but still count one unit of progress.
			for (int j = 0; j < statements.length; ++j) {
				// Get the name of the statement as displayed to the user.
				String label = statements[j].getAttribute("label");
				// Get the actual statement.
				String command = statements[j].getValue();
				if (command != null) {
					monitor.setTaskName(label);
					// Run the command.  If it failed, give the user a chance
					// to continue or cancel.
					try {
						runCommand(
							command,
							commands,
							process.getInputStream());

					}
					catch (InvocationTargetException t) {
						// Retry decrements j, and the loop's ++j then reruns the same statement.
						// Cancel pushes j past the end, which ends only this database. Later
						// databases are still processed.
						switch (query.queryContinue(command, t)) {
							case SWT.IGNORE :
								// Continue.
								break;
							case SWT.RETRY :
								// Retry this command.
								--j;
								break;
							default :
								// Cancel.
								j = statements.length;
								break;
						}
					}
				}
				monitor.worked(1);
			}

			// End the shell session.
			commands.println(EXITSHELL);
			// The exit must reach the shell, or waitFor never returns.
			commands.flush();
			// Wait for DB2 to exit.
			process.waitFor();
		}
		catch (IOException e) {
			throw new InvocationTargetException(e);
		}
		finally {
			// Runs once per database, pairing each beginTask.
			monitor.done();
		}
	}
}
/**
 * Run a single command in the shell and check its error level.
 */
void runCommand(
	String command,
	PrintStream commands,
	InputStream output)
	throws InvocationTargetException, IOException, InterruptedException {

    // Relies on the shell echoing each command line, so the echo of GETERRORLEVEL marks where the
    // command's output ends. Output lines are joined without separators.
    BufferedReader input = new BufferedReader(new InputStreamReader(output));
    StringBuffer messages = new StringBuffer();
	// Write the desired command.
	commands.println(command);
	// Test the error level.
	commands.println(GETERRORLEVEL);
	commands.flush();
	// Read output until we see the echo of the error level.
	String line;
	while (true) {
		line = input.readLine();
		if (line.endsWith(GETERRORLEVEL)) {
			break;
		}
		else {
			messages.append(line);
		}
	}
	String result = new String(messages);

	// Read the error level.
	int errorlevel = Integer.parseInt(input.readLine());
	// If the command failed, throw an exception with the error message.
	if (errorlevel != 0) {
		// The error text is whatever follows the echoed command in the collected output.
		String errorMessage = result.substring(result.indexOf(command) + command.length()).trim();
		throw new InvocationTargetException(new RuntimeException(errorMessage));
	}

}
}
