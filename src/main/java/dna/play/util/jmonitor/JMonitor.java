package dna.play.util.jmonitor;

import play.Logger;

/**
 * Times one labelled call from its start until stop, which logs the elapsed time.
 */
public class JMonitor
{
	private final String label;
	private final long startNanos = System.nanoTime();

	JMonitor(String label)
	{
		this.label = label;
	}

	public void stop()
	{
		Logger.debug(label + " took " + (System.nanoTime() - startNanos) / 1000000 + " ms");
	}
}
