package com.example.samples.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.PlatformUI;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.ibm.etools.mft.samples.common.CreateDatabasesOperation;
import com.ibm.etools.mft.samples.common.CreateQueuesOperation;
import com.ibm.etools.mft.samples.common.CreateRuntimeResourcesWizard;
import com.ibm.etools.mft.samples.common.IContinueOperationQuery;
import com.ibm.etools.mft.samples.common.InitiateDeploymentAction;
import com.ibm.etools.mft.samples.common.SamplesPlugin;
import com.ibm.mq.MQException;

/**
 * The samples plug-in's jobs E1 to E4, run inside the Eclipse runtime with the example plug-in's
 * contributions and projects, the queue manager stand-in and the db2cmd stand-in.
 */
@RunWith(InRuntime.class)
public class SamplesJobsTest {
    static SamplesPlugin plugin;

    @BeforeClass
    public static void prepare() throws Exception {
        Example.prepare();
        plugin = SamplesPlugin.getDefault();
    }

    /** E1: queues and channel land in the chosen queue manager; unknown ones fail by reason code. */
    @Test
    public void queueOperationCreatesInQueueManager() throws Exception {
        File data = new File(System.getProperty("eclipse.run"), "mqdata");
        delete(data);
        new File(data, "QM1").mkdirs();
        System.setProperty("mq.standin.data", data.getPath());
        IConfigurationElement sample = plugin.getQueueList("order.routing.queues");

        new CreateQueuesOperation("QM1", sample, 273, 819).run(new NullProgressMonitor());
        Properties in = load(new File(data, "QM1/queues/ORDER.IN"));
        assertEquals("5000", in.getProperty("15"));   // maxdepth
        assertEquals("1", in.getProperty("5"));       // defpsist yes
        assertEquals("1", load(new File(data, "QM1/queues/PARTNER.XMITQ")).getProperty("12")); // usage xmitq
        assertEquals("127.0.0.1(1414)", load(new File(data, "QM1/channels/ORDER.TO.PARTNER")).getProperty("3506"));
        // a second run replaces the definitions
        new CreateQueuesOperation("QM1", sample).run(new NullProgressMonitor());

        assertEquals(2058, reason("NOSUCHQM", sample));
        assertEquals("Queue manager {0} does not exist. Check the queue manager name.",
            SamplesPlugin.getResourceString("queueWizard.messages.2058"));
        int badType = reason("QM1", plugin.getQueueList("audit.queues"));
        assertNotEquals("queueWizard.messages." + badType, SamplesPlugin.getResourceString("queueWizard.messages." + badType));
        assertFalse(new File(data, "QM1/queues/AUDIT.LOG").exists());
    }

    /** E2: a failing statement is put to the query (ignore, then retry); listed SQL codes pass. */
    @Test
    public void databaseOperationAsksAndIgnores() throws Exception {
        final File db = new File(System.getenv("SAMPLE_DB_HOME"));
        delete(db);
        IConfigurationElement sample = plugin.getRuntimeResourceList("order.routing");
        final List<String> asked = new ArrayList<String>();

        new CreateDatabasesOperation(new IContinueOperationQuery() {
            public int queryContinue(String statement, InvocationTargetException error) {
                asked.add(statement);
                return SWT.IGNORE;
            }
        }, sample).run(new NullProgressMonitor());
        assertEquals(1, asked.size());
        assertTrue(asked.get(0), asked.get(0).startsWith("cat "));
        assertEquals("ID INTEGER, ITEM VARCHAR(40)\n", read(new File(db, "ORDERDB/ORDERS")));

        // again: database and table exist (SQL1005N, SQL0601N are ignore values); the load is
        // retried once its input is there
        asked.clear();
        new CreateDatabasesOperation(new IContinueOperationQuery() {
            public int queryContinue(String statement, InvocationTargetException error) {
                asked.add(statement);
                try {
                    Files.write(new File(db, "partners.del").toPath(), "1,ACME\n".getBytes());
                } catch (IOException e) {
                    return SWT.ABORT;
                }
                return SWT.RETRY;
            }
        }, sample).run(new NullProgressMonitor());
        assertEquals(1, asked.size());
        assertEquals("ID INTEGER, ITEM VARCHAR(40)\n1,ACME\n", read(new File(db, "ORDERDB/ORDERS")));
    }

    /** E3: only projects with the flow or message set nature are offered; OK needs a choice. */
    @Test
    public void projectDialogFiltersAndWaitsForChoice() {
        final Display display = PlatformUI.createDisplay();
        final List<String> rows = new ArrayList<String>();
        final boolean[] ok = new boolean[2];
        final int[] shown = {0};
        Listener onShow = new Listener() {
            public void handleEvent(Event e) {
                if (e.widget instanceof Shell && "Deploy Sample".equals(((Shell) e.widget).getText())) {
                    final Shell dialog = (Shell) e.widget;
                    if (shown[0]++ > 0) {                   // the action's dialog is cancelled
                        final Button cancel = find(dialog, Button.class, "Cancel");
                        display.asyncExec(new Runnable() {
                            public void run() {
                                cancel.notifyListeners(SWT.Selection, new Event());
                            }
                        });
                        return;
                    }
                    final Table table = find(dialog, Table.class, null);
                    for (int i = 0; i < table.getItemCount(); i++)
                        rows.add(table.getItem(i).getText());
                    final Button okButton = find(dialog, Button.class, "OK");
                    ok[0] = okButton.isEnabled();
                    display.asyncExec(new Runnable() {
                        public void run() {
                            int row = rows.indexOf("OrderRoutingFlows");
                            table.setSelection(row);
                            Event select = new Event();
                            select.item = table.getItem(row);
                            table.notifyListeners(SWT.Selection, select);
                            ok[1] = okButton.isEnabled();
                            okButton.notifyListeners(SWT.Selection, new Event());
                        }
                    });
                }
            }
        };
        display.addFilter(SWT.Show, onShow);
        final Object[] chosen = new Object[1];
        final ByteArrayOutputStream deployed = new ByteArrayOutputStream();
        try {
            // the dialog's labels come from the workbench: run it in a workbench window
            Example.runInWorkbench(new Runnable() {
                public void run() {
                    try {
                        chosen[0] = new InitiateDeploymentAction().showProjectDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
                        PrintStream out = System.out;
                        System.setOut(new PrintStream(deployed, true));
                        try {
                            new InitiateDeploymentAction().run();
                        } finally {
                            System.setOut(out);
                        }
                    } catch (RuntimeException e) {
                        chosen[0] = e;
                    }
                }
            });
        } finally {
            display.removeFilter(SWT.Show, onShow);
        }
        if (chosen[0] instanceof RuntimeException)
            throw (RuntimeException) chosen[0];
        assertEquals(Arrays.asList("OrderMessageSet", "OrderRoutingFlows"), rows);
        assertFalse("OK enabled before a choice", ok[0]);
        assertTrue("OK disabled after a choice", ok[1]);
        assertEquals("OrderRoutingFlows", ((IProject) ((IStructuredSelection) chosen[0]).getFirstElement()).getName());
        assertEquals(2, shown[0]);
        assertEquals("a cancelled choice is deployed", "", deployed.toString());
    }

    /** E2: Finish fails on an unknown queue manager; with a known one the next Finish creates all. */
    @Test
    public void runtimeResourcesWizardFinishesAfterAFailure() throws Exception {
        File data = new File(System.getProperty("eclipse.run"), "mqdata");
        delete(data);
        new File(data, "QM1").mkdirs();
        System.setProperty("mq.standin.data", data.getPath());
        File db = new File(System.getenv("SAMPLE_DB_HOME"));
        delete(db);
        db.mkdirs();
        Files.write(new File(db, "partners.del").toPath(), "1,ACME\n".getBytes());
        Display display = Display.getDefault();
        CreateRuntimeResourcesWizard wizard = new CreateRuntimeResourcesWizard("order.routing");
        WizardDialog dialog = new WizardDialog(new Shell(display), wizard);
        dialog.setBlockOnOpen(false);
        dialog.open();
        Combo qmgr = find(dialog.getShell(), Combo.class, null);
        BoxAnswerer boxes = new BoxAnswerer(display);
        try {
            qmgr.setText("QM9");
            assertFalse(wizard.performFinish());
            qmgr.setText("QM1");
            assertTrue(wizard.performFinish());
        } finally {
            display.timerExec(-1, boxes);
            display.dispose();
        }
        assertEquals(Arrays.asList(SamplesPlugin.getResourceString("queueWizard.messages.2058").replace("{0}", "QM9"),
            SamplesPlugin.getResourceString("queueWizard.messageBox.message"),
            SamplesPlugin.getResourceString("databaseWizard.messageBox.message")), boxes.messages);
        assertTrue(new File(data, "QM1/queues/ORDER.IN").exists());
    }

    /** Answers each message box that opens with OK and records its message (until the timer is cancelled). */
    static class BoxAnswerer implements Runnable {
        final Display display;
        final List<String> messages = new ArrayList<String>();

        BoxAnswerer(Display display) {
            this.display = display;
            display.timerExec(50, this);
        }

        public void run() {
            Object box = display.getData("org.eclipse.swt.internal.gtk.getModalDialog");
            if (box instanceof MessageBox) {
                messages.add(((MessageBox) box).getMessage());
                try {
                    Field handle = MessageBox.class.getDeclaredField("handle");
                    handle.setAccessible(true);
                    OS.g_signal_emit_by_name(handle.getLong(box), "response\0".getBytes(), SWT.OK);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
            display.timerExec(50, this);
        }
    }

    /** E4: lookups by id and as lists, resource strings, images and the log. */
    @Test
    public void pluginServices() {
        assertEquals("Order Routing", plugin.getQueueList("order.routing.queues").getAttribute("name"));
        assertNull(plugin.getQueueList("no.such.sample"));
        assertNull(plugin.getQueueList(null));
        assertEquals(2, plugin.getQueueLists().length);
        assertEquals("ORDERDB", plugin.getDatabaseList("order.routing").getChildren("database")[0].getAttribute("name"));
        assertEquals(1, plugin.getDatabaseLists().length);
        assertEquals(2, plugin.getRuntimeResourceLists().length);
        assertEquals(3, plugin.getRuntimeResourceList("order.routing").getChildren("queue").length);
        assertEquals("Order Routing Sample Project", plugin.getProjectList("com.example.samples.ide.orderProject").getAttribute("name"));
        assertEquals(1, plugin.getProjectLists().length);

        assertEquals("Queue manager:", SamplesPlugin.getResourceString("queueWizard.page2.qmgr.label"));
        assertEquals("no.such.key", SamplesPlugin.getResourceString("no.such.key"));
        assertEquals(16, plugin.getImageDescriptor("ctool16/msgbroksample_wiz.gif").getImageData().width);

        final List<IStatus> logged = new ArrayList<IStatus>();
        ILogListener listener = new ILogListener() {
            public void logging(IStatus status, String pluginId) {
                logged.add(status);
            }
        };
        Platform.addLogListener(listener);
        try {
            SamplesPlugin.log("queue definitions checked");
        } finally {
            Platform.removeLogListener(listener);
        }
        assertEquals(1, logged.size());
        assertEquals(IStatus.ERROR, logged.get(0).getSeverity());
        assertEquals(SamplesPlugin.getPluginId(), logged.get(0).getPlugin());
    }

    static int reason(String qmgr, IConfigurationElement sample) throws InterruptedException {
        try {
            new CreateQueuesOperation(qmgr, sample).run(new NullProgressMonitor());
            fail("created in " + qmgr);
            return 0;
        } catch (InvocationTargetException e) {
            return ((MQException) e.getTargetException()).reasonCode;
        }
    }

    static Properties load(File f) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        }
        return p;
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()));
    }

    static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                delete(c);
        f.delete();
    }

    /** The first control of the type (and text, for buttons) under the composite. */
    static <T extends Control> T find(Composite parent, Class<T> type, String text) {
        for (Control c : parent.getChildren()) {
            if (type.isInstance(c) && (text == null || text.equals(((Button) c).getText())))
                return type.cast(c);
            if (c instanceof Composite) {
                T found = find((Composite) c, type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
