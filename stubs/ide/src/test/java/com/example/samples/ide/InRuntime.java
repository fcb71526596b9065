package com.example.samples.ide;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;

import com.example.samples.ide.launcher.Launcher;

/**
 * Runs a test class inside the Eclipse runtime as the launcher starts it: the class is loaded
 * again through the example plug-in (its test-classes/ library), so it sees the plug-ins' classes.
 */
public class InRuntime extends BlockJUnit4ClassRunner {
    public InRuntime(Class<?> testClass) throws InitializationError {
        super(load(testClass));
    }

    static Class<?> load(Class<?> testClass) throws InitializationError {
        try {
            Launcher.start();
            return Launcher.loadClass(testClass.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }
}
