package com.st.stm32cube.ide.mcu.build.ui.host;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.startlevel.BundleStartLevel;
import org.osgi.framework.startlevel.FrameworkStartLevel;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * The host's part, outside the framework: starts the real Equinox framework with the bundles of the
 * class path, this plug-in (target/classes) and its tests and example (target/test-classes, a
 * fragment), runs the real workbench in it (one per JVM) and calls the code inside it. Its main runs
 * the example on the demo project.
 */
public class Host {
	static final String PACKAGE = Host.class.getPackageName();
	private static Framework framework;
	private static Bundle plugin;
	private static Thread ui;

	public static void main(String[] args) {
		try {
			start();
			call(PACKAGE + ".Example", "run"); //$NON-NLS-1$ //$NON-NLS-2$
			stop();
			System.exit(0);
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/** Starts the framework and the workbench, in a new work folder target/host, and waits for its early startup. */
	public static synchronized void start() throws Throwable {
		if (framework != null) {
			return;
		}
		Path work = Paths.get("target", "host").toAbsolutePath(); //$NON-NLS-1$ //$NON-NLS-2$
		if (Files.exists(work)) {
			try (Stream<Path> old = Files.walk(work)) {
				old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		Map<String, String> properties = new HashMap<>();
		properties.put("osgi.instance.area", work.resolve("workspace").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		properties.put("osgi.configuration.area", work.resolve("configuration").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		properties.put("eclipse.consoleLog", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		properties.put("osgi.parentClassloader", "app"); //$NON-NLS-1$ //$NON-NLS-2$
		properties.put(Constants.FRAMEWORK_BOOTDELEGATION, "org.junit.*,org.opentest4j.*,org.apiguardian.*"); //$NON-NLS-1$
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(properties);
		framework.start();
		BundleContext context = framework.getBundleContext();
		List<String> batik = new ArrayList<>();
		for (String entry : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator)) { //$NON-NLS-1$ //$NON-NLS-2$
			if (entry.matches(".*/(batik-|xmlgraphics-commons|xml-apis-ext).*")) { //$NON-NLS-1$
				batik.add(entry);
			} else if (entry.endsWith(".jar")) { //$NON-NLS-1$
				try (JarFile jar = new JarFile(entry)) {
					String name = jar.getManifest().getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
					if (name != null && !name.startsWith("org.eclipse.osgi;")) { //$NON-NLS-1$
						context.installBundle("reference:" + new File(entry).toURI()); //$NON-NLS-1$
					}
				}
			}
		}
		context.installBundle("reference:" + wrap(work, batik).toUri()); //$NON-NLS-1$
		plugin = context.installBundle("reference:" + Paths.get("target", "classes").toUri()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		context.installBundle("reference:" + Paths.get("target", "test-classes").toUri()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		for (Bundle bundle : context.getBundles()) {
			int level = List.of("org.apache.felix.scr", "org.eclipse.equinox.common", "org.eclipse.equinox.event") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					.contains(bundle.getSymbolicName()) ? 2 : "org.eclipse.core.runtime".equals(bundle.getSymbolicName()) ? 4 : 0; //$NON-NLS-1$
			if (level > 0) {
				bundle.adapt(BundleStartLevel.class).setStartLevel(level);
				bundle.start();
			}
		}
		CountDownLatch started = new CountDownLatch(1);
		framework.adapt(FrameworkStartLevel.class).setStartLevel(6, event -> started.countDown());
		started.await();
		plugin.start();
		framework.adapt(FrameworkWiring.class).resolveBundles(null);
		ui = new Thread(() -> {
			try {
				call(PACKAGE + ".Workbench", "run"); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (Throwable e) {
				e.printStackTrace();
				System.exit(1);
			}
		}, "workbench"); //$NON-NLS-1$
		ui.start();
		call(PACKAGE + ".Workbench", "awaitStarted"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Closes the workbench and stops the framework. */
	public static synchronized void stop() throws Throwable {
		call(PACKAGE + ".Workbench", "close"); //$NON-NLS-1$ //$NON-NLS-2$
		ui.join();
		framework.stop();
		framework.waitForStop(30000);
	}

	/** @return the class of this plug-in or its fragment, as the framework loads it */
	public static Class<?> load(String className) throws ClassNotFoundException {
		return plugin.loadClass(className);
	}

	/** Calls a static method without parameters of a class inside the framework. */
	public static Object call(String className, String method) throws Throwable {
		try {
			return load(className).getMethod(method).invoke(null);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	/** Batik has no OSGi manifest: one bundle named as the workbench requires it exports the packages of its jars. */
	private static Path wrap(Path work, List<String> jars) throws IOException {
		TreeSet<String> packages = new TreeSet<>();
		for (String jar : jars) {
			try (JarFile file = new JarFile(jar)) {
				file.stream().map(entry -> entry.getName()).filter(name -> name.endsWith(".class") && name.contains("/")) //$NON-NLS-1$ //$NON-NLS-2$
						.forEach(name -> packages.add(name.substring(0, name.lastIndexOf('/')).replace('/', '.')));
			}
		}
		Manifest manifest = new Manifest();
		Attributes attributes = manifest.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0"); //$NON-NLS-1$
		attributes.putValue(Constants.BUNDLE_MANIFESTVERSION, "2"); //$NON-NLS-1$
		attributes.putValue(Constants.BUNDLE_SYMBOLICNAME, "org.apache.batik.css"); //$NON-NLS-1$
		attributes.putValue(Constants.BUNDLE_VERSION, "1.17.0"); //$NON-NLS-1$
		attributes.putValue(Constants.BUNDLE_CLASSPATH, jars.stream().map(jar -> "external:" + jar).collect(Collectors.joining(","))); //$NON-NLS-1$ //$NON-NLS-2$
		attributes.putValue(Constants.EXPORT_PACKAGE, packages.stream().map(name -> name + ";version=1.17.0").collect(Collectors.joining(","))); //$NON-NLS-1$ //$NON-NLS-2$
		Path bundle = Files.createDirectories(work.resolve("batik/META-INF")).getParent(); //$NON-NLS-1$
		try (OutputStream out = Files.newOutputStream(bundle.resolve("META-INF/MANIFEST.MF"))) { //$NON-NLS-1$
			manifest.write(out);
		}
		return bundle;
	}
}
