/*
 * Checks Tester.init on jars it cannot use, and the older single-run helpers of TesterHelper on
 * the sample and on a jar whose only class is Noisy. That jar is built at run time from
 * target/test-classes.
 */
package contest.winter2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;

public class TesterTest {
	@Test
	public void initRefusesAJarWithNoTestBounds() throws Exception {
		String dir = Files.createTempDirectory("jacoco").toString();
		// The jar cannot be opened, so init catches the error and returns false.
		assertFalse(new Tester().init("missing.jar", dir, MainTest.AGENT));
		// The agent jar opens but has no class ending in TestBounds.
		assertFalse(new Tester().init(MainTest.AGENT, dir, MainTest.AGENT));
	}

	@Test
	@SuppressWarnings("deprecation")
	public void oldSingleRunReportsOnTheOutputFile() throws Exception {
		assertTrue(new Tester().init(MainTest.SAMPLE, Files.createTempDirectory("jacoco").toString(), MainTest.AGENT));
		Output output = TesterHelper.oldInstrumentAndExecuteCode(new Object[] { 2, 10.0, "Ann", "hall-4" });
		assertEquals("Table 4Ann pays 44 of 88", output.getStdOutString());
		assertEquals("", output.getStdErrString());
		double percent = TesterHelper.generateSummaryCodeCoverageResults();
		// One run leaves branches unreached, such as a tip over 20, so coverage is partial.
		assertTrue(percent > 50 && percent < 100);
		String shown = MainTest.capture(TesterHelper::showCodeCoverageResultsExample);
		assertTrue(shown.contains("percent covered: " + percent));
		assertTrue(shown.matches("(?s).*[0-9a-f]{16} +\\d+ of +\\d+ +sample/Sample\n.*"));
		assertTrue(shown.contains("Coverage of class sample/Sample:\n"));
		assertTrue(shown.contains("Line 26: not covered\n"));
	}

	/**
	 * A jar under test that writes more to standard error than a pipe holds before its one line of
	 * standard output.
	 */
	public static class Noisy {
		public static void main(String[] args) {
			// About 260 kilobytes of standard error, all written before any standard output.
			for (int i = 0; i < 20000; i++) {
				System.err.println("warning " + i);
			}
			System.out.println("done");
		}
	}

	/**
	 * The timeout turns a run that blocks on a full pipe into a failure instead of a hang.
	 */
	@Test(timeout = 30000)
	@SuppressWarnings("deprecation")
	public void aRunThatFillsTheErrorPipeFirstIsReadToItsEnd() throws Exception {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Noisy.class.getName());
		File jar = new File(Files.createTempDirectory("noisy").toFile(), "noisy.jar");
		String entry = Noisy.class.getName().replace('.', '/') + ".class";
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
			out.putNextEntry(new JarEntry(entry));
			out.write(Files.readAllBytes(Paths.get("target/test-classes", entry)));
		}
		// There is no TestBounds here, so init returns false, but it sets TesterHelper's paths
		// first, which the runs below need.
		new Tester().init(jar.getPath(), jar.getParent(), MainTest.AGENT);
		TesterHelper.setToolChain(true);
		Output output = TesterHelper.instrumentAndExecuteCode(List.of(), 0).getCodeCoverage().getOutput();
		assertEquals("done", output.getStdOutString());
		// Standard error was read to its last line.
		assertTrue(output.getStdErrString().endsWith("warning 19999"));
		assertEquals("done", TesterHelper.oldInstrumentAndExecuteCode(new Object[0]).getStdOutString());
	}
}
