/*
 * Parses the command line with Apache Commons CLI and, when the three required paths are present,
 * runs the basic tester and then the security tester. It then prints the results as YAML on
 * standard output. The black-box iteration count and the time goal are kept in static fields,
 * which GeneticAlgorithm.run reads as its stopping limits. The tool-chain flag is passed to
 * TesterHelper before either tester is built. When that flag is set, the settings echo printed
 * after testing is suppressed.
 */
package contest.winter2017;

import com.esotericsoftware.yamlbeans.YamlException;
import com.esotericsoftware.yamlbeans.YamlWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Handles I/O for the program by parsing the command line parameters and
 * running the testers with them.
 */

public class IOHandler {
	public static final String JAR_TO_TEST_PATH = "jarToTestPath";
	public static final String JACOCO_OUTPUT_PATH = "jacocoOutputPath";
	public static final String JACOCO_AGENT_JAR_PATH = "jacocoAgentJarPath";
	public static final String HELP = "help";
	public static final String ALT_HELP = "h";
	public static final String BB_TESTS = "bbTests";
	/**
	 * Set by the constructor; it becomes 1000 when bbTests is absent or not an integer.
	 */
	public static int blackBoxIterations = 0;
	public static final String TEST_TIME_GOAL = "timeGoal";
	/**
	 * Held in seconds: the timeGoal option is read as minutes and multiplied by 60, with 300
	 * seconds (five minutes) as the default.
	 */
	public static int timeGoal = 0;
	public static final String TOOL_CHAIN = "toolChain";
	
	public Tester tester;
	public AdvancedTester advTester;
	
	/**
	 * Immediately parses command line arguments and performs testing. If the
	 * argument count is invalid, prints a help message.
	 * 
	 * @param args
	 *            Command line arguments for AdvancedTester.
	 */
	public IOHandler(String[] args) {
		// create the command line parser
		CommandLineParser parser = new DefaultParser();
		
		// create the Options
		Options options = new Options();
		options.addOption(JAR_TO_TEST_PATH, true, "path to the executable jar to test");
		options.addOption(JACOCO_OUTPUT_PATH, true, "path to directory for jacoco output");
		options.addOption(JACOCO_AGENT_JAR_PATH, true, "path to the jacoco agent jar");
		options.addOption(BB_TESTS, true, "number of exploratory black box tests");
		options.addOption(TEST_TIME_GOAL, true, "test completion time goal in minutes");
		options.addOption(TOOL_CHAIN, false, "limit output to only parseabel YAML");
		options.addOption(HELP, false, "help");
		options.addOption(ALT_HELP, false, "help");
		
		// parse the command line arguments
		try {
			CommandLine cliArgs = parser.parse(options, args);

			if (cliArgs != null) {
				// If any of the three path options is missing, nothing is tested; help is printed,
				// preceded by an error line unless help was asked for.
				if (!cliArgs.hasOption(JAR_TO_TEST_PATH) || !cliArgs.hasOption(JACOCO_OUTPUT_PATH) || !cliArgs.hasOption(JACOCO_AGENT_JAR_PATH)) {
					
					if (cliArgs.hasOption(HELP) || cliArgs.hasOption(ALT_HELP)) {
						printHelp(options);
					} else {
						System.out.println("Failed to execute - application requires at least three parameters.");
						printHelp(options);
					}
				} else {
					String jarToTestPath = cliArgs.getOptionValue(JAR_TO_TEST_PATH);
					String jacocoOutputDirPath = cliArgs.getOptionValue(JACOCO_OUTPUT_PATH);
					String jacocoAgentJarPath = cliArgs.getOptionValue(JACOCO_AGENT_JAR_PATH);

					try {
						blackBoxIterations = cliArgs.hasOption(BB_TESTS) ? Integer.parseInt(cliArgs.getOptionValue(BB_TESTS)) : 1000;
					} catch (NumberFormatException e) {
						System.out.println("The option " + BB_TESTS + " must have an integer argument. The default value of 1000 is being used.");
						blackBoxIterations = 1000;
					}

					try {
						// A value of 2 becomes 120 seconds, which GeneticAlgorithm.run compares
						// against the time elapsed since program start.
						timeGoal = cliArgs.hasOption(TEST_TIME_GOAL) ? Integer.parseInt(cliArgs.getOptionValue(TEST_TIME_GOAL)) * 60 : 300;
					} catch (NumberFormatException e) {
						System.out.println("The option " + TEST_TIME_GOAL + " must have an integer argument. The default value of 5 is being used");
						timeGoal = 300;
					}
					
					// This is set before the testers are created, so they can see whether output
					// must be limited to YAML.
					TesterHelper.setToolChain(cliArgs.hasOption(TOOL_CHAIN));
					tester = new Tester();
					// Each tester runs only if its init with the same three paths returns true; a
					// failed basic init does not stop the security run.
					if (tester.init(jarToTestPath,
									jacocoOutputDirPath,
									jacocoAgentJarPath )) {
						tester.executeBasicTests();
					}
					advTester = new AdvancedTester();
					if (advTester.init(jarToTestPath,
									jacocoOutputDirPath,
									jacocoAgentJarPath )) {
						advTester.executeSecurityTests();
					}
					if (!TesterHelper.getToolChain()) {
						System.out.println("jarToTestPath: " + jarToTestPath);
						System.out.println("jacocoOutputDirPath: " + jacocoOutputDirPath);
						System.out.println("jacocoAgentJarPath: " + jacocoAgentJarPath);
						System.out.println("bbTests: " + blackBoxIterations);
						System.out.println("timeGoal: " + timeGoal);
						System.out.println("toolChain: " + TesterHelper.getToolChain());
						System.out.println();
					}
					// Any exception while building or writing the YAML prints help and ends the
					// process with status 0.
					try {
						printYaml();
					} catch (Exception e) {
						System.out.println("YAML could not be generated. Check your parameters " + 
							"and make sure they are valid. Printing help: ");
						printHelp(options);
						System.exit(0);
					}
				}
			}
		} catch (ParseException exp) {
			// On a parse error only the message is printed; no help is shown and no tests run.
			System.out.println("An error occurred during command line parsing: " + exp.getMessage());
		}
	}
	
	/**
	 * Output a help message.
	 * @param options  Available command line options.
	 */
	private void printHelp(Options options) {
		// automatically generate the help statement
		String header = "\n";
		String footer = "\nFor additional information about the testing framework, please see the documentation provided by team ICT-1.";
		HelpFormatter formatter = new HelpFormatter();
		// Passing true makes the formatter add a usage line built from the options.
		formatter.printHelp("com.idtus.contest.winter2017.framework", header, options, footer, true);
	}
	
	/**
	 * Prints the test result YAML
	 */
	public void printYaml() throws IOException {
		List<Map<String,Object>> maps =  TesterHelper.generateYaml();
		YamlWriter writer = new YamlWriter(new PrintWriter(System.out));
		for (int i = 0; i < maps.size(); i++) {
			try {
				writer.write(maps.get(i));
			} catch (YamlException e) {
				e.printStackTrace();
			}
		}

		try {
			// Closing the writer flushes the PrintWriter's buffered text to standard output, so
			// the YAML may not appear without this step.
			writer.close();
		} catch (YamlException e) {
			e.printStackTrace();
		}
	}
}
