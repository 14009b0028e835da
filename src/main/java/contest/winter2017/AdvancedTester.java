package contest.winter2017;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Explores the arguments of the jar under test with a genetic algorithm, seeded with random values.
 */
public class AdvancedTester extends Tester {
	private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static Random rand = new Random();

	/**
	 * Runs a first generation of random argument lists, then lets the genetic algorithm breed
	 * generations from them.
	 */
	public void executeSecurityTests() {
		GeneticAlgorithm algorithm = new GeneticAlgorithm();
		List<ParameterWrapper> unset = new ArrayList<ParameterWrapper>();
		for (Parameter p : parameters) {
			unset.add(new ParameterWrapper(p, (Object) null));
		}
		List<List<ParameterWrapper>> seed = new ArrayList<List<ParameterWrapper>>();
		for (int i = 0; i < algorithm.getTargetPopulation(); i++) {
			seed.add(fuzzTest(unset, true));
		}
		for (Gene gene : TesterHelper.instrumentAndExecuteCodeEnMasse(seed)) {
			algorithm.addGene(gene);
		}
		CodeCoverage.endGeneration();
		algorithm.run();
	}

	/**
	 * Returns a new list in which every value (all true) or one value chosen at random (all false)
	 * is drawn anew within its parameter's type and bounds. A formatted parameter gets new values
	 * for its format.
	 */
	public static List<ParameterWrapper> fuzzTest(List<ParameterWrapper> parameters, boolean all) {
		List<ParameterWrapper> fuzzed = new ArrayList<ParameterWrapper>(parameters);
		int chosen = rand.nextInt(fuzzed.size());
		for (int i = 0; i < fuzzed.size(); i++) {
			if (!all && i != chosen) {
				continue;
			}
			Parameter p = fuzzed.get(i).getParameter();
			if (p.isFormatted()) {
				List<Object> values = new ArrayList<Object>();
				for (Parameter formatParameter : p.getFormatParameters()) {
					values.add(randomValue(formatParameter));
				}
				fuzzed.set(i, new ParameterWrapper(p, values));
			} else {
				fuzzed.set(i, new ParameterWrapper(p, randomValue(p)));
			}
		}
		return fuzzed;
	}

	/**
	 * An Integer from min to max, a Double from min up to max, or else a String of one to ten
	 * letters and digits.
	 */
	private static Object randomValue(Parameter p) {
		if (p.getType() == Integer.class) {
			return (int) rand.nextLong(p.getMin().longValue(), p.getMax().longValue() + 1);
		}
		if (p.getType() == Double.class) {
			return rand.nextDouble(p.getMin().doubleValue(), p.getMax().doubleValue());
		}
		StringBuilder value = new StringBuilder();
		for (int length = 1 + rand.nextInt(10); value.length() < length;) {
			value.append(CHARACTERS.charAt(rand.nextInt(CHARACTERS.length())));
		}
		return value.toString();
	}
}
