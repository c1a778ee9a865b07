/*
 * Names the contexts that achievement scores are computed for; only MAIN.
 */
package dna.data.engine;

public enum ContextNames
{
	MAIN;
	
}
