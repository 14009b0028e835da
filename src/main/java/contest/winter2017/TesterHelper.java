/*
 * Runs a target jar in child JVMs under the JaCoCo agent, turns each run's output and coverage
 * into a Gene, and later sums the merged coverage into a summary. Callers first set the jar, agent
 * and output-prefix paths and the exception set through the static setters, which the methods then
 * read. instrumentAndExecuteCodeEnMasse numbers each input list from the shared test counter and
 * hands it to instrumentAndExecuteCode. That method launches the process, captures stdout and
 * stderr, appends the run's execution data to an "_overall" file and analyzes the run against the
 * jar. generateYaml must come after at least one successful run, since it reloads that "_overall"
 * file; it also reads pass and fail counts set from outside.
 */
package contest.winter2017;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.jacoco.core.analysis.Analyzer;
import org.jacoco.core.analysis.CoverageBuilder;
import org.jacoco.core.analysis.IClassCoverage;
import org.jacoco.core.analysis.ICounter;
import org.jacoco.core.data.ExecutionData;
import org.jacoco.core.data.ExecutionDataReader;
import org.jacoco.core.data.IExecutionDataVisitor;
import org.jacoco.core.data.ISessionInfoVisitor;
import org.jacoco.core.data.SessionInfo;
import org.jacoco.core.tools.ExecFileLoader;

/**
 * All members are static, so one set of paths, flags and counters is shared by every caller in the
 * JVM.
 */
public class TesterHelper {

	/**
	 * Appended to the output path prefix, after "_<test number>" for a single run or "_overall"
	 * for the merged file.
	 */
	public static final String JACOCO_OUTPUT_FILE_SUFFIX="_jacoco.exec";
	public static final String HORIZONTAL_LINE="-------------------------------------------------------------------------------------------";
	/**
	 * Both the program launched with -jar and the class files that coverage is analyzed against.
	 */
	private static String jarToTestPath=null;
	private static String jacocoOutputDirPath=null;
	private static String jacocoAgentJarPath=null;
	/**
	 * In the current methods this is a prefix for the per-test and overall exec files; the
	 * deprecated methods use it as the exec file path itself.
	 */
	private static String jacocoOutputFilePath=null;
	/**
	 * When true, progress and output echoing is suppressed; the IOException messages in the two
	 * execute methods still print.
	 */
	private static boolean toolChain=false;
	/**
	 * Next test number to hand out; each attempt in instrumentAndExecuteCodeEnMasse takes one,
	 * whether or not the run succeeds.
	 */
	private static int testNumber=0;
	/**
	 * Supplied by the caller through setExceptionSet and not filled here; generateYaml reads its
	 * size and contents, so it must be set before that call.
	 */
	private static Set<String> exceptionsSeen;
	/**
	 * Only read here, by generateYaml; the counts arrive through the setters.
	 */
	private static int passedTests=0;
	private static int failedTests=0;
	
	

	/**
	 * Builds the summary as a list of one-entry maps, so the keys keep a fixed order: total,
	 * passed, failed, coverage percentage, unique error count and the error list. Coverage comes
	 * from the "_overall" exec file that instrumentAndExecuteCode appends to; if that file is
	 * missing, the load throws an IOException to the caller.
	 */
	public static List<Map<String,Object>>generateYaml() throws IOException{
		List<Map<String,Object>>summary=new ArrayList<Map<String,Object>>();
		String perm_fname=TesterHelper.getJacocoOutputFilePath()+"_overall"+TesterHelper.getJacocoOutputFileSuffix();
		Map<String,Object>tmap=new HashMap<String,Object>();
		tmap.put("Total predefined tests run",passedTests+failedTests);
		summary.add(tmap);
		tmap=new HashMap<String,Object>();
		tmap.put("Number of predefined tests that passed",passedTests);
		summary.add(tmap);
		tmap=new HashMap<String,Object>();
		tmap.put("Number of predefined tests that failed",failedTests);
		summary.add(tmap);
		tmap=new HashMap<String,Object>();
		File execDatFile = new File(perm_fname);
		ExecFileLoader execFileLoader = new ExecFileLoader();
		execFileLoader.load(execDatFile);
		CoverageBuilder coverageBuilder = new CoverageBuilder();
		Analyzer analyzer = new Analyzer(execFileLoader.getExecutionDataStore(),coverageBuilder);
		analyzer.analyzeAll(new File(TesterHelper.getJarToTestPath()));
		double covered=0;
		double total=0;
		// The five JaCoCo counters of each class are pooled into one ratio, so instructions,
		// branches, lines, methods and complexity all weigh in together; classes whose name ends
		// in "TestBounds" are left out.
		for(IClassCoverage cc:coverageBuilder.getClasses()){
			if(!cc.getName().endsWith("TestBounds")){
				total+=cc.getInstructionCounter().getTotalCount();
				total+=cc.getBranchCounter().getTotalCount();
				total+=cc.getLineCounter().getTotalCount();
				total+=cc.getMethodCounter().getTotalCount();
				total+=cc.getComplexityCounter().getTotalCount();
				covered+=cc.getInstructionCounter().getCoveredCount();
				covered+=cc.getBranchCounter().getCoveredCount();
				covered+=cc.getLineCounter().getCoveredCount();
				covered+=cc.getMethodCounter().getCoveredCount();
				covered+=cc.getComplexityCounter().getCoveredCount();
			}
		}
		// Rounds to three places: 2 covered of 3 total gives 66.666..., formatted as "66.667" and
		// parsed back to 66.667. Locale.ROOT keeps the decimal point a dot, which
		// Double.parseDouble needs. If no class is counted, total is 0 and the value is NaN.
		double percent=Double.parseDouble(String.format(Locale.ROOT,"%.3f",(covered/total)*100));
		tmap.put("Total code coverage percentage",percent);
		summary.add(tmap);
		tmap=new HashMap<String,Object>();
		tmap.put("Unique error count",exceptionsSeen.size());
		summary.add(tmap);
		tmap=new HashMap<String,Object>();
		// The new list copies the set's current contents in its iteration order.
		tmap.put("Errors seen",new ArrayList<String>(exceptionsSeen));
		summary.add(tmap);
		return summary;
	}

	/**
	 * Returns one Gene per input list that ran and was analyzed; lists whose run failed are
	 * dropped, so the result can be shorter than the population and its indexes need not line up
	 * with it.
	 */
	public static List<Gene>instrumentAndExecuteCodeEnMasse(List<List<ParameterWrapper>>population){
		List<Gene>ret=new ArrayList<Gene>(population.size());
		for(List<ParameterWrapper>input_list: population){
			try{
				// The counter moves on before the run, so each attempt gets its own number and
				// exec file even when it fails.
				int testNum=TesterHelper.getTestNumber();
				TesterHelper.setTestNumber(testNum+1);
				Gene gene=TesterHelper.instrumentAndExecuteCode(input_list,testNum);
				// A run that failed gives no gene, and is left out like one that threw.
				if(gene!=null){
					ret.add(gene);
				}
			}catch(IOException e){
				// Only reports the failing input; the loop carries on with the next list.
				if(!TesterHelper.getToolChain()){
					System.out.println(input_list.toString()+" failed to execute");
				}
			}
		}
		return ret;
	}

	/**
	 * Runs the jar once with the given arguments and returns a Gene of those arguments and this
	 * run's coverage. On any IOException, including a missing exec file, it prints the command and
	 * returns null.
	 */
	public static Gene instrumentAndExecuteCode(List<ParameterWrapper>objects, int testcase)throws IOException{
		Process process=null;
		Gene ret = null;
		// Example: prefix "out/run" and test case 3 give "out/run_3_jacoco.exec".
		String fname = TesterHelper.getJacocoOutputFilePath()+"_"+testcase+TesterHelper.getJacocoOutputFileSuffix();
		File execDatFile = new File(fname);
		if (execDatFile != null) {
			// A leftover file with the same number is removed because the agent otherwise adds to
			// an existing file; the data loaded afterwards then comes from this process alone.
			if(execDatFile.exists()){
				execDatFile.delete();
			}
		}
		String command="java";
		try{
			// The agent writes this run's execution data to the per-test file when the child JVM
			// exits.
			command+=" -javaagent:"+TesterHelper.getJacocoAgentJarPath() + "="
				+ "destfile=" + fname;
			// The command is one string, which Runtime.exec splits at whitespace, so a parameter
			// whose toString holds a space becomes several arguments; the trailing space adds no
			// argument.
			command+=" -jar " + TesterHelper.getJarToTestPath()+" ";
			for (ParameterWrapper param : objects) {
				command += param.toString()+" ";
			}
			if(!TesterHelper.getToolChain()){
				System.out.println("Cmd: "+command);
			}
			process = Runtime.getRuntime().exec(command);
			BufferedReader brOut=new BufferedReader(new InputStreamReader(process.getInputStream()));
			StringBuilder stdOutBuff=new StringBuilder();
			BufferedReader brErr=new BufferedReader(new InputStreamReader(process.getErrorStream()));
			StringBuilder stdErrBuff=new StringBuilder();
			String stdOutLine=null;
			// Stderr is read on its own thread while stdout is read here, so neither pipe fills up
			// and blocks the run. Lines are joined with no separator between them.
			CompletableFuture<Void> stdErr=CompletableFuture.runAsync(()->brErr.lines().forEach(stdErrBuff::append));
			while((stdOutLine=brOut.readLine())!=null){
				stdOutBuff.append(stdOutLine);
			}
			// Waiting for the stderr reader before closing both readers ensures stdErrBuff is
			// complete when it is printed and stored.
			stdErr.join();
			brOut.close();
			brErr.close();
			ExecFileLoader execFileLoader=new ExecFileLoader();
			if(!TesterHelper.getToolChain()){
				System.out.println("Std Output: "+stdOutBuff.toString());
				System.out.println("Std Error: "+stdErrBuff.toString());
			}
			execDatFile=new File(fname);
			// Throws an IOException if the child left no file at this path, which sends the method
			// to its null return.
			execFileLoader.load(execDatFile);
			String perm_fname=TesterHelper.getJacocoOutputFilePath()+"_overall"+TesterHelper.getJacocoOutputFileSuffix();
			File permDatFile=new File(perm_fname);
			// Saving with append set adds this run's data to the shared "_overall" file that
			// generateYaml later reads, so coverage builds up across all runs.
			execFileLoader.save(permDatFile,true);
			CoverageBuilder coverageBuilder=new CoverageBuilder();
			// Analysis uses only this run's data, so the Gene reflects a single input list rather
			// than the running total.
			Analyzer analyzer=new Analyzer(execFileLoader.getExecutionDataStore(),coverageBuilder);
			analyzer.analyzeAll(new File(TesterHelper.getJarToTestPath()));
			CodeCoverage cc=new CodeCoverage(new Output(stdOutBuff.toString(),stdErrBuff.toString()),coverageBuilder.getClasses());
			ret=new Gene(objects,cc);
			return ret;
		}catch(IOException e){
			System.out.println("ERROR: IOException has prevented execution of the command: "+command);
		}
		return ret;
	}

	@Deprecated
	public static Output oldInstrumentAndExecuteCode(Object[]parameters){
		Process process=null;
		Output output=null;
		String command="java";
		try{
			command+=" -javaagent:"+TesterHelper.getJacocoAgentJarPath() + "="
				+ "destfile=" + TesterHelper.getJacocoOutputFilePath();
			command += " -jar " + TesterHelper.getJarToTestPath();
			for (Object parameter : parameters) {
				command += " " + parameter.toString();
			}
			if(!TesterHelper.getToolChain()){
				System.out.println("command to run: "+command);
			}
			process = Runtime.getRuntime().exec(command);
			InputStream isOut = process.getInputStream();
			InputStreamReader isrOut = new InputStreamReader(isOut);
			BufferedReader brOut = new BufferedReader(isrOut);
			StringBuffer stdOutBuff=new StringBuffer();
			InputStream isErr = process.getErrorStream();
			InputStreamReader isrErr = new InputStreamReader(isErr);
			BufferedReader brErr = new BufferedReader(isrErr);
			StringBuffer stdErrBuff=new StringBuffer();
			// Stderr is read on its own thread, so it cannot fill up while a stdout line is awaited.
			CompletableFuture<Void> stdErr=CompletableFuture.runAsync(()->brErr.lines().forEach(stdErrBuff::append));
			boolean outDone = false;
			while (!outDone) {
				String line = brOut.readLine();
				if (line == null) {
					outDone = true;
				} else {
					stdOutBuff.append(line);
				}
			}
			stdErr.join();
			brOut.close();
			brErr.close();
			output=new Output(stdOutBuff.toString(),stdErrBuff.toString());
			return output;
		}catch(IOException e){
			System.out.println("ERROR: IOException has prevented execution of the command: "+command);
		}
		return output;
	}

	public static void printBasicTestOutput(Output output){
		// Like the progress messages elsewhere in this class, held back when the tool chain flag is set.
		if (!TesterHelper.getToolChain()) {
			System.out.println("stdout of execution: " + output.getStdOutString());
			System.out.println("stderr of execution: " + output.getStdErrString());
		}
	}

	@Deprecated
	public static void printRawCoverageStats(){
		System.out.printf("exec file: %s%n", TesterHelper.getJacocoOutputFilePath());
		System.out.println("CLASS ID         HITS/PROBES   CLASS NAME");
		File executionDataFile=new File(TesterHelper.getJacocoOutputFilePath());
		try (FileInputStream in=new FileInputStream(executionDataFile)) {
			ExecutionDataReader reader=new ExecutionDataReader(in);
			reader.setSessionInfoVisitor(new ISessionInfoVisitor() {

				public void  visitSessionInfo(SessionInfo info){
					System.out.printf("Session \"%s\": %s - %s%n",info.getId(),new Date(info.getStartTimeStamp()),
						new Date(info.getDumpTimeStamp()));
				}

			});

			reader.setExecutionDataVisitor(new IExecutionDataVisitor() {

				public void visitClassExecution(ExecutionData data) {
					System.out.printf("%016x  %3d of %3d   %s%n", data.getId(), getHitCount(data.getProbes()),
						data.getProbes().length, data.getName());
				}

			});
			// Drives both visitors in the order the records appear in the file.
			reader.read();
		}catch(IOException e){
			System.out.println("Unable to display raw coverage stats due to IOException related to "+TesterHelper.getJacocoOutputFilePath());
		}
		System.out.println();
	}

	@Deprecated
	public static int getHitCount(final boolean[] data) {
		int count = 0;
		for (final boolean hit : data)
			if (hit)
				count++;
		return count;
	}

	@Deprecated
	public static double generateSummaryCodeCoverageResults(){
		double percentCovered=0;
		long total=0;
		long covered=0;
		try {
			File executionDataFile=new File(TesterHelper.getJacocoOutputFilePath());
			ExecFileLoader execFileLoader=new ExecFileLoader();
			execFileLoader.load(executionDataFile);
			CoverageBuilder coverageBuilder=new CoverageBuilder();
			Analyzer analyzer=new Analyzer(execFileLoader.getExecutionDataStore(),coverageBuilder);
			analyzer.analyzeAll(new File(TesterHelper.getJarToTestPath()));
			for(IClassCoverage cc:coverageBuilder.getClasses()){
				if(!cc.getName().endsWith("TestBounds")){
					total+=cc.getInstructionCounter().getTotalCount();
					total+=cc.getBranchCounter().getTotalCount();
					total+=cc.getLineCounter().getTotalCount();
					total+=cc.getMethodCounter().getTotalCount();
					total+=cc.getComplexityCounter().getTotalCount();
					covered+=cc.getInstructionCounter().getCoveredCount();
					covered+=cc.getBranchCounter().getCoveredCount();
					covered+=cc.getLineCounter().getCoveredCount();
					covered+=cc.getMethodCounter().getCoveredCount();
					covered+=cc.getComplexityCounter().getCoveredCount();
				}
			}
		}catch(IOException e){
			e.printStackTrace();
		}
		percentCovered=((double)covered/total)*100;
		return percentCovered;
	}

	@Deprecated
	public static String generateDetailedCodeCoverageResults(){
		String executionResults="";
		try{
			File executionDataFile=new File(TesterHelper.getJacocoOutputFilePath());
			ExecFileLoader execFileLoader=new ExecFileLoader();
			execFileLoader.load(executionDataFile);
			CoverageBuilder coverageBuilder=new CoverageBuilder();
			Analyzer analyzer=new Analyzer(execFileLoader.getExecutionDataStore(),coverageBuilder);
			analyzer.analyzeAll(new File(TesterHelper.getJarToTestPath()));
			for(IClassCoverage cc:coverageBuilder.getClasses()){
				executionResults+="Coverage of class "+cc.getName()+":\n";
				executionResults+=getMetricResultString("instructions",cc.getInstructionCounter());
				executionResults+=getMetricResultString("branches",cc.getBranchCounter());
				executionResults+=getMetricResultString("lines",cc.getLineCounter());
				executionResults+=getMetricResultString("methods",cc.getMethodCounter());
				executionResults+=getMetricResultString("complexity",cc.getComplexityCounter());
				for(int i=cc.getFirstLine();i<=cc.getLastLine();i++){
					executionResults+="Line "+i+": "+getStatusString(cc.getLine(i).getStatus())+"\n";
				}
			}
			return executionResults;
		}catch(IOException e){
			e.printStackTrace();
		}
		return executionResults;
	}

	@Deprecated
	public static String getStatusString(int status){
		switch(status){
			case ICounter.NOT_COVERED:
			return "not covered";
			case ICounter.FULLY_COVERED:
			return "fully covered";
			case ICounter.PARTLY_COVERED:
			return "partially covered";
		}
		return "";
	}

	@Deprecated
	public static String getMetricResultString(String unit, ICounter counter){
		// Example: 3 missed of 10 with unit "branches" gives "3 of 10 branches missed" and a
		// newline.
		return counter.getMissedCount()+" of "+counter.getTotalCount()+" "+unit+" missed\n";
	}

	@Deprecated
	public static void showCodeCoverageResultsExample(){
		double result=generateSummaryCodeCoverageResults();
		System.out.println("\n");
		System.out.println("percent covered: "+result);
		System.out.println("\n");
		printRawCoverageStats();
		System.out.println("\n");
		System.out.println(generateDetailedCodeCoverageResults());
	}

	public static String getJarToTestPath(){
		return TesterHelper.jarToTestPath;
	}

	public static void setJarToTestPath(String jarToTestPath){
		TesterHelper.jarToTestPath=jarToTestPath;
	}

	public static String getJacocoOutputDirPath(){
		return TesterHelper.jacocoOutputDirPath;
	}

	public static void setJacocoOutputDirPath(String jacocoOutputDirPath){
		TesterHelper.jacocoOutputDirPath=jacocoOutputDirPath;
	}

	public static String getJacocoAgentJarPath(){
		return TesterHelper.jacocoAgentJarPath;
	}

	public static void setJacocoAgentJarPath(String jacocoAgentJarPath){
		TesterHelper.jacocoAgentJarPath=jacocoAgentJarPath;
	}

	public static String getJacocoOutputFilePath(){
		return TesterHelper.jacocoOutputFilePath;
	}

	public static void setJacocoOutputFilePath(String jacocoOutputFilePath){
		TesterHelper.jacocoOutputFilePath=jacocoOutputFilePath;
	}

	public static String getJacocoOutputFileSuffix(){
		return TesterHelper.JACOCO_OUTPUT_FILE_SUFFIX;
	}

	public static boolean getToolChain(){
		return TesterHelper.toolChain;
	}

	public static void setToolChain(boolean toolChain){
		TesterHelper.toolChain=toolChain;
	}

	/**
	 * Stored by reference, so entries the caller adds later are what generateYaml reports.
	 */
	public static void setExceptionSet(Set<String> seenExceptions){
		exceptionsSeen=seenExceptions;
	}

	public static Set<String> getExceptionSet(){
		return exceptionsSeen;
	}

	public static int getTestNumber(){
		return TesterHelper.testNumber;
	}

	/**
	 * Resetting or offsetting the number also chooses the name of the next per-test exec file.
	 */
	public static void setTestNumber(int testNumber){
		TesterHelper.testNumber=testNumber;
	}

	public static int getPassedBasicTests(){
		return passedTests;
	}

	public static void setPassedBasicTests(int passedTests){
		TesterHelper.passedTests=passedTests;
	}

	public static int getFailedBasicTests(){
		return failedTests;
	}

	public static void setFailedBasicTests(int failedTests){
		TesterHelper.failedTests=failedTests;
	}
}
