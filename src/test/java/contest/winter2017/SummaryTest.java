/*
 * Runs Main once before all tests on the sample jar with -toolChain, 50 runs a generation and a
 * time goal of 1. It then merges every YAML document printed into one map for the tests;
 * coverageMergesAllRuns compares against a second Tester.
 */
package contest.winter2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import com.esotericsoftware.yamlbeans.YamlReader;

/**
 * One run of the program on the sample jar under test, with one generation and tool-chain output.
 */
public class SummaryTest {
	private static String jacocoOutputDir;
	private static String output;
	private static Map<String, Object> summary = new HashMap<String, Object>();

	@BeforeClass
	@SuppressWarnings("unchecked")
	public static void runOneGeneration() throws Exception {
		jacocoOutputDir = Files.createTempDirectory("jacoco").toString();
		output = MainTest.capture(() -> Main.main(new String[] { "-jarToTestPath", MainTest.SAMPLE, "-jacocoOutputPath", jacocoOutputDir,
				"-jacocoAgentJarPath", MainTest.AGENT, "-bbTests", "50", "-timeGoal", "1", "-toolChain" }));
		YamlReader reader = new YamlReader(output);
		for (Object document; (document = reader.read()) != null;) {
			// A key repeated in a later document overwrites the earlier one.
			summary.putAll((Map<String, Object>) document);
		}
	}

	@Test
	public void toolChainOutputIsOnlyTheYaml() {
		assertEquals(Set.of("Total predefined tests run", "Number of predefined tests that passed", "Number of predefined tests that failed",
				"Total code coverage percentage", "Unique error count", "Errors seen"), summary.keySet());
		// With -toolChain, nothing is printed before the first YAML line.
		assertTrue(output.startsWith("Total predefined tests run: 3\n"));
	}

	@Test
	public void predefinedTestsAreCounted() {
		assertEquals("3", summary.get("Total predefined tests run"));
		assertEquals("2", summary.get("Number of predefined tests that passed"));
		// In the third test, 1 guest at table 5 gives 100, and the 10 percent tip makes 110, not
		// the expected 100.
		assertEquals("1", summary.get("Number of predefined tests that failed"));
	}

	/**
	 * The predefined tests, a first generation of 50 and one bred generation of 50: a coverage
	 * file a run.
	 */
	@Test
	public void exploratoryTestsFindTheSampleError() {
		// 3 predefined runs, plus 50 in the first generation and 50 in the bred one.
		assertEquals(103, new File(jacocoOutputDir).list((dir, name) -> name.matches(".*_\\d+_jacoco\\.exec")).length);
		// Drawing 0 guests divides by zero in the sample.
		assertEquals("1", summary.get("Unique error count"));
		assertEquals(List.of("java.lang.ArithmeticException"), summary.get("Errors seen"));
	}

	@Test
	public void coverageMergesAllRuns() throws Exception {
		Tester tester = new Tester();
		// A fresh output directory, so only this Tester's predefined runs are merged.
		tester.init(MainTest.SAMPLE, Files.createTempDirectory("jacoco").toString(), MainTest.AGENT);
		tester.executeBasicTests();
		Object predefinedOnly = TesterHelper.generateYaml().get(3).get("Total code coverage percentage");
		Locale locale = Locale.getDefault();
		// A locale with a decimal comma must not change the percentage.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals(predefinedOnly, TesterHelper.generateYaml().get(3).get("Total code coverage percentage"));
		} finally {
			Locale.setDefault(locale);
		}
		double merged = Double.parseDouble((String) summary.get("Total code coverage percentage"));
		// The exploratory runs add coverage, but some code stays unreached.
		assertTrue(merged > (Double) predefinedOnly && merged < 100);
	}
}
