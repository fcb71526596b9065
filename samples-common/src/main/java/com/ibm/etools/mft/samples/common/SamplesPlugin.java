/*
 * Plugin singleton that the dialogs and pages in this package use for localized strings, icon
 * descriptors and error logging. It also gathers configuration elements into id-keyed tables from
 * four sources. Three are the queue, database and runtime-resource wizard extension points
 * declared on this plugin, and the fourth is workbench new-wizard entries that have a projectsetup
 * child. Each table is built on first request and reused afterwards, so later lookups do not
 * rescan. The static helpers all go through getDefault, so they need the plugin to have been
 * constructed first.
 */
package com.ibm.etools.mft.samples.common;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IPluginDescriptor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The main plugin class to be used in the desktop.
 */
public class SamplesPlugin extends AbstractUIPlugin {
	/**
	 * Set by the constructor; every static helper depends on it.
	 */
	private static SamplesPlugin plugin;
	private ResourceBundle resourceBundle;

	/**
	 * Lazily built maps from each element's "id" attribute to the element itself; null until their
	 * getter first runs.
	 */
	private Hashtable queueSetupTable;
	private Hashtable databaseSetupTable;
	private Hashtable projectSetupTable;
	private Hashtable runtimeResourceTable;
	
	public SamplesPlugin(IPluginDescriptor descriptor) {
		super(descriptor);
		plugin = this;
		try {
			resourceBundle = descriptor.getResourceBundle();
		} catch (MissingResourceException x) {
			// A missing bundle is tolerated; getResourceString then returns every key unchanged.
			resourceBundle = null;
		}
	}
	/**
	 * Returns the shared instance.
	 */
	public static SamplesPlugin getDefault() {
		return plugin;
	}
	/**
	 * Returns the workspace instance.
	 */
	public static IWorkspace getWorkspace() {
		return ResourcesPlugin.getWorkspace();
	}
	/**
	 * Returns the string from the plugin's resource bundle,
	 * or 'key' if not found.
	 */
	public static String getResourceString(String key) {
		// A key absent from the bundle, or any key when there is no bundle, is returned as is, so
		// the UI shows the raw key.
		ResourceBundle bundle = getDefault().getResourceBundle();
		if (bundle == null) {
			return key;
		}
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
	/**
	 * Returns the plugin's resource bundle,
	 */
	public ResourceBundle getResourceBundle() {
		return resourceBundle;
	}
	/**
	 * Returns the image descriptor with the given URL relative to
	 * the plugin's icons folder.
	 * 
	 * @param name the image path relative to the icons folder
	 */
	public ImageDescriptor getImageDescriptor(String name) {
		try {
			// Resolves the name under the install location's icons folder;
			// "ctool16/msgbroksample_wiz.gif" becomes icons/ctool16/msgbroksample_wiz.gif below
			// the install URL. A name that cannot form a URL yields null.
			URL installURL = getDescriptor().getInstallURL();
			URL url = new URL(installURL, "icons/"); //$NON-NLS-1$
			url = new URL(url, name);
			return ImageDescriptor.createFromURL(url);
		} catch (MalformedURLException e) {
			// should not happen
		}
		return null;
	}
	public static String getPluginId() {
		return getDefault().getDescriptor().getUniqueIdentifier();
	}

	/**
	 * queueWizard instances
	 */
	public static final String TAG_QUEUE_WIZARD = "queueWizard"; //$NON-NLS-1$

	public IConfigurationElement getQueueList(String id) {
		// A null id returns null without building the table; an unknown id also returns null.
		return id == null ? null : (IConfigurationElement)getQueueSetupTable().get(id);
	}
	public IConfigurationElement[] getQueueLists() {
		// The array follows Hashtable iteration order, not declaration order; an empty table gives
		// an empty array.
		return (IConfigurationElement[])getQueueSetupTable().values().toArray(new IConfigurationElement[0]);
	}

	public static final String TAG_DATABASE_WIZARD = "databaseWizard"; //$NON-NLS-1$

	public IConfigurationElement getDatabaseList(String id) {
		return id == null ? null : (IConfigurationElement)getDatabaseSetupTable().get(id);
	}
	public IConfigurationElement[] getDatabaseLists() {
		return (IConfigurationElement[])getDatabaseSetupTable().values().toArray(new IConfigurationElement[0]);
	}

	/**
	 * Used as a child element name looked for inside workbench new-wizard entries, not as an
	 * extension point of this plugin.
	 */
	public static final String TAG_PROJECT_SETUP = "projectsetup"; //$NON-NLS-1$

	public IConfigurationElement getProjectList(String id) {
		return id == null ? null : (IConfigurationElement)getProjectSetupTable().get(id);
	}
	public IConfigurationElement[] getProjectLists() {
		return (IConfigurationElement[])getProjectSetupTable().values().toArray(new IConfigurationElement[0]);
	}

	public IConfigurationElement getRuntimeResourceList(String id) {
		return id == null ? null : (IConfigurationElement)getRuntimeResourceTable().get(id);
	}
	public IConfigurationElement[] getRuntimeResourceLists() {
		return (IConfigurationElement[])getRuntimeResourceTable().values().toArray(new IConfigurationElement[0]);
	}

	public static void log(IStatus s) {
		// Every log overload ends here and writes to this plugin's log.
		getDefault().getLog().log(s);
	}
	public static void log(String s) {
		// Plain messages are recorded with ERROR severity, ERROR as the status code and no
		// exception.
		log(new Status(IStatus.ERROR, getPluginId(), IStatus.ERROR, s, null));
	}
	public static void log(Throwable t) {
		log(new Status(IStatus.ERROR, getPluginId(), IStatus.ERROR, "Internal Error", t)); //$NON-NLS-1$
	}

	private Hashtable getProjectSetupTable() {
		// Built once: if the scan throws part-way, the entries found so far are kept and no retry
		// happens, because the table is no longer null.
		if (projectSetupTable == null) {
			projectSetupTable = new Hashtable();
			try {
				// Scans the workbench newWizards extension point across all contributing plugins,
				// not just this one.
				IPluginDescriptor workbench = Platform.getPlugin("org.eclipse.ui").getDescriptor(); //$NON-NLS-1$
				IExtension extensions[] = workbench.getExtensionPoint("newWizards").getExtensions(); //$NON-NLS-1$
				for (int i = 0; i < extensions.length; ++i) {
					IConfigurationElement wizards[] = extensions[i].getConfigurationElements();
					for (int j = 0; j < wizards.length; ++j) {
						IConfigurationElement projectsetup[] = wizards[j].getChildren(TAG_PROJECT_SETUP);
						// Only wizards with at least one projectsetup child and an id are kept; a
						// later wizard with the same id replaces the earlier one.
						if (projectsetup.length > 0) {
							String id = wizards[j].getAttribute("id"); //$NON-NLS-1$
							if (id != null) {
								projectSetupTable.put(id, wizards[j]);
							}
						}
					}
				}
			} catch (Exception e) {
				log("Searching for projectsetup instances: " + e.toString()); //$NON-NLS-1$
			}
		}
		return projectSetupTable;
	}

	private Hashtable getQueueSetupTable() {
		if (queueSetupTable == null) {
			queueSetupTable = new Hashtable();
			try {
				IPluginDescriptor plugin = getDescriptor();
				// Any failure while reading this plugin's extension point is logged and leaves the
				// table empty or partly filled.
				IExtension extensions[] = plugin.getExtensionPoint(TAG_QUEUE_WIZARD).getExtensions();
				for (int i = 0; i < extensions.length; ++i) {
					IConfigurationElement configElements[] = extensions[i].getConfigurationElements();
					for (int j = 0; j < configElements.length; ++j) {
						// Elements without an id are skipped; with duplicate ids the last one seen
						// wins.
						String id = configElements[j].getAttribute("id"); //$NON-NLS-1$
						if (id != null) {
							queueSetupTable.put(id, configElements[j]);
						}
					}
				}
			} catch (Exception e) {
				log("Searching for queuesetup instances: " + e.toString()); //$NON-NLS-1$
			}
		}
		return queueSetupTable;
	}

	private Hashtable getDatabaseSetupTable() {
		if (databaseSetupTable == null) {
			databaseSetupTable = new Hashtable();
			try {
				IPluginDescriptor plugin = getDescriptor();
				// Same scan as the queue table, against the databaseWizard extension point.
				IExtension extensions[] = plugin.getExtensionPoint(TAG_DATABASE_WIZARD).getExtensions();
				for (int i = 0; i < extensions.length; ++i) {
					IConfigurationElement configElements[] = extensions[i].getConfigurationElements();
					for (int j = 0; j < configElements.length; ++j) {
						String id = configElements[j].getAttribute("id"); //$NON-NLS-1$
						if (id != null) {
							databaseSetupTable.put(id, configElements[j]);
						}
					}
				}
			} catch (Exception e) {
				log("Searching for databasesetup instances: " + e.toString()); //$NON-NLS-1$
			}
		}
		return databaseSetupTable;
	}

	private Hashtable getRuntimeResourceTable() {
		if (runtimeResourceTable == null) {
			runtimeResourceTable = new Hashtable();
			try {
				IPluginDescriptor plugin = getDescriptor();
				// Same scan against the runtimeResourcesWizard extension point, whose name is
				// written inline here rather than held in a constant.
				IExtension extensions[] = plugin.getExtensionPoint("runtimeResourcesWizard").getExtensions(); //$NON-NLS-1$
				for (int i = 0; i < extensions.length; ++i) {
					IConfigurationElement configElements[] = extensions[i].getConfigurationElements();
					for (int j = 0; j < configElements.length; ++j) {
						String id = configElements[j].getAttribute("id"); //$NON-NLS-1$
						if (id != null) {
							runtimeResourceTable.put(id, configElements[j]);
						}
					}
				}
			} catch (Exception e) {
				log("Searching for runtimeResourceWizard instances: " + e.toString()); //$NON-NLS-1$
			}
		}
		return runtimeResourceTable;
	}
	
}
