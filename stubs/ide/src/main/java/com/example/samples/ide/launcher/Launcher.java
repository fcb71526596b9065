package com.example.samples.ide.launcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Starts the Eclipse 3.3 runtime in-process: every OSGi bundle of target/classpath.txt (the pinned
 * Eclipse jars, SWT with its gtk fragment, the queue manager and server tools stand-ins), the ICU
 * stand-in (target/icu-standin), the SWT TableTree stand-in fragment (target/swt-tabletree), the
 * samples plug-in folder and the example plug-in folder (this module's target/). Then it runs the
 * example's job named by the argument: E1 queue wizard, E2 runtime resources wizard, E3 deploy
 * action in a workbench window.
 *
 * Settings (system properties): samples.plugin (default ../../samples-common/target/plugin),
 * example.plugin (default target), eclipse.run (configuration and workspace, default target/run).
 */
public class Launcher {

    static final String EXAMPLE_ID = "com.example.samples.ide";
    static BundleContext context;

    public static void main(String[] args) throws Exception {
        String job = args.length > 0 ? args[0] : "E1";
        try {
            start();
            Class<?> example = loadClass("com.example.samples.ide.Example");
            example.getMethod("run", String.class).invoke(null, job);
        } finally {
            EclipseStarter.shutdown();
        }
        System.exit(0);
    }

    /** Loads a class through the example plug-in's class loader. */
    public static Class<?> loadClass(String name) throws Exception {
        for (Bundle b : context.getBundles())
            if (EXAMPLE_ID.equals(b.getSymbolicName()))
                return b.loadClass(name);
        throw new IllegalStateException("Example plug-in not installed");
    }

    /** Starts the runtime once. */
    public static synchronized BundleContext start() throws Exception {
        if (context != null)
            return context;
        File run = new File(System.getProperty("eclipse.run", "target/run")).getAbsoluteFile();
        File osgiJar = new File(EclipseStarter.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        StringBuilder bundles = new StringBuilder();
        for (String entry : new String(Files.readAllBytes(new File("target/classpath.txt").toPath())).trim().split(File.pathSeparator)) {
            Manifest mf = manifest(new File(entry));
            String name = mf == null ? null : mf.getMainAttributes().getValue("Bundle-SymbolicName");
            if (name == null || name.startsWith("org.eclipse.osgi"))
                continue;
            // as in an Eclipse install only these two are started; the others start lazily
            String start = name.startsWith("org.eclipse.equinox.common") ? "@2:start"
                : name.startsWith("org.eclipse.core.runtime;") || name.equals("org.eclipse.core.runtime") ? "@start" : "";
            add(bundles, new File(entry), start);
        }
        add(bundles, new File("target/icu-standin"), "");
        add(bundles, new File("target/swt-tabletree"), "");
        add(bundles, new File(System.getProperty("samples.plugin", "../../samples-common/target/plugin")), "");
        add(bundles, new File(System.getProperty("example.plugin", "target")), "");

        String arch = System.getProperty("os.arch");
        Map<String, String> p = new HashMap<String, String>();
        p.put("osgi.java.profile", "jar:" + osgiJar.toURI() + "!/JavaSE-1.6.profile");
        p.put("org.osgi.framework.executionenvironment",
            "OSGi/Minimum-1.0,OSGi/Minimum-1.1,CDC-1.0/Foundation-1.0,J2SE-1.2,J2SE-1.3,J2SE-1.4,J2SE-1.5,JavaSE-1.6,JavaSE-17");
        p.put("osgi.ws", "gtk");
        p.put("osgi.os", "linux");
        p.put("osgi.arch", "amd64".equals(arch) ? "x86_64" : arch);
        p.put("osgi.install.area", run.toURI().toString());
        p.put("osgi.configuration.area", new File(run, "configuration").toURI().toString());
        p.put("osgi.instance.area", new File(run, "workspace").toURI().toString());
        p.put("osgi.clean", "true");
        p.put("osgi.bundles", bundles.toString());
        p.put("eclipse.ignoreApp", "true");
        // JUnit comes from the launching class path, so tests inside the runtime share it
        p.put("osgi.parentClassloader", "app");
        p.put("org.osgi.framework.bootdelegation", "org.junit.*,junit.*,org.hamcrest.*");
        EclipseStarter.setInitialProperties(p);
        context = EclipseStarter.startup(new String[0], null);
        return context;
    }

    static void add(StringBuilder bundles, File location, String start) {
        if (bundles.length() > 0)
            bundles.append(',');
        bundles.append("reference:file:").append(location.getAbsolutePath()).append(start);
    }

    static Manifest manifest(File f) throws IOException {
        if (!f.isFile())
            return null;
        try (JarFile jar = new JarFile(f)) {
            return jar.getManifest();
        }
    }
}
