/*
 * Starts the host, loads JobChecks in it and turns each public method, sorted by name, into a
 * dynamic test that calls it by name in the host; the host is stopped after all tests.
 */
package com.st.stm32cube.ide.mcu.build.ui.host;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

/** Runs each check of JobChecks inside the framework, in the running workbench. */
class JobsTest {

	@TestFactory
	Stream<DynamicTest> jobs() throws Throwable {
		Host.start();
		return Stream.of(Host.load("JobChecks").getDeclaredMethods()).filter(m -> Modifier.isPublic(m.getModifiers()))
				.map(Method::getName).sorted().map(name -> DynamicTest.dynamicTest(name, () -> Host.call("JobChecks", name)));
	}

	@AfterAll
	static void stop() throws Throwable {
		Host.stop();
	}
}
