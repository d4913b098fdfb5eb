package si.valvivel.ailab.util;

import java.util.ArrayList;

public class LinearAlgebra {
	/**
	 * y needs at least x.size() elements and may be x itself, as in normalize.
	 */
	public static void multiplyScalar(double k, ArrayList<Double> x, ArrayList<Double> y) {
	//	multiply x (vector) by k (scalar) and store result into y (vector)
		
		int len = x.size();
		
		for (int i = 0; i < len; i++) {
			y.set(i, k * x.get(i));
		}
	}

	/**
	 * y must be at least as long as x. Extra elements are ignored.
	 */
	public static double dotProduct(ArrayList<Double> x, ArrayList<Double> y) {

		double result = 0;
		int len = x.size();
		
		for (int i = 0; i < len; i++) {
			result += x.get(i) * y.get(i); 
		}

		return result;
	}
	
	public static void normalize(ArrayList<Double> x) {
		double xNorm = norm(x);

		// A zero vector is left unchanged to avoid dividing by zero.
		if (xNorm > 0) {	// might be 0 in some rare condition;
				multiplyScalar(1/xNorm, x, x);
		}
	}
	
	public static double norm2(ArrayList<Double> x) {
	//	Calculates ||x||^2 based on dot product
		
		return dotProduct(x, x);
	}
	
	public static double norm(ArrayList<Double> x) {
	// 	Calculates ||x|| based on dot product
		
		return Math.sqrt(norm2(x));
	}

}
