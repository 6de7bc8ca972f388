package com.quarirex.photaf.ui.viewer.rendering.opengl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * One longitude wedge, part m_PartNumber of m_NumberOfParts, of a band limited to latitudes
 * -PI/8..+PI/8. Each slice is drawn as its own triangle strip.
 */
public class TexturedSphere {

	/** This is the actual sphere radius. */
	private float radius;

	/**
	 * The number of slices to subdivide the sphere to. 
	 */
	private int slices;

	/**
	 * The array of nodes for each of the slices based on the subdivision provided.
	 */
	private FloatBuffer[] slicesBuffers;

	/**
	 * Whether the normal array is generated and used when drawing.
	 */
	private boolean useNormals;

	/**
	 * Whether the texture coordinate array is generated and used when drawing.
	 */
	private boolean useTexCoords;

	/**
	 * The array of normals for each of the slices based on the subdivision
	 * provided.
	 */
	private FloatBuffer[] normalsBuffers;

	/**
	 * The array of texture coordinates for each of the slices based on the
	 * subdivision provided.
	 */
	private FloatBuffer[] texCoordsBuffers;

	/** The number of stacks to subdivide the sphere to. */
	private int stacks;
	
	int m_PartNumber;
	int m_NumberOfParts;
	
	public TexturedSphere( int i_PartNumber, int i_NumberOfParts )
	{
		m_PartNumber = i_PartNumber;
		m_NumberOfParts = i_NumberOfParts;
		
		// Integer division: with 4 parts each has 8 slices and 2 stacks. More than 8 parts leaves
		// zero stacks.
		init(1.0f, 32/m_NumberOfParts, 8/m_NumberOfParts, false, true);
	}

	private void init(float theRadius, int theSlices, int theStacks,
			boolean theUseNormals, boolean useTextures) {

		radius = theRadius;
		stacks = theStacks;
		slices = theSlices;

		useNormals = theUseNormals;
		useTexCoords = useTextures;

		generateData();
	}

	private static void setXYZ(float[] points, int index, float x, float y,
			float z) {
		points[index + 0] = x;
		points[index + 1] = y;
		points[index + 2] = z;
	}

	private static void setXY(float[] points, int index, float x, float y) {
		points[index + 0] = x;
		points[index + 1] = y;
	}

	private void generateData() {
		// allocate the slices data
		slicesBuffers = new FloatBuffer[slices];

		// allocate the normals data
		if (useNormals) {
			normalsBuffers = new FloatBuffer[slices];
		}

		if (useTexCoords) {
			texCoordsBuffers = new FloatBuffer[slices];
		}

		// calculate the updated nodes with the given data.
		for (int i = 0; i < slices; i++) {
			// Each stack row holds two vertices, one at thetaNext and one at theta. That gives
			// (stacks + 1) * 2 vertices per strip, the count passed to glDrawArrays.
			float[] vertexData = new float[(stacks + 1) * 2 * 3];
			float[] normalsData = new float[(stacks + 1) * 2 * 3];
			float[] textureData = new float[(stacks + 1) * 2 * 2];

			// each part covers 2*PI/m_NumberOfParts of the full circle
			double theta = i * ((2 * Math.PI) / m_NumberOfParts) / slices;
			double thetaNext = (i + 1) * ((2 * Math.PI) / m_NumberOfParts) / slices;

			theta += m_PartNumber * ((2 * Math.PI) / m_NumberOfParts);
			thetaNext += m_PartNumber * ((2 * Math.PI) / m_NumberOfParts);

			float ct = (float) Math.cos(theta);
			float st = (float) Math.sin(theta);

			float ctn = (float) Math.cos(thetaNext);
			float stn = (float) Math.sin(thetaNext);

			for (int j = 0; j <= stacks; j++) {
				// latitude goes from -PI/8 to +PI/8
				double phi = j * Math.PI / 4.0 / stacks - Math.PI / 8.0;
				float cp = (float) Math.cos(phi);
				float sp = (float) Math.sin(phi);

				float x = radius * cp * ctn;
				float y = radius * sp;
				float z = radius * cp * stn;

				int index = j * 2 * 3;

				setXYZ(vertexData, index + 0, x, y, z);

				float x2 = radius * cp * ct;
				float y2 = radius * sp;
				float z2 = radius * cp * st;

				setXYZ(vertexData, index + 3, x2, y2, z2);

				// the normals are very easy to determine, since we know the
				// direction vector from the center of the sphere
				if (useNormals) {
					setXYZ(normalsData, index + 0, cp * ctn, sp, cp * stn);

					setXYZ(normalsData, index + 3, cp * ct, sp, cp * st);
				}

				// texture coordinates are easily calculated
				if (useTexCoords) {
					index = j * 2 * 2;
					// u spans 0..1 across this part only, so each part carries a whole texture. v
					// is flipped, so the lowest row (j = 0) gets v = 1, the bitmap's bottom.
					setXY(textureData, index + 0, (i + 1) / (float) slices,
							(stacks - j) / (float) stacks);

					setXY(textureData, index + 2, i / (float) slices,
							(stacks - j) / (float) stacks);
				}
			}

			// update the slices array the stack nodes
			slicesBuffers[i] = allocateDirectFloatBuffer(vertexData);

			if (useNormals) {
				normalsBuffers[i] = allocateDirectFloatBuffer(normalsData);
			}

			if (useTexCoords) {
				texCoordsBuffers[i] = allocateDirectFloatBuffer(textureData);
			}
		}
	}

	private static FloatBuffer allocateDirectFloatBuffer(float[] data) {
		ByteBuffer buffer = ByteBuffer.allocateDirect(data.length * 4);
		// GL reads the buffer from native code, so it must be direct and in native byte order. The
		// position is reset so reading starts at element 0.
		buffer.order(ByteOrder.nativeOrder());
		FloatBuffer floats = buffer.asFloatBuffer();
		floats.put(data);
		floats.position(0);
		return floats;
	}

	/**
	 * Only the normal array is toggled here. The caller must enable the vertex and texture
	 * coordinate arrays and bind the texture.
	 */
	public void draw(GL10 gl) {
		if (useNormals) {
			gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
		}

		for (int i = 0; i < slices; i++) {
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, slicesBuffers[i]);

			if (useNormals) {
				gl.glNormalPointer(GL10.GL_FLOAT, 0, normalsBuffers[i]);
			}

			if (useTexCoords) {
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordsBuffers[i]);
			}

			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, (stacks + 1) * 2);
		}

		if (useNormals) {
			gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
		}
	}
}
