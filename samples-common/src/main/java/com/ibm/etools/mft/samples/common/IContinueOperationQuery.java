package com.ibm.etools.mft.samples.common;

import java.lang.reflect.InvocationTargetException;

/**
 * Callback through which a long operation lets the user abort, retry or skip a failed command.
 */
public interface IContinueOperationQuery {
	public static final String copyright = "Licensed Material - Property of Example Corp. 5724-E11, 5724-E26 (c)Copyright Example Corp. 2002, 2003 - All Rights Reserved. US Government Users Restricted Rights - Use,duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$
	/**
	 * Asks the user how to proceed after a command has failed.
	 * @param statement the command that failed
	 * @param error the failure
	 * @return the button chosen, e.g. SWT.ABORT, SWT.RETRY or SWT.IGNORE
	 */
	public int queryContinue(String statement, InvocationTargetException error);
}
