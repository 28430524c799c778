package com.ixnonix.app;

import java.nio.file.Files;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import server.StandInServer;

/**
 * Runs the tests under Robolectric with the stand-in server in-process. The server and this
 * runner stay outside Robolectric's sandboxes, so every test class shares one server on port 443.
 * The Chilkat stand-in is instrumented for every test, so that tests with and without the
 * LicensedRsa shadow share one sandbox, and the app's native library is loaded only once.
 */
public class AppTestRunner extends RobolectricTestRunner {

	private static StandInServer server;

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// The server package and this runner stay outside the sandbox class loader, so the static
		// server is one instance for every test class.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("server")
				.doNotAcquireClass(AppTestRunner.class.getName())
				.addInstrumentedPackage("com.elvatra")
				.addInstrumentedClass("com.elvatra.CkRsa")
				.build();
	}

	/** The running stand-in server, started on first use. */
	public static synchronized StandInServer server() throws Exception {
		if (server == null) {
			server = new StandInServer(Files.createTempDirectory("standin"));
			server.start();
		}
		return server;
	}
}
