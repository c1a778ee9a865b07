/*
 * Returns a new JMonitor whose clock starts at this call; calling stop logs the elapsed
 * milliseconds.
 */
package dna.play.util.jmonitor;

public class JMonitorFactory
{
	public static JMonitor start(String label)
	{
		return new JMonitor(label);
	}
}
