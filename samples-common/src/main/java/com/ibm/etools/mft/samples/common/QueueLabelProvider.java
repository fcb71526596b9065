/*
 * Gives table text for queue entries from plugin configuration elements. Column 0 shows the "name"
 * attribute and column 1 shows the "description" attribute or an empty string. Rows that are not
 * configuration elements show "-", and there are no images.
 */
package com.ibm.etools.mft.samples.common;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

class QueueLabelProvider extends LabelProvider implements ITableLabelProvider {
	public QueueLabelProvider() {
		super();
	}
	public String getColumnText(Object element, int columnIndex) {
		try {
			IConfigurationElement queue = (IConfigurationElement)element;
			switch (columnIndex) {
				case 0 : return queue.getAttribute("name"); //$NON-NLS-1$
				case 1 :
					String description;
					return (description = queue.getAttribute("description")) != null ? description : ""; //$NON-NLS-1$
			}
		} catch (ClassCastException e) {
			return "-"; //$NON-NLS-1$
		}
		// Reached for any column index other than 0 and 1.
		return "";
	}
	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}
}
