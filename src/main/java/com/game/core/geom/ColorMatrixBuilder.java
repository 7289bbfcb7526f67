package com.game.core.geom;

import android.graphics.ColorMatrixColorFilter;

/**
 * The Color Matrix is a linear transformation in 4-space applied to colors
 * <p>
 * The matrix is stored row by row as 4 rows of 5 values; the fifth column is the bias.
 * Color vectors are (R, G, B, A, 1.0).
 */

public final class ColorMatrixBuilder {
	private float hueAngle;
	/**
	 * Always 20 floats, 4 rows of 5, the layout ColorMatrixColorFilter takes.
	 */
	private float[] matrix;

	public ColorMatrixBuilder() {
		this.hueAngle = 0;
		this.initIdentity();
	}

	private static float[] scale(double f, float[] v) {
		float returnValue[] = new float[v.length];
		for(int i = 0; i < v.length; i ++) {
			returnValue[i] = (float)(v[i] * f);
		}
		return returnValue;
	}

	/**
	 * Result length follows u, so v must be at least as long as u.
	 */
	private static float[] add(float[] u, float[] v)
	{
		float[] returnValue = new float[u.length];
		for(int i = 0; i < u.length; i++) {
			returnValue[i] = u[i] + v[i];
		}
		return returnValue;
	}

	private void initIdentity() {
		this.matrix = new float[] {1, 0, 0, 0, 0,
				0, 1, 0, 0, 0,
				0, 0, 1, 0, 0,
				0, 0, 0, 1, 0};
	}

	/**
	 * Resets to an identity matrix
	 */
	public final void reset() {
		this.initIdentity();
	}

	/**
	 * Sets this color matrix to hue modify based on degrees, modifying anything that is has already been set.
	 * @param degrees The degrees around the hue cylinder to rotate.
	 */
	public final void setHueRotation(float degrees) {
		this.hueAngle = degrees;
		// degrees to radians
		float angle = this.hueAngle * 0.017453292f;
		// The angle is in radians from here on; 0.017453292 approximates π/180, so 90 degrees
		// becomes about 1.5708.
		double cosHue = Math.cos(angle);
		double sinHue = Math.sin(angle);
		// The weights sum to 1.0 (0.213 + 0.715 + 0.072), so each luminance row keeps a gray input
		// gray.
		float kR = 0.213f;
		float kG = 0.715f;
		float kB = 0.072f;
		float[] luminanceMatrix =
			{
				kR 			, kG 	, kB 	 ,
				kR 			, kG 	, kB 	 ,
				kR 			, kG 	, kB 	 ,
			};
		// Diagonal entries are one minus that row's channel weight, e.g. 1 - 0.213 = 0.787 and 1 -
		// 0.072 = 0.928.
		float a = 0.787f;
		float b = -kG;
		float c = -kB;
		float d = -kR;
		float e = 0.285f;
		float f = -kB;
		float g = -kR;
		float h = -kG;
		float i = 0.928f;
		float[] differenceOfIdentityAndLuminanceMatrix =
			{
				a 			, b 	, c 	 ,
				d 			, e 	, f 	 ,
				g 			, h 	, i 	 ,
			};
		float j = -kR;
		float k = -kG;
		float l = 0.928f;
		float m = 0.143f;
		float n = 0.140f;
		float o = -0.283f;
		float p = -0.787f;
		float q = kG;
		float r = kB;
		float[] hueRotatonAroundLuminanceMatrix =
			{
				j 			, k 	, l 	 ,
				m 			, n 	, o 	 ,
				p 			, q 	, r 	 ,
			};
		// Hue transform = luminance + cos × difference + sin × rotation. At 0 degrees cos is 1 and
		// sin is 0, which gives luminance + difference, close to identity.
		float[] fullHueRotationColorTransform =
			add(luminanceMatrix,
					add(
							scale(cosHue, differenceOfIdentityAndLuminanceMatrix),
							scale(sinHue, hueRotatonAroundLuminanceMatrix)
					));
		// Places the 3x3 result in the 4x5 layout with no bias, and alpha passes through
		// unchanged.
		float[] saturationAndHueMatrix =
			{
				fullHueRotationColorTransform[0], fullHueRotationColorTransform[1] , fullHueRotationColorTransform[2] , 0, 0,
				fullHueRotationColorTransform[3], fullHueRotationColorTransform[4] , fullHueRotationColorTransform[5] , 0, 0,
				fullHueRotationColorTransform[6], fullHueRotationColorTransform[7] , fullHueRotationColorTransform[8] , 0, 0,
				0, 0, 0, 1, 0
			};

		// The rest of these elements are crucial to our sanity, we can't have our colors summed from other colors
		// just because someone else used this color matrix. With all the 0s below, it is a NOP.
		float[] outMatrix = new float[this.matrix.length];
		// Multiplies the current RGB 3x3 block by the hue block (current × hue). On a color vector
		// the new rotation acts first and the earlier matrix after it. Repeated calls stack rather
		// than replace, so call reset() first for an absolute angle.
		outMatrix[0] = this.matrix[0] * saturationAndHueMatrix[0] + this.matrix[1] * saturationAndHueMatrix[5] + this.matrix[2] * saturationAndHueMatrix[10];
		outMatrix[1] = this.matrix[0] * saturationAndHueMatrix[1] + this.matrix[1] * saturationAndHueMatrix[6] + this.matrix[2] * saturationAndHueMatrix[11];
		outMatrix[2] = this.matrix[0] * saturationAndHueMatrix[2] + this.matrix[1] * saturationAndHueMatrix[7] + this.matrix[2] * saturationAndHueMatrix[12];
		// Only the RGB 3x3 block of the current matrix carries over. Any alpha mixing, alpha row
		// or bias set earlier is dropped, and the alpha row becomes pass-through.
		outMatrix[3] = 0;
		outMatrix[4] = 0;
		outMatrix[5] = this.matrix[5] * saturationAndHueMatrix[0] + this.matrix[6] * saturationAndHueMatrix[5] + this.matrix[7] * saturationAndHueMatrix[10];
		outMatrix[6] = this.matrix[5] * saturationAndHueMatrix[1] + this.matrix[6] * saturationAndHueMatrix[6] + this.matrix[7] * saturationAndHueMatrix[11];
		outMatrix[7] = this.matrix[5] * saturationAndHueMatrix[2] + this.matrix[6] * saturationAndHueMatrix[7] + this.matrix[7] * saturationAndHueMatrix[12];
		outMatrix[8] = 0;
		outMatrix[9] = 0;
		outMatrix[10] = this.matrix[10] * saturationAndHueMatrix[0] + this.matrix[11] * saturationAndHueMatrix[5] + this.matrix[12] * saturationAndHueMatrix[10];
		outMatrix[11] = this.matrix[10] * saturationAndHueMatrix[1] + this.matrix[11] * saturationAndHueMatrix[6] + this.matrix[12] * saturationAndHueMatrix[11];
		outMatrix[12] = this.matrix[10] * saturationAndHueMatrix[2] + this.matrix[11] * saturationAndHueMatrix[7] + this.matrix[12] * saturationAndHueMatrix[12];
		outMatrix[13] = 0;
		outMatrix[14] = 0;
		outMatrix[15] = 0;
		outMatrix[16] = 0;
		outMatrix[17] = 0;
		outMatrix[18] = 1;
		outMatrix[19] = 0;
		this.matrix = outMatrix;
	}

	/**
	 * Convert this to a Color Filter for painting or view color modification
	 *
	 * @return A new Color Filter
	 */
	public final ColorMatrixColorFilter toColorFilter() {
		// The filter captures the matrix as it stands at this call.
		return new ColorMatrixColorFilter(this.matrix);
	}


}
