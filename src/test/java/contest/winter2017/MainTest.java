/*
 * Runs Main as the user would and reads what it prints: in process through capture for usage and
 * option errors, and as a child process for the run that ends in System.exit.
 */
package contest.winter2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Usage and option errors, and the summary failure, from the start the user runs.
 */
public class MainTest {
	/**
	 * Both jars are expected under target before the tests run; the other test classes use these
	 * paths too.
	 */
	static final String SAMPLE = "target/sample.jar";
	static final String AGENT = "target/jacocoagent.jar";

	/**
	 * What the given code prints to standard output.
	 */
	static String capture(Runnable code) {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Autoflush, so each println reaches the buffer before it is read.
		System.setOut(new PrintStream(captured, true));
		try {
			code.run();
		} finally {
			// Restored in finally, so a failing run does not leave later tests printing into this
			// buffer.
			System.setOut(out);
		}
		return captured.toString();
	}

	@Test
	public void usageAndOptionErrors() {
		assertTrue(capture(() -> Main.main(new String[] { "-help" })).startsWith("usage: "));
		assertTrue(capture(() -> Main.main(new String[] { "-h" })).startsWith("usage: "));
		String missing = capture(() -> Main.main(new String[] { "-jarToTestPath", SAMPLE, "-jacocoAgentJarPath", AGENT }));
		// Only two of the three required options are given.
		assertTrue(missing.startsWith("Failed to execute - application requires at least three parameters.\nusage: "));
		assertEquals("An error occurred during command line parsing: Unrecognized option: -fast\n",
				capture(() -> Main.main(new String[] { "-fast" })));
	}

	/**
	 * Run as its own process, since it ends with System.exit. Its non-integer options show that
	 * the defaults are used.
	 */
	@Test
	public void summaryFailurePrintsUsageAndExitsZero() throws Exception {
		String dir = Files.createTempDirectory("jacoco").toString();
		Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-jar", "target/black-box-tester.jar", "-jarToTestPath", "missing.jar", "-jacocoOutputPath", dir,
				"-jacocoAgentJarPath", AGENT, "-bbTests", "many", "-timeGoal", "soon").redirectErrorStream(true).start();
		// Output is read to its end before waitFor, so the child never blocks on a full pipe;
		// error output is merged into it.
		String output = new String(process.getInputStream().readAllBytes());
		// A failed summary still exits with status 0.
		assertEquals(0, process.waitFor());
		assertTrue(output.startsWith("The option bbTests must have an integer argument. The default value of 1000 is being used.\n"
				+ "The option timeGoal must have an integer argument. The default value of 5 is being used\n"));
		assertTrue(output.contains("bbTests: 1000\ntimeGoal: 300\n"));
		assertTrue(output.contains("YAML could not be generated. Check your parameters and make sure they are valid. Printing help: \nusage: "));
	}
}
