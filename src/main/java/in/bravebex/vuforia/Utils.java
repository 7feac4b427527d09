package in.bravebex.vuforia;

import android.support.annotation.NonNull;

public class Utils {
	/**
	 * Calculates cos of angle between two vectors A and B
	 * @param a first vector
	 * @param b second vector
	 * @return cos of angle between A and B
	 */
	public static float getCos(@NonNull float[] a, @NonNull float[] b) {
		// Vectors of different lengths give 0, as if they were perpendicular.
		if (a.length != b.length) {
			return 0f;
		}
			
		float dotProduct = dotProduct(a, b);
		float 	aDotA = dotProduct(a, a),
				bDotB = dotProduct(b, b);
		// A zero vector gives 0/0 = NaN, and every threshold comparison against NaN is false.
		return dotProduct / (float) Math.sqrt(aDotA) / (float) Math.sqrt(bDotB);
	}
	
	/**
	 * Calculates dot product of two vectors A and B
	 * @param a first vector
	 * @param b second vector
	 * @return a.b
	 */
	public static float dotProduct(@NonNull float[] a, @NonNull float[] b) {
		float result = 0f; 
		// Mismatched lengths give 0 rather than an exception.
		if(a.length != b.length) {
			return result;
		}
		
		for(int i=0; i<a.length; i++) {
			result += a[i]*b[i]; 
		}
		return result; 
	}
	
	/**
	 * Normalize vector to norm = 1; result is left unchanged for a zero vector
	 * @param vector - initial vector
	 * @param resultVector - result vector,  can be pointer to initial
	 */
	public static void normalizeVector(@NonNull float[] vector, @NonNull float[] resultVector) {
		// For a zero vector, resultVector is not written at all.
		float length = (float) Math.sqrt(dotProduct(vector, vector));
		if(Float.compare(length, 0f) != 0) {
			for(int i=0; i<vector.length; i++){
				resultVector[i] = vector[i]/length;
			}
		}
	}
	
	/**
	 * Calculate cross product of 2 vectors and result is normalized
	 * @param result normalized vector of cross product a x b
	 */
	public static void crossProduct(@NonNull float[] a, @NonNull float[] b, @NonNull float[] result) {
		// Mismatched lengths leave result untouched. Only the first three components are used.
		if (a.length != b.length){
			return;
		}
		float x = a[1]*b[2] - a[2]*b[1];
		float y = a[2]*b[0] - a[0]*b[2];
		float z = a[0]*b[1] - a[1]*b[0];
		result[0] = x; result[1] = y; result[2] = z;
		// Normalizing here means callers always receive a unit vector, or the zero vector.
		normalizeVector(result, result);
	}
	
	/**
	 * Transforms two-component vector on planar rotation angle
	 * @param angleDeg angle rotation in degrees
	 * @param result rotated vector
	 */
	public static void rotate2(float[] vector, float angleDeg, float[] result) {
		// Equals deg·π/180. For example, 90° gives π/2, turning (1, 0) into (0, 1). Components
		// beyond index 1 are left as they are.
		float angleRad = (float) (2f * angleDeg * Math.PI/360);
		double x = vector[0]*Math.cos(angleRad) - vector[1] * Math.sin(angleRad);
		double y = vector[0]*Math.sin(angleRad) + vector[1] * Math.cos(angleRad);
		result[0] =(float) x;
		result[1] = (float)y;
	}
}
