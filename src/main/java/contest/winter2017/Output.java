package contest.winter2017;

/**
 * What one run of the jar under test printed: each stream's lines, joined.
 */
public class Output {
	private String stdOut;
	private String stdErr;

	public Output(String stdOut, String stdErr) {
		this.stdOut = stdOut;
		this.stdErr = stdErr;
	}

	public String getStdOutString() {
		return stdOut;
	}

	public String getStdErrString() {
		return stdErr;
	}
}
