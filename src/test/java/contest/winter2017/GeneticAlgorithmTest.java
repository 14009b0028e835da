/*
 * Checks crossover on plain wrappers, fitness scoring against the sample jar's classes as if no
 * code ran, and values drawn from the bounds Tester reads from the sample. The error test needs a
 * GeneticAlgorithm made before any CodeCoverage, so the shared exception set exists.
 */
package contest.winter2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jacoco.core.analysis.Analyzer;
import org.jacoco.core.analysis.CoverageBuilder;
import org.jacoco.core.analysis.IClassCoverage;
import org.jacoco.core.data.ExecutionDataStore;
import org.junit.Test;

/**
 * The rules of the exploratory tests: breeding, drawing values and scoring errors.
 */
public class GeneticAlgorithmTest {
	/**
	 * Standard error as a run gives it, with its lines joined and no separator; Sample.java:32 is
	 * the sample's division by guests.
	 */
	private static final Output CRASH = new Output("", "Exception in thread \"main\" java.lang.ArithmeticException: / by zero\tat sample.Sample.main(Sample.java:32)");
	/**
	 * The first predefined test's joined output: a bill of 80 with a 10 percent tip is 88, and
	 * split two ways is 44.
	 */
	private static final Output PLAIN = new Output("Table 4Ann pays 44 of 88", "");

	/**
	 * The sample's classes as a run that reached none of their code sees them.
	 */
	private static Collection<IClassCoverage> uncovered() throws Exception {
		CoverageBuilder builder = new CoverageBuilder();
		new Analyzer(new ExecutionDataStore(), builder).analyzeAll(new File(MainTest.SAMPLE));
		return builder.getClasses();
	}

	private static List<ParameterWrapper> values(Object... values) {
		List<ParameterWrapper> list = new ArrayList<ParameterWrapper>();
		for (Object value : values) {
			list.add(new ParameterWrapper(null, value));
		}
		return list;
	}

	@Test
	public void crossoverJoinsAHeadOfTheFirstToATailOfTheSecond() {
		List<ParameterWrapper> first = values(1, 2, 3, 4);
		List<ParameterWrapper> second = values(5, 6, 7, 8);
		for (int i = 0; i < 20; i++) {
			List<ParameterWrapper> child = new GeneticAlgorithm().crossover(first, second);
			// Wrappers are compared by identity, and starting at 1 expects at least the first
			// element to come from the first parent.
			int point = 1;
			while (child.get(point) == first.get(point)) {
				point++;
			}
			assertEquals(first.subList(0, point), child.subList(0, point));
			assertEquals(second.subList(point, 4), child.subList(point, 4));
		}
	}

	@Test
	public void anErrorIsCountedOnceAndIsNewForOneGenerationOnly() throws Exception {
		GeneticAlgorithm algorithm = new GeneticAlgorithm();
		CodeCoverage.endGeneration();
		Collection<IClassCoverage> classes = uncovered();
		Gene plain = new Gene(null, new CodeCoverage(PLAIN, classes));
		Gene crash = new Gene(null, new CodeCoverage(CRASH, classes));
		// With nothing covered, the plain run scores 0 and the crash scores the sample's total
		// instruction and branch count.
		assertTrue(crash.getFitness() > plain.getFitness());
		// Still new within this generation, since seen errors change only at endGeneration.
		assertEquals(crash.getFitness(), new CodeCoverage(CRASH, classes).getFitness(), 0);
		assertEquals(Set.of("java.lang.ArithmeticException"), algorithm.getExceptionSet());
		// The lowest fitness given weighs nothing.
		for (int i = 0; i < 20; i++) {
			assertSame(crash, algorithm.pickRandomlyByFitness(List.of(plain, crash), plain.getFitness(), crash.getFitness()));
		}
		CodeCoverage.endGeneration();
		// Now that the error has been seen, it adds nothing, so the crash scores the plain run's
		// 0.
		assertEquals(plain.getFitness(), new CodeCoverage(CRASH, classes).getFitness(), 0);
	}

	@Test
	public void fuzzTestDrawsWithinTheBoundsOfTheSample() throws Exception {
		Tester tester = new Tester();
		tester.init(MainTest.SAMPLE, Files.createTempDirectory("jacoco").toString(), MainTest.AGENT);
		List<ParameterWrapper> unset = new ArrayList<ParameterWrapper>();
		for (Parameter p : tester.parameters) {
			unset.add(new ParameterWrapper(p, (Object) null));
		}
		Set<Object> guests = new HashSet<Object>();
		for (int i = 0; i < 200; i++) {
			List<ParameterWrapper> drawn = AdvancedTester.fuzzTest(unset, true);
			guests.add(drawn.get(0).getValue());
			double tip = (Double) drawn.get(1).getValue();
			// nextDouble draws from 0 up to but not including 30.
			assertTrue(tip >= 0 && tip < 30);
			assertTrue(drawn.get(2).toString().matches("[A-Za-z0-9]{1,10}"));
			assertTrue(drawn.get(3).toString().matches("[A-Za-z0-9]{1,10}-([1-9]|1[0-9]|20)"));
			ParameterWrapper table = drawn.get(3);
			assertEquals(table, new ParameterWrapper(table.getParameter(), new ArrayList<Object>(table.getFormatValues())));
			// Never drawn, because the table number's minimum is 1.
			assertNotEquals(table, new ParameterWrapper(table.getParameter(), List.<Object>of("hall", 0)));
			List<ParameterWrapper> mutated = AdvancedTester.fuzzTest(drawn, false);
			assertNotSame(drawn, mutated);
			int changed = 0;
			for (int j = 0; j < drawn.size(); j++) {
				changed += mutated.get(j) == drawn.get(j) ? 0 : 1;
			}
			// The one chosen slot gets a new wrapper even when its value happens to repeat.
			assertEquals(1, changed);
		}
		// Guests are drawn from 0 to 4 inclusive; missing one of the five in 200 draws has a
		// chance below 5 × 0.8^200, about 2e-19.
		assertEquals(Set.of(0, 1, 2, 3, 4), guests);
	}
}
