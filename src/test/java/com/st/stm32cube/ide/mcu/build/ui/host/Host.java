/*
 * Launches an OSGi framework from a plain JVM, fills it with the bundles found on the class path
 * plus this project's compiled plug-in and fragment, and runs the workbench on a thread of its
 * own. main runs start, then Example.run inside the framework, then stop, and turns any failure
 * into exit status 1. A second call to start does nothing, and stop expects a start before it.
 * Code inside the framework is reached only by reflection through the plug-in bundle's class
 * loader, so those classes see the framework's bundles and not the JVM class path.
 */
package com.st.stm32cube.ide.mcu.build.ui.host;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * The host's part: starts Equinox with the bundles of the class path, this plug-in (target/classes) and its
 * fragment (target/test-classes), runs the workbench in it (one per JVM) and calls code inside it.
 */
public class Host {
	static final String PACKAGE = Host.class.getPackageName() + '.';
	private static Framework framework;
	private static Bundle plugin;
	private static Thread ui;

	public static void main(String[] args) {
		try {
			start();
			call("Example", "run");
			stop();
			System.exit(0);
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/** Starts the framework and the workbench in a new folder target/host, and waits for the early startup. */
	public static synchronized void start() throws Throwable {
		if (framework != null) {
			return;
		}
		Path work = Path.of("target", "host").toAbsolutePath();
		if (Files.exists(work)) {
			try (Stream<Path> old = Files.walk(work)) {
				// Sorting in reverse puts each child before its parent, so every folder is already
				// empty when it is deleted.
				old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		// The first framework factory on the class path is used; the JUnit packages are
		// boot-delegated to the application class loader so that classes inside and outside the
		// framework share them.
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
				"osgi.instance.area", work.resolve("workspace").toString(),
				"osgi.configuration.area", work.resolve("configuration").toString(),
				"osgi.parentClassloader", "app",
				Constants.FRAMEWORK_BOOTDELEGATION, "org.junit.*,org.opentest4j.*,org.apiguardian.*"));
		framework.start();
		BundleContext context = framework.getBundleContext();
		List<String> batik = new ArrayList<>();
		// Under surefire the test class path comes from its own property, otherwise from the
		// JVM's.
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		for (String entry : classPath.split(File.pathSeparator)) {
			// Batik and its companion jars are set aside here to be wrapped into one bundle below.
			if (entry.matches(".*/(batik-|xmlgraphics-commons|xml-apis-ext).*")) {
				batik.add(entry);
			} else if (entry.endsWith(".jar")) {
				try (JarFile jar = new JarFile(entry)) {
					String name = jar.getManifest().getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
					// Jars without a symbolic name are not bundles, and the framework's own jar,
					// whose name header starts with org.eclipse.osgi;, is already running.
					if (name != null && !name.startsWith("org.eclipse.osgi;")) {
						// The reference: prefix installs the jar where it lies, without copying
						// it.
						context.installBundle("reference:" + new File(entry).toURI());
					}
				}
			}
		}
		context.installBundle("reference:" + wrap(work.resolve("batik"), batik).toUri());
		// The plug-in bundle is kept because load finds this package's classes through it.
		plugin = context.installBundle("reference:" + Path.of("target", "classes").toUri());
		context.installBundle("reference:" + Path.of("target", "test-classes").toUri());
		// Resolving all bundles at once attaches the test-classes fragment to the plug-in before
		// any class is loaded from it.
		framework.adapt(FrameworkWiring.class).resolveBundles(null);
		for (String name : List.of("org.apache.felix.scr", "org.eclipse.equinox.common", "org.eclipse.equinox.event",
				"org.eclipse.core.runtime")) {
			// These four are started in this order; get throws if one of them is missing from the
			// class path.
			Stream.of(context.getBundles()).filter(bundle -> name.equals(bundle.getSymbolicName())).findFirst().get().start();
		}
		// The workbench holds its thread until it is closed, so it gets its own thread; a failure
		// there ends the JVM with status 1, since the host thread would otherwise wait forever.
		ui = new Thread(() -> {
			try {
				call("Demo", "run");
			} catch (Throwable e) {
				e.printStackTrace();
				System.exit(1);
			}
		}, "workbench");
		ui.start();
		// Returns only once the workbench has started, so callers of start can use it at once.
		call("Demo", "awaitStarted");
	}

	public static synchronized void stop() throws Throwable {
		call("Demo", "close");
		// Waits for Demo.run to return after the workbench has closed, then up to 30 seconds for
		// the framework to stop.
		ui.join();
		framework.stop();
		framework.waitForStop(30000);
	}

	public static Class<?> load(String simpleName) throws ClassNotFoundException {
		// Loads through the plug-in's class loader, which also sees the fragment's classes such as
		// Demo and Example.
		return plugin.loadClass(PACKAGE + simpleName);
	}

	/** Calls a static method without parameters of a class of this package inside the framework. */
	public static Object call(String simpleName, String method) throws Throwable {
		try {
			// Only public methods with no parameters can be called, invoked as static; the
			// target's own exception is rethrown unwrapped.
			return load(simpleName).getMethod(method).invoke(null);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	/** Batik has no OSGi manifest: a bundle of the name the workbench requires exports the packages of its jars. */
	private static Path wrap(Path bundle, List<String> jars) throws Exception {
		TreeSet<String> packages = new TreeSet<>();
		for (String jar : jars) {
			try (JarFile file = new JarFile(jar)) {
				// Each class entry inside a folder gives its package, for example a/b/C.class
				// gives a.b;version=1.17, and the sorted set keeps each package once.
				file.stream().map(entry -> entry.getName()).filter(name -> name.endsWith(".class") && name.contains("/"))
						.forEach(name -> packages.add(name.substring(0, name.lastIndexOf('/')).replace('/', '.') + ";version=1.17"));
			}
		}
		Manifest manifest = new Manifest();
		Attributes attributes = manifest.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attributes.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
		attributes.putValue(Constants.BUNDLE_SYMBOLICNAME, "org.apache.batik.css");
		attributes.putValue(Constants.BUNDLE_VERSION, "1.17");
		// The external: entries let the bundle class path point at the jars where they lie,
		// outside the bundle folder.
		attributes.putValue(Constants.BUNDLE_CLASSPATH, "external:" + String.join(",external:", jars));
		attributes.putValue(Constants.EXPORT_PACKAGE, String.join(",", packages));
		Files.createDirectories(bundle.resolve("META-INF"));
		// The folder holding this manifest is what start installs as the wrapped bundle.
		try (OutputStream out = Files.newOutputStream(bundle.resolve("META-INF/MANIFEST.MF"))) {
			manifest.write(out);
		}
		return bundle;
	}
}
