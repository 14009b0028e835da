package contest.winter2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

public class TesterTest {
	@Test
	public void initRefusesAJarWithNoTestBounds() throws Exception {
		String dir = Files.createTempDirectory("jacoco").toString();
		assertFalse(new Tester().init("missing.jar", dir, MainTest.AGENT));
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
		assertTrue(percent > 50 && percent < 100);
		String shown = MainTest.capture(TesterHelper::showCodeCoverageResultsExample);
		assertTrue(shown.contains("percent covered: " + percent));
		assertTrue(shown.matches("(?s).*[0-9a-f]{16} +\\d+ of +\\d+ +sample/Sample\n.*"));
		assertTrue(shown.contains("Coverage of class sample/Sample:\n"));
		assertTrue(shown.contains("Line 26: not covered\n"));
	}
}
