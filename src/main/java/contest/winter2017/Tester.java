package contest.winter2017;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Runs the predefined tests that the jar under test lists in its TestBounds class.
 */
public class Tester {
	/**
	 * The jar's arguments, in order.
	 */
	protected List<Parameter> parameters;
	/**
	 * The jar's predefined tests: each maps "parameters" to the argument values, and "stdOut" and
	 * "stdErr" to the expected output.
	 */
	protected List<Map<String, Object>> tests;

	/**
	 * Sets the paths in TesterHelper and reads the jar's TestBounds class by reflection. Prints why
	 * and returns false when the jar or that class cannot be read.
	 */
	@SuppressWarnings("unchecked")
	public boolean init(String jarToTestPath, String jacocoOutputDirPath, String jacocoAgentJarPath) {
		TesterHelper.setJarToTestPath(jarToTestPath);
		TesterHelper.setJacocoOutputDirPath(jacocoOutputDirPath);
		TesterHelper.setJacocoAgentJarPath(jacocoAgentJarPath);
		// One prefix a program run, so no file that an earlier run left is merged into this one.
		TesterHelper.setJacocoOutputFilePath(new File(jacocoOutputDirPath, "run" + Main.programStartTime).getPath());
		try (JarFile jar = new JarFile(jarToTestPath);
				URLClassLoader loader = new URLClassLoader(new URL[] { new File(jarToTestPath).toURI().toURL() })) {
			for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
				String name = entries.nextElement().getName();
				if (name.endsWith("TestBounds.class")) {
					Class<?> testBounds = loader.loadClass(name.substring(0, name.length() - 6).replace('/', '.'));
					parameters = new ArrayList<Parameter>();
					for (Map<String, Object> bounds : (List<Map<String, Object>>) testBounds.getMethod("parameters").invoke(null)) {
						parameters.add(new Parameter(bounds));
					}
					tests = (List<Map<String, Object>>) testBounds.getMethod("tests").invoke(null);
					return true;
				}
			}
			System.out.println("No TestBounds class was found in " + jarToTestPath);
		} catch (Exception e) {
			System.out.println("The TestBounds class of " + jarToTestPath + " could not be read: " + e);
		}
		return false;
	}

	/**
	 * Runs each predefined test once under the JaCoCo agent, and counts it as passed when both of
	 * its outputs are the expected ones.
	 */
	public void executeBasicTests() {
		List<List<ParameterWrapper>> runs = new ArrayList<List<ParameterWrapper>>();
		for (Map<String, Object> test : tests) {
			List<ParameterWrapper> run = new ArrayList<ParameterWrapper>();
			for (Object value : (List<?>) test.get("parameters")) {
				run.add(new ParameterWrapper(null, value));
			}
			runs.add(run);
		}
		List<Gene> genes = TesterHelper.instrumentAndExecuteCodeEnMasse(runs);
		int passed = 0;
		for (int i = 0; i < genes.size(); i++) {
			Output output = genes.get(i).getCodeCoverage().getOutput();
			TesterHelper.printBasicTestOutput(output);
			// A run's lines are joined with no separator, so the expected lines are joined too.
			if (output.getStdOutString().equals(((String) tests.get(i).get("stdOut")).replaceAll("\\R", ""))
					&& output.getStdErrString().equals(((String) tests.get(i).get("stdErr")).replaceAll("\\R", ""))) {
				passed++;
			}
		}
		TesterHelper.setPassedBasicTests(passed);
		TesterHelper.setFailedBasicTests(tests.size() - passed);
	}
}
