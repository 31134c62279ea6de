package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Starts the game once in MicroEmulator's headless phone, as org.microemu.app.Headless does, and
 * runs each test class through the MIDlet class loader, so that the tests and the running MIDlet
 * share one copy of the game's classes and its resources are read from the suite. The phone
 * records a MIDlet's request to close instead of ending it, so that later tests still find the
 * game; tests may set app properties over the suite's and read what the game printed.
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner {
    private static final String[] SHARED = {"org.junit.Test", "org.junit.Test$None", "org.junit.Assert",
        "org.junit.Before", "org.junit.After", "org.junit.runner.RunWith", "unnamed.EmulatorRunner"};
    private static MIDletClassLoader loader;
    public static final Hashtable properties = new Hashtable();
    public static int closeRequests;
    public static final StringBuffer printed = new StringBuffer();
    private static MIDletContext closed;

    public EmulatorRunner(Class testClass) throws Exception {
        super(loadInPhone(testClass));
    }

    /** Gives the MIDlet that asked to close its place on the phone back. */
    public static void reopen() {
        MIDletBridge.registerMIDletContext(closed);
    }

    private static synchronized Class loadInPhone(Class testClass) throws Exception {
        if (loader == null) {
            Logger.addAppender(new LoggerAppender() {
                public void append(LoggingEvent event) {
                    printed.append(event.getMessage()).append('\n');
                }
            });
            Headless.main(new String[]{"--quiet", "unnamed.EngineEntry", "--propertiesjad", System.getProperty("suite.jad")});
            loader = (MIDletClassLoader) MIDletResourceLoader.classLoader;
            loader.addURL(testClass.getProtectionDomain().getCodeSource().getLocation());
            // JUnit's own classes and this runner stay shared with the tests
            for (int i = 0; i < SHARED.length; i++)
                loader.disableClassPreporcessing(SHARED[i]);
            final MicroEmulator phone = MIDletBridge.getMicroEmulator();
            MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(phone.getClass().getClassLoader(),
                new Class[]{MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("notifyDestroyed")) {
                            closeRequests++;
                            closed = (MIDletContext) args[0];
                        }
                        if (method.getName().endsWith("Destroyed") || method.getName().equals("destroyMIDletContext"))
                            return null;
                        if (method.getName().equals("getAppProperty") && properties.containsKey(args[0]))
                            return properties.get(args[0]);
                        return method.invoke(phone, args);
                    }
                }));
        }
        return loader.loadClass(testClass.getName());
    }
}
