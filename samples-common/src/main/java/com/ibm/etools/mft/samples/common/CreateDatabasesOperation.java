package com.ibm.etools.mft.samples.common;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;

/**
 * This is an IRunnableWithProgress, which creates the databases needed by
 * a sample. It is passed the list of databases and includes the code to
 * invoke the creation command for each database step. The activity is
 * driven from the list of databases (passed in) and the creation statements
 * are having progress reported using the supplied progress monitor.
 */
public class CreateDatabasesOperation implements IRunnableWithProgress {

	IContinueOperationQuery query;
	/*
	 * The configuration element holding the databases and,
	 * for each of them, the statements which are run to create it.
	 */
	IConfigurationElement element;
	String[] db2command;
	
    public static final String copyright = 
    	"Licensed Material - Property of IBM 5724-E11, 5724-E26 (c)Copyright IBM Corp. 2002, 2003 - All Rights Reserved. " + 
    	"US Government Users Restricted Rights - Use,duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	static final String[] DB2COMMAND = {"db2cmd", "/i", "/w"};
	static final String GETERRORLEVEL = "echo %ERRORLEVEL%";
	static final String EXITSHELL  = "exit";
	
	static final String RUNHIDDEN = "wbrk_eou_hide.exe";

public CreateDatabasesOperation(IContinueOperationQuery q, IConfigurationElement el)  {
	String hide;
	try {
		String[] command;

		// The following ensures running DB2CMD starts with no window.
		// If it fails for any reason, just run the DB2 command directly.
		hide     = Platform.getPlugin("com.ibm.etools.mft.admin.wizards.local").find(new Path(RUNHIDDEN)).toExternalForm();  //$NON-NLS-1$
		// The found location is a URL string; everything after its first colon is kept as the
		// path, e.g. "file:/dir/wbrk_eou_hide.exe" becomes "/dir/wbrk_eou_hide.exe", and Path
		// turns it into a local one ("file:/C:/dir/wbrk_eou_hide.exe" gives "C:\dir\wbrk_eou_hide.exe").
		hide     = hide.substring(hide.indexOf(':')+1);
		hide     = new Path(hide).toOSString();
		// The hide program is launched with the DB2 command line as its arguments, each one an
		// argument of its own, so that a space in the path does not split it.
		command  = new String[DB2COMMAND.length + 1];
		command[0] = hide;
		System.arraycopy(DB2COMMAND, 0, command, 1, DB2COMMAND.length);
		
		db2command = command;
	} catch (Exception e) {
		db2command = DB2COMMAND;
	}
	
	query   = q;
	element = el;
}

public void run(IProgressMonitor monitor) throws
	  InvocationTargetException, InterruptedException {

	// Each database gets its own shell process, and all statements of one database are written
	// into that same shell.
	IConfigurationElement[] databases = element.getChildren("database");
	for (int dbcount = 0; dbcount < databases.length; dbcount++) {
		IConfigurationElement[] commands;

		// Start up a command shell...
		try {
			commands = databases[dbcount].getChildren("statement");

			Process p = Runtime.getRuntime().exec(db2command);
			PrintStream ps = new PrintStream(p.getOutputStream());
			
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			
			// Error output goes to a separate reader, while runCommand reads the shell's standard
			// output line by line.
			StreamReader stdErrReader = new StreamReader(p.getErrorStream(), os);
			stdErrReader.start();
			
			monitor.beginTask("Creating database", commands.length); //$NON-NLS-1$
			
			// For each command get the terminal window to do it.
			int next = 0;
			// next is always incremented at the bottom, so next-- reruns the same statement, and
			// setting it to the length ends the loop after this pass.
			while (next < commands.length) {
				String cmd;
				String label = commands[next].getAttribute("label");
				// A statement with no body text is skipped but still counts as one unit of work.
				if ((cmd = commands[next].getValue())!=null) {
					monitor.setTaskName(label);
					IConfigurationElement[] ignore = commands[next].getChildren("ignore");
					try {
						runCommand(cmd, ignore, ps, p.getInputStream());
					}
					catch (InvocationTargetException ex) {
						switch (query.queryContinue(cmd, ex)) {
						case SWT.RETRY: // run the same command again
							next--;
							break;
						case SWT.IGNORE: // carry on with the next command
							break;
						default:
							next = commands.length;
							break;
						}
					}
				}
				next++;
				monitor.worked(1);
			}
			// Ending the shell lets waitFor return before the next database is started.
			ps.println(EXITSHELL);
			ps.flush();
			p.waitFor();				
		} catch (IOException e) {
			throw new InvocationTargetException(e);
		} finally {
			// Runs once per database, matching the beginTask for that database.
			monitor.done();
		}
	}
}

/**
 * Runs a single command in the command shell, and
 * throws an InvocationTargetException if the command
 * fails with an error which is not to be ignored.
 */
void runCommand(String command, IConfigurationElement[] ignore, PrintStream ps, InputStream is) throws InvocationTargetException, IOException, InterruptedException {
	
	BufferedReader br = new BufferedReader(new InputStreamReader(is));
	StringBuffer sb = new StringBuffer();
	int errorLevel;
	String line;
	
    // issue each command into the command stream
	ps.println(command);
	// use the error level to determine that the
	// command was processed successfully
	ps.println(GETERRORLEVEL);
	ps.flush();
	
	// capture all output from the command up to the
	// echo of the error level request
	while (!(line = br.readLine()).endsWith(GETERRORLEVEL)) {
	    sb.append(line);
	}
	String output = new String(sb);

	line = br.readLine();
	errorLevel = Integer.parseInt(line);
	
	if (errorLevel!=0) {
	    // error running the command
	    int startIndex  = output.indexOf(command) + command.length();
	    String    msg   = output.substring(startIndex).trim();
		// A non-zero error level still succeeds when every SQL message in it matches an ignore
		// value.
		if (!ignoreWarning(new StringTokenizer(msg, " "), ignore))
			throw new InvocationTargetException(new RuntimeException(msg));
}
}
/**
 * Check the message to establish whether the error may be ignored.
 * Every token longer than 3 characters which contains SQL (but not
 * SQLSTATE) must contain one of the ignore values. If there are
 * no ignore values, it returns false, which should fail the
 * operation.
 */
private boolean ignoreWarning(StringTokenizer st, IConfigurationElement[] ignore) {
	String   nextToken = null;
	boolean  isWarning = ignore.length>0;
	
	// Example: message "SQL0601N exists SQLSTATE=42710" with ignore value "SQL0601N" returns true;
	// the SQLSTATE token is skipped. A message with no SQL tokens also returns true when there are
	// ignore values.
	while (ignore.length>0 && st.hasMoreElements()) {
		nextToken = st.nextToken();
		if (nextToken.length()>3 && nextToken.indexOf("SQL")!=-1 && nextToken.indexOf("SQLSTATE")==-1) {
			boolean valid=false;
			for (int i=0; i<ignore.length; i++) {
				valid = valid || (nextToken.indexOf(ignore[i].getValue())!=-1);
			}
			isWarning = isWarning && valid;
			if (isWarning==false)
				break;
		}
	}

	return isWarning;
}
}
