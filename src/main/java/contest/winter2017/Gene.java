package contest.winter2017;

import java.util.List;

/**
 * One run of the jar under test: the argument list it was given and the coverage that scores it.
 */
public class Gene {
	private List<ParameterWrapper> parameters;
	private CodeCoverage codeCoverage;

	public Gene(List<ParameterWrapper> parameters, CodeCoverage codeCoverage) {
		this.parameters = parameters;
		this.codeCoverage = codeCoverage;
	}

	public List<ParameterWrapper> getParameters() {
		return parameters;
	}

	public CodeCoverage getCodeCoverage() {
		return codeCoverage;
	}

	public double getFitness() {
		return codeCoverage.getFitness();
	}
}
