package contest.winter2017;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One argument of the jar under test, as its TestBounds class describes it: a map with "type" (a
 * Class), "min" and "max" (Numbers) for a number, and for a formatted argument "format" (a
 * String.format pattern) with "formatParameters" (a list of such maps, one for each value that the
 * pattern takes).
 */
public class Parameter {
	private Class<?> type;
	private Number min;
	private Number max;
	private String format;
	private List<Parameter> formatParameters = new ArrayList<Parameter>();

	@SuppressWarnings("unchecked")
	public Parameter(Map<String, Object> bounds) {
		type = (Class<?>) bounds.get("type");
		min = (Number) bounds.get("min");
		max = (Number) bounds.get("max");
		format = (String) bounds.get("format");
		if (isFormatted()) {
			for (Map<String, Object> formatBounds : (List<Map<String, Object>>) bounds.get("formatParameters")) {
				formatParameters.add(new Parameter(formatBounds));
			}
		}
	}

	public Class<?> getType() {
		return type;
	}

	public Number getMin() {
		return min;
	}

	public Number getMax() {
		return max;
	}

	public boolean isFormatted() {
		return format != null;
	}

	public List<Parameter> getFormatParameters() {
		return formatParameters;
	}

	/**
	 * Fills the format with the given values, one for each of getFormatParameters().
	 */
	public String getFormattedParameter(List<Object> values) {
		return String.format(format, values.toArray());
	}
}
