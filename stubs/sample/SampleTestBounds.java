package sample;

import java.util.List;
import java.util.Map;

/*
 * Part of the stand-in jar under test: what the tester reads from it by reflection, its arguments
 * and its predefined tests. The third test leaves the tip out of the total, which the sample does
 * not, so it fails.
 */
public class SampleTestBounds {
	public static List<Map<String, Object>> parameters() {
		return List.of(
			Map.of("type", Integer.class, "min", 0, "max", 4),
			Map.of("type", Double.class, "min", 0.0, "max", 30.0),
			Map.of("type", String.class),
			Map.of("type", String.class, "format", "%s-%d", "formatParameters", List.of(
				Map.of("type", String.class),
				Map.of("type", Integer.class, "min", 1, "max", 20))));
	}

	public static List<Map<String, Object>> tests() {
		return List.of(
			Map.of("parameters", List.of(2, 10.0, "Ann", "hall-4"),
				"stdOut", "Table 4\nAnn pays 44 of 88\n", "stdErr", ""),
			Map.of("parameters", List.of(3, 25.0, "Bartholomew", "Terrace-6"),
				"stdOut", "A generous tip\nTable 6 on the Terrace\nWelcome back, Bartholomew\nBartholomew pays 56 of 169\n", "stdErr", ""),
			Map.of("parameters", List.of(1, 10.0, "Bob", "hall-5"),
				"stdOut", "Table 5\nBob pays 100 of 100\n", "stdErr", ""));
	}
}
