/*
 * Supplies table text and an icon for sample rows built from plugin configuration elements: column
 * 0 shows the "name" attribute, column 1 the "description" attribute, and rows that are not
 * configuration elements show their toString.
 */
package com.ibm.etools.mft.samples.common;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

class ProjectLabelProvider
	extends LabelProvider
	implements ITableLabelProvider {

	static final String SAMPLE_IMAGE = "ctool16/msgbroksample_wiz.gif"; //$NON-NLS-1$
	/**
	 * Shared by every instance and created once when the class loads; it stays null if loading
	 * fails, so column 0 then shows no icon.
	 */
	static Image sampleImage;
	static {
		try {
			sampleImage = SamplesPlugin.getDefault().getImageDescriptor(SAMPLE_IMAGE).createImage();
		} catch (Exception e) {
			SamplesPlugin.log("Missing image: " + SAMPLE_IMAGE); //$NON-NLS-1$
		}
	}	

	public ProjectLabelProvider() {
		super();
	}
	public String getColumnText(Object element, int columnIndex) {
		// Left as is for column indexes other than 0 and 1, which the switch does not handle.
		String text = "*"; //$NON-NLS-1$
		try {
			IConfigurationElement sample = (IConfigurationElement)element;
			switch (columnIndex) {
				case 0 :
					if ((text = sample.getAttribute("name")) == null) { //$NON-NLS-1$
						text = "Sample project"; //$NON-NLS-1$
					}
					break;
				case 1 :
					if ((text = sample.getAttribute("description")) == null) { //$NON-NLS-1$
						text = ""; //$NON-NLS-1$
					}
					break;
			}
		} catch (ClassCastException e) {
			text = element.toString();
		}
		return text;
	}
	public Image getColumnImage(Object element, int columnIndex) {
		return columnIndex == 0 ?
			sampleImage : 
			null;
	}
}
