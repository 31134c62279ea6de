package unnamed;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Starts the game once in MicroEmulator's headless phone, as org.microemu.app.Headless does, and
 * runs each test class through the MIDlet class loader, so that the tests and the running MIDlet
 * share one copy of the game's classes and its resources are read from the suite.
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner {
    private static final String[] JUNIT = {"org.junit.Test", "org.junit.Test$None", "org.junit.Assert",
        "org.junit.Before", "org.junit.After", "org.junit.runner.RunWith"};
    private static MIDletClassLoader loader;

    public EmulatorRunner(Class testClass) throws Exception {
        super(loadInPhone(testClass));
    }

    private static synchronized Class loadInPhone(Class testClass) throws Exception {
        if (loader == null) {
            Headless.main(new String[]{"--quiet", "unnamed.EngineEntry", "--propertiesjad", System.getProperty("suite.jad")});
            loader = (MIDletClassLoader) MIDletResourceLoader.classLoader;
            loader.addURL(testClass.getProtectionDomain().getCodeSource().getLocation());
            // JUnit's own classes stay the runner's, so that it finds the tests' annotations
            for (int i = 0; i < JUNIT.length; i++)
                loader.disableClassPreporcessing(JUNIT[i]);
        }
        return loader.loadClass(testClass.getName());
    }
}
