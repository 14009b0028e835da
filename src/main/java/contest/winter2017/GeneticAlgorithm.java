/*
 * Runs a fitness-guided genetic search over argument lists for the program under test. Callers
 * seed the first generation with addGene, then run repeats incrementGeneration. Each round picks
 * parents in proportion to fitness and builds children either by single-point crossover plus
 * mutation or by mutation alone. It then hands all the children to TesterHelper in one batch, and
 * the returned genes become the next parents. The exception set made in the constructor is given
 * to TesterHelper, so both share the same set.
 */
package contest.winter2017;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class GeneticAlgorithm
{
	
	private Set<String> seenExceptions;
	
	private Set<Gene> population;
	
	private List<Gene> currentPopulation;
	
	/**
	 * The generation limit is the black-box iteration budget divided by this, e.g. 1000 / 50 = 20
	 * generations.
	 */
	private int targetPopulation; // used for determining end condition
	
	private int generation;
	
	private Random rand;
	
	/**
	 * Chance that a child is attempted as a crossover; otherwise, or when the parent has no
	 * same-type partner, the child comes from mutation alone.
	 */
	private static final double CROSSOVER_PROBABILITY = 0.5d;
	
	public GeneticAlgorithm()
	{
		targetPopulation = 50;
		generation = 0;
		seenExceptions = new HashSet<String>();
		TesterHelper.setExceptionSet(seenExceptions);
		population = new HashSet<Gene>();
		currentPopulation = new ArrayList<Gene>();
		rand = new Random();
	}
	
	public void addGene(Gene gene)
	{
		currentPopulation.add(gene);
	}
	
	public void incrementGeneration()
	{
		generation++;
		population.addAll(currentPopulation); // add all parent genes to
		                                      // Population
		List<Gene> oldPopulation = currentPopulation;
		List<List<ParameterWrapper>> newPopulation = new ArrayList<List<ParameterWrapper>>();
		int newPopSize = oldPopulation.size();
		double maxFitness = Double.NEGATIVE_INFINITY;
		double minFitness = Double.POSITIVE_INFINITY;
		
		// finds the lowest and highest fitness of the parents
		for (Gene g : oldPopulation)
		{
			if (g.getFitness() < minFitness) minFitness = g.getFitness();
			if (g.getFitness() > maxFitness) maxFitness = g.getFitness();
		}
		
		// Lowering the minimum keeps the weakest parent's weight above zero: fitnesses 1, 2 and 3
		// give weights 0.1/2.1, 1.1/2.1 and 2.1/2.1. If every parent has the same fitness f, each
		// weight is 0.1/0.1 = 1, so the draw is uniform instead of dividing by zero.
		minFitness -= .1d; // so there are no zeroes...
		
		if (!TesterHelper.getToolChain())
		{
			System.out.println("minFitness for generation " + generation + ":" + minFitness);
			System.out.println("maxFitness for generation " + generation + ":" + maxFitness);
		}
		
		// Keys are the concatenated simple type names of a gene's parameters, so crossover only
		// pairs genes whose argument lists match type by type.
		HashMap<String, List<Gene>> parentsByType = new HashMap<String, List<Gene>>();
		
		// sorts parents into lists with matching parameter types
		for (Gene g : oldPopulation)
		{
			List<ParameterWrapper> params = g.getParameters();
			String paramStr = "";
			for (ParameterWrapper pw : params)
			{
				paramStr += pw.getParameter().getType().getSimpleName();
			}
			if (parentsByType.containsKey(paramStr))
			{
				parentsByType.get(paramStr).add(g);
			}
			else
			{
				parentsByType.put(paramStr, new ArrayList<Gene>());
				parentsByType.get(paramStr).add(g);
			}
		}
		
		// now we create new Genes. A new gene may be a crossover of two
		// other genes, or the mutation of a single parent gene.
		for (int i = 0; i < newPopSize; i++)
		{
			boolean isCrossover = false;
			
			Gene p1;
			Gene p2;
			if (rand.nextDouble() < CROSSOVER_PROBABILITY) isCrossover = true;
			
			// step one: mutate or crossover
			
			if (isCrossover) // Crossover
			{
				p1 = pickRandomlyByFitness(oldPopulation, minFitness, maxFitness);
				String paramStr = "";
				for (ParameterWrapper pw : p1.getParameters())
				{
					paramStr += (pw.getParameter().getType().getSimpleName());
				}
				List<Gene> possiblePartners = parentsByType.get(paramStr);
				
				if (possiblePartners.size() < 2)
				{ // this means no partner exists
					isCrossover = false; // so we will mutate instead.
				}
				else
				{
					// p1 is removed so the partner is drawn from the others, then re-added at the
					// list's end; the weights still use the whole generation's minimum and
					// maximum.
					possiblePartners.remove(p1);
					p2 = pickRandomlyByFitness(possiblePartners, minFitness, maxFitness);
					possiblePartners.add(p1);
					// These copies mean that crossover, which returns parent1 itself for
					// one-parameter lists, and mutation both work on new lists rather than on the
					// parents' own lists.
					List<ParameterWrapper> p1params = new ArrayList<ParameterWrapper>();
					for (ParameterWrapper o : p1.getParameters())
					{
						p1params.add(o);
					}
					List<ParameterWrapper> p2params = new ArrayList<ParameterWrapper>();
					for (ParameterWrapper o : p2.getParameters())
					{
						p2params.add(o);
					}
					
					List<ParameterWrapper> newChild = crossover(p1params, p2params);
					newChild = mutate(newChild); // the child always undergoes
					                             // mutation as well.
					newPopulation.add(newChild); // Add new Gene to new
					                             // Population
				}
			}
			
			if (!isCrossover) // mutate
			{
				Gene g = pickRandomlyByFitness(oldPopulation, minFitness, maxFitness);
				List<ParameterWrapper> parentParams = new ArrayList<ParameterWrapper>();
				for (ParameterWrapper o : g.getParameters())
				{
					parentParams.add(o);
				}
				List<ParameterWrapper> newChild = mutate(parentParams);
				newPopulation.add(newChild);
			}
		}
		// The returned genes, carrying their measured fitness, replace the parents, and the
		// coverage generation is closed only after the batch has run.
		currentPopulation = TesterHelper.instrumentAndExecuteCodeEnMasse(newPopulation);
		CodeCoverage.endGeneration();
	}
	
	/**
	 * Roulette-wheel choice: each weight is (f - minFit) / (maxFit - minFit), and a draw in [0,
	 * sum) returns the first gene whose running total exceeds it. With weights 0.05, 0.52 and 1.0,
	 * a draw of 0.8 returns the third gene. Choices must be non-empty.
	 */
	public Gene pickRandomlyByFitness(List<Gene> choices, double minFit, double maxFit)
	{
		double runningSum = 0.0d;
		double fitnessSum = 0.0d;
		for (Gene g : choices)
		{
			fitnessSum += ((g.getFitness() - minFit) / (maxFit - minFit));
		}
		double randChoice = rand.nextDouble() * fitnessSum;
		Iterator<Gene> iterator = choices.iterator();
		while (iterator.hasNext())
		{
			Gene g = iterator.next();
			runningSum += ((g.getFitness() - minFit) / (maxFit - minFit));
			if (randChoice < runningSum) return g;
		}
		// Reached only when rounding leaves the draw at or above the final total.
		return choices.get(choices.size() - 1);
	}
	
	public List<ParameterWrapper> crossover(List<ParameterWrapper> parent1, List<ParameterWrapper> parent2)
	{
		int length = parent1.size();
		if (length < 2) return parent1; // if length =1, there can't be a
										// crossover.
		int crossoverPoint = 1 + rand.nextInt(length - 1);
		List<ParameterWrapper> child = new ArrayList<ParameterWrapper>();
		for (int i = 0; i < length; i++)
		{
			if (i < crossoverPoint) child.add(parent1.get(i));
			else child.add(parent2.get(i));
		}
		return child;
	}
	
	public List<ParameterWrapper> mutate(List<ParameterWrapper> orig)
	{

		return AdvancedTester.fuzzTest(orig, false);
	}
	
	public Set<String> getExceptionSet()
	{
		return seenExceptions;
	}
	
	public void run()
	{
		// Both limits are checked only between generations, so the last generation may run past
		// the time goal; currentPopulation must already be seeded through addGene.
		while ((((IOHandler.blackBoxIterations*1.0)/targetPopulation) > generation) && ((((System.currentTimeMillis() - Main.programStartTime) / 1000.0d) < IOHandler.timeGoal)))
		{
			incrementGeneration();

		}

	}
	
	public int getTargetPopulation()
	{
		return targetPopulation;
	}
	
}
