package contest.winter2017;

/**
 * Starts the tester: notes the start time, which bounds the exploratory tests, and hands the
 * command line arguments to IOHandler.
 */
public class Main {
	/**
	 * When the program started, in milliseconds.
	 */
	public static long programStartTime;

	public static void main(String[] args) {
		programStartTime = System.currentTimeMillis();
		new IOHandler(args);
	}
}
