package contest.winter2017;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jacoco.core.analysis.IClassCoverage;

/**
 * Scores one run of the jar under test from its own coverage and the uncaught errors it printed.
 */
public class CodeCoverage {
	/**
	 * The class of an uncaught exception, as the JVM prints it to standard error.
	 */
	private static final Pattern UNCAUGHT_ERROR = Pattern.compile("Exception in thread \"[^\"]*\" ([\\w.$]+)");
	/**
	 * The errors found by the generations before the current one.
	 */
	private static Set<String> seenErrors = new HashSet<String>();
	private Output output;
	private double fitness = 0;

	/**
	 * The fitness is the count of covered instructions and branches, leaving out classes whose
	 * names end in "TestBounds". Each uncaught error is recorded once in the exception set that the
	 * GeneticAlgorithm shares with TesterHelper, and one that no earlier generation found adds the
	 * total count, as if the run covered all of the code.
	 */
	public CodeCoverage(Output output, Collection<IClassCoverage> classes) {
		this.output = output;
		double total = 0;
		for (IClassCoverage cc : classes) {
			if (!cc.getName().endsWith("TestBounds")) {
				fitness += cc.getInstructionCounter().getCoveredCount() + cc.getBranchCounter().getCoveredCount();
				total += cc.getInstructionCounter().getTotalCount() + cc.getBranchCounter().getTotalCount();
			}
		}
		// The predefined tests run before any GeneticAlgorithm has made the exception set.
		Set<String> exceptionSet = TesterHelper.getExceptionSet();
		Matcher error = UNCAUGHT_ERROR.matcher(output.getStdErrString());
		while (exceptionSet != null && error.find()) {
			exceptionSet.add(error.group(1));
			if (!seenErrors.contains(error.group(1))) {
				fitness += total;
			}
		}
	}

	/**
	 * Called after each generation: the errors found so far are no longer new.
	 */
	public static void endGeneration() {
		seenErrors = new HashSet<String>(TesterHelper.getExceptionSet());
	}

	public Output getOutput() {
		return output;
	}

	public double getFitness() {
		return fitness;
	}
}
