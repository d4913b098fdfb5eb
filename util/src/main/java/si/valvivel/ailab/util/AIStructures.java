/*
 * Mutable holders for a single int, long or double, each starting at zero.
 */
package si.valvivel.ailab.util;

public class AIStructures {
	public static class AIInteger {
		public int val = 0;
	}
	
	public static class AILong {
		public long val = 0; 
	}
	
	public static class AIDouble {
		public double val = 0.0;
	}
}
