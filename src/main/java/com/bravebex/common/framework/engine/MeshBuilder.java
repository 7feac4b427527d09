/*
 * Collects geometry settings through chained setters that each return this, then a build call
 * writes vertex, UV, index and color arrays into the target Mesh. buildRectangle, buildSphere and
 * buildRing read the shared fields, and buildRectangle hands off to buildCurvedRectangle when
 * sides>2 and depth>0. So every setting and the mesh must be in place before the build call. The
 * static createCircle and updateSpriteMesh overloads ignore builder state: each set passes its
 * arguments down to one full-parameter variant.
 */
package com.bravebex.common.framework.engine;

import android.support.annotation.NonNull;

import com.bravebex.common.components.Sprite;
import com.bravebex.common.framework.Utilities;

import java.util.Arrays;

public class MeshBuilder {
	/**
	 * Target of every instance build method, so it must be given through the constructor or
	 * setMesh before building.
	 */
	private Mesh mesh = null;
	
	private float x = 0, y = 0, z = 0;
	private float shiftX = 0, shiftY = 0, shiftZ = 0;
	private float pivotX = 0, pivotY = 0, pivotZ = 0; 
	private float width = 0, height = 0, depth = 0;
	private boolean uv = false, indices = false;
	/**
	 * colors is one RGBA entry of at least four floats copied to every vertex, and null means no
	 * colors are written; the tx/ty fields bound the texture rectangle, 0..1 by default.
	 */
	private float colors[] = null, tx1 = 0, tx2 = 1, ty1 = 0, ty2 = 1;
	/**
	 * angle is the arc spanned by a curved rectangle or sphere; at 0 the curved rectangle uses π
	 * and the sphere a full turn. pivotAngle offsets the curved arc's start as a fraction of
	 * angle.
	 */
	private double pivotAngle = .5, angle = 0;
	private int sides = 2, slices = 2, stacks = 2, segments = 3;
	
	public MeshBuilder() {
	}

	public MeshBuilder(Mesh mesh) {
		this.mesh = mesh;
	}
	
	public MeshBuilder setMesh(Mesh mesh){
		this.mesh = mesh;
		return this;
	}

	
	public MeshBuilder setX(float x){
		this.x = x;
		return this;
	}

	public MeshBuilder setY(float y){
		this.y = y;
		return this;
	}

	public MeshBuilder setZ(float z){
		this.z = z;
		return this;
	}
	
	public MeshBuilder setPosition(float x, float y){
		this.x = x;
		this.y = y;
		return this;
	}

	public MeshBuilder setPosition(float x, float y, float z){
		this.x = x;
		this.y = y;
		this.z = z;
		return this;
	}
	

	
	public MeshBuilder setShiftX(float shiftX){
		this.shiftX = shiftX;
		return this;
	}

	public MeshBuilder setShiftY(float shiftY){
		this.shiftY = shiftY;
		return this;
	}

	public MeshBuilder setShiftZ(float shiftZ){
		this.shiftZ = shiftZ;
		return this;
	}

	
	public MeshBuilder setShift(float shiftX, float shiftY){
		this.shiftX = shiftX;
		this.shiftY = shiftY;
		return this;
	}

	public MeshBuilder setShift(float shiftX, float shiftY, float shiftZ){
		this.shiftX = shiftX;
		this.shiftY = shiftY;
		this.shiftZ = shiftZ;
		return this;
	}

	
	
	public MeshBuilder setPivotX(float pivotX){
		this.pivotX = pivotX;
		return this;
	}


	public MeshBuilder setPivotY(float pivotY){
		this.pivotY = pivotY;
		return this;
	}

	
	public MeshBuilder setPivotZ(float pivotZ){
		this.pivotZ = pivotZ;
		return this;
	}

	
	public MeshBuilder setPivot(float pivotX, float pivotY){
		this.pivotX = pivotX;
		this.pivotY = pivotY;
		return this;
	}

	public MeshBuilder setPivot(float pivotX, float pivotY, float pivotZ){
		this.pivotX = pivotX;
		this.pivotY = pivotY;
		this.pivotZ = pivotZ;
		return this;
	}

	
	public MeshBuilder setWidth(float width){
		this.width = width;
		return this;
	}

	public MeshBuilder setHeight(float height){
		this.height = height;
		return this;
	}
	
	public MeshBuilder setDepth(float depth){
		this.depth = depth;
		return this;
	}
	

	public MeshBuilder setSize(float width, float height){
		this.width = width;
		this.height = height;
		return this;
	}

	
	public MeshBuilder setSize(float width, float height, float depth){
		this.width = width;
		this.height = height;
		this.depth = depth;
		return this;
	}

	public MeshBuilder setUv(boolean uv){
		this.uv = uv;
		return this;
	}

	public MeshBuilder setIndices(boolean indices){
		this.indices = indices;
		return this;
	}


	public MeshBuilder setTexture(float tx1, float ty1, float tx2, float ty2){
		this.tx1 = tx1;
		this.tx2 = tx2;
		this.ty1 = ty1;
		this.ty2 = ty2;
		return this;
	}

	public MeshBuilder setColor(float r, float g, float b){
		colors = new float[]{r, g, b, 1.f};
		return this;
	}

	public MeshBuilder setColor(float r, float g, float b, float a){
		colors = new float[]{r, g, b, a};
		return this;
	}
	
	/**
	 * Keeps the caller's array rather than a copy, so later edits to it change later builds; it
	 * needs at least four entries.
	 */
	public MeshBuilder setColor(float color[]){
		colors = color;
		return this;
	}

	/**
	 * Components 2, 1, 0 and 3 of the packed int become red, green, blue and alpha, the same
	 * mapping the static int-color overloads use.
	 */
	public MeshBuilder setColor(int color){
		return setColor(Utilities.getColorComponent(color, 2), Utilities.getColorComponent(color, 1), Utilities.getColorComponent(color, 0), Utilities.getColorComponent(color, 3));
	}
	
	public MeshBuilder setPivotAngle(double pivotAngle){
		this.pivotAngle = pivotAngle;
		return this;
	}
	
	public MeshBuilder setAngle(double angle){
		this.angle = angle;
		return this;
	}

	/**
	 * Values below 2 become 2, which buildRectangle treats as a flat quad.
	 */
	public MeshBuilder setSides(int sides){
		this.sides = Math.max(2, sides);
		return this;
	}

	public MeshBuilder setSlices(int slices){
		this.slices = Math.max(2, slices);
		return this;
	}

	public MeshBuilder setStacks(int stacks){
		this.stacks = Math.max(2, stacks);
		return this;
	}

	public MeshBuilder setSegments(int segments){
		this.segments = Math.max(3, segments);
		return this;
	}

	public MeshBuilder set(boolean uv, boolean indices){
		this.uv = uv;
		this.indices = indices;
		return this;
	}

	/**
	 * pivotZ and depth keep their previous values.
	 */
	public MeshBuilder set(float x, float y, float z, float pivotX, float pivotY, float width, float height){
		this.x = x;
		this.y = y;
		this.z = z;
		this.width = width;
		this.height = height;
		this.pivotX = pivotX;
		this.pivotY = pivotY;
		return this;
	}

	public MeshBuilder set(float x, float y, float z, float pivotX, float pivotY, float pivotZ, float width, float height, float depth){
		this.x = x;
		this.y = y;
		this.z = z;
		this.width = width;
		this.height = height;
		this.depth = depth;
		this.pivotX = pivotX;
		this.pivotY = pivotY;
		this.pivotZ = pivotZ;
		return this;
	}



	/**
	 * Four vertices ordered bottom-left, top-left, bottom-right, top-right, which suits a triangle
	 * strip with indices 0..3; UVs and colors follow that order. Each edge is size times pivot
	 * plus shift, e.g. width 10, pivotX -0.5, shiftX 2 gives x1 = -3 and x2 = 7.
	 */
	public void buildRectangle(){
		if(sides>2 && depth>0 )
			buildCurvedRectangle();
		else{
			float x1 = width * pivotX + shiftX;
			float x2 = x1 + width;
			float y1 = height * pivotY + shiftY;
			float y2 = y1 + height;
			float z3 = depth * pivotZ + shiftZ;
			
			float V[] = new float[]{ x1,y1,z3, x1,y2,z3, x2,y1,z3, x2,y2,z3};
			
			mesh.setVertices(V);
			if(uv)
				mesh.setUV(new float[]{tx1,ty1, tx1,ty2, tx2,ty1, tx2,ty2});
			if(indices) {
				mesh.setIndices( new short[]{0, 1, 2, 3} );
			}
			if(colors!=null)
				mesh.setColors(new float[]{colors[0],colors[1],colors[2],colors[3],colors[0],colors[1],colors[2],colors[3],colors[0],colors[1],colors[2],colors[3],colors[0],colors[1],colors[2],colors[3]});
		}
	}
	
	/**
	 * Bends the rectangle along an elliptical arc in the XZ plane within shiftX..shiftX+width and
	 * shiftZ..shiftZ+depth. There are sides columns, each with a bottom and a top vertex at the
	 * same x and z, and y runs from shiftY to shiftY+height.
	 */
	private void buildCurvedRectangle() {
		double step, angle;
		if(this.angle>0)
			angle = this.angle;
		else angle = Math.PI;
		// Per column there are six vertex floats (bottom, then top), four UV floats, eight color
		// floats and two indices.
		float V[] = new float[sides*6], T[] = null;
		if(uv)
			T = new float[sides*4];
		boolean colored = colors != null;
		float C[] = null;
		if(colored)
			C = new float[sides*8];
		short I[] = null;
		if(indices){
			I = new short[sides*2];
		}
		// The angle decreases from here in sides-1 equal steps. Example: sides 3, angle π and
		// pivotAngle 0.5 give a = π, π/2, 0, so x is shiftX, shiftX+hw, shiftX+width and z is
		// shiftZ+hd, shiftZ+depth, shiftZ+hd: a half ellipse toward +z.
		double a = Math.PI/2 + pivotAngle*angle;
		step = angle / (sides-1.);
		float hw = width/2, hd = depth/2, y1 = shiftY, y2 = y1+height;
		for( int i=0;i<sides; i++) {
			V[6*i + 3] = V[6*i] = shiftX + hw + (float)(hw*Math.cos(a));
			V[6*i + 2] = V[6*i + 5] = shiftZ + hd + (float)(hd*Math.sin(a));
			V[6*i + 1] = y1;
			V[6*i + 4] = y2;
			a -= step;
			if(uv){
				// U interpolates the column index over 0..sides-1 onto tx1..tx2; the bottom vertex
				// gets ty1 and the top ty2.
				T[4*i] = T[4*i + 2] = Utilities.interpolate(i,0,sides-1, tx1, tx2);
				T[4*i + 1] = ty1;
				T[4*i + 3] = ty2;
			}
			if(colored){
				System.arraycopy(colors, 0, C, 8*i, 4);
				System.arraycopy(colors, 0, C, 8*i + 4, 4);
			}
			if(indices){
				// Indices follow vertex order, alternating bottom and top, so they form one strip
				// across the columns.
				I[2*i + 0] = (short) (2*i);
				I[2*i + 1] = (short) (2*i + 1);
			}
		}

		mesh.setVertices(V);
		if(uv)
			mesh.setUV(T);
		if(indices){
			mesh.setIndices(I);
		}
		if(colored)
			mesh.setColors(C);
		
		
	}

	/**
	 * Opaque white, no UVs, no indices.
	 */
	public static void createCircle(@NonNull Mesh mesh, float w, float h, int segments){
		createCircle(mesh, w, h, segments, false, false, true, 1, 1, 1, 1);
	}

	public static void createCircle(@NonNull Mesh mesh, float w, float h, int segments, int color){
		createCircle(mesh, w, h, segments, false, false, true, Utilities.getColorComponent(color, 2), Utilities.getColorComponent(color, 1),
				Utilities.getColorComponent(color, 0), Utilities.getColorComponent(color, 3));
	}

	public static void createCircle(@NonNull Mesh mesh, float w, float h, int segments, boolean uv, boolean indices){
		createCircle(mesh, w, h, segments, uv, indices, false, 0, 0, 0, 0);
	}

	public static void createCircle(@NonNull Mesh mesh, float w, float h, int segments, boolean uv, boolean indices, int color){
		createCircle(mesh, w, h, segments, uv, indices, true, Utilities.getColorComponent(color, 2), Utilities.getColorComponent(color, 1),
				Utilities.getColorComponent(color, 0), Utilities.getColorComponent(color, 3));
	}

	public static void createCircle(@NonNull Mesh mesh, float w, float h, int segments, boolean uv, boolean indices, float r, float g, float b, float a){
		createCircle(mesh, w, h, segments, uv, indices, true, r, g, b, a);
	}

	/**
	 * Builds an ellipse in the box 0..w by 0..h at z 0: a centre vertex, then rim points by
	 * increasing angle from 0, with UVs mapping the unit circle around 0.5. Without indices the
	 * rim has segments+1 points, the last repeating the first at 2π. With indices it has segments
	 * points, and the index list closes by returning to vertex 1. Example: segments 4 with indices
	 * gives 5 vertices and indices 0,1,2,3,4,1; without indices it gives 6 vertices.
	 */
	public static void createCircle(@NonNull Mesh mesh, float w, float h, int segments, boolean uv, boolean indices, boolean colors, float r, float g, float b, float a){
		int i;

		int count_of_vertecies = segments + (indices ? 1 : 2);
		int count_of_floats = count_of_vertecies * 3;
		float[] vertecies = new float[count_of_floats];
		float[] clrs = colors ? new float[count_of_vertecies * 4] : null;
		float[] tex_coord = uv ? new float[count_of_vertecies * 2] : null;
		short[] idx;
		if(indices){
			idx = new short[count_of_vertecies + 1];
		}else{
			idx = null;
		}

		int index = 0, color_index = 0, texture_index = 0, idx_index = 0;

		float hw = w / 2, hh = h / 2;

		vertecies[index++] = hw;
		vertecies[index++] = hh;
		vertecies[index++] = 0;
		if(colors){
			clrs[color_index++] = r;
			clrs[color_index++] = g;
			clrs[color_index++] = b;
			clrs[color_index++] = a;
		}
		if(uv){
			tex_coord[texture_index++] = 0.5f;
			tex_coord[texture_index++] = 0.5f;
		}
		if(indices) {
			idx[idx_index++] = 0;
		}

		for(i = 0; i < count_of_vertecies - 1; ++i){
			double percent = (double)i / segments;
			double rad = percent * 2 * Math.PI; //Get the current angle

			double x = Math.cos(rad), y = Math.sin(rad);

			vertecies[index++] = (float) (hw * x) + hw;
			vertecies[index++] = (float) (hh * y) + hh;
			vertecies[index++] = 0;
			if(uv){
				tex_coord[texture_index++] = (float)x * 0.5f + 0.5f;
				tex_coord[texture_index++] = (float)y * 0.5f + 0.5f;
			}
			if(colors){
				clrs[color_index++] = r;
				clrs[color_index++] = g;
				clrs[color_index++] = b;
				clrs[color_index++] = a;
			}
			if(indices) {
				// The slot is chosen before the post-increment, so idx[n] = n.
				idx[idx_index] = (short) idx_index++;
			}
		}

		mesh.setVertices(vertecies);
		if(colors) {
			mesh.setColors(clrs);
		}
		if(uv) {
			mesh.setUV(tex_coord);
		}
		if(indices) {
			// close the fan back at the first rim vertex
			idx[idx_index] = 1;
			mesh.setIndices(idx);
		}
	}

	public static boolean updateSpriteMesh(@NonNull Mesh mesh, float w, float h, @NonNull Sprite sprite){
		return updateSpriteMesh(mesh, w, h, sprite, false, false, 1, 1, 1, 1);
	}

	public static boolean updateSpriteMesh(@NonNull Mesh mesh, float w, float h, @NonNull Sprite sprite, int color){
		return updateSpriteMesh(mesh, w, h, sprite, false, true, Utilities.getColorComponent(color, 2), Utilities.getColorComponent(color, 1),
				Utilities.getColorComponent(color, 0), Utilities.getColorComponent(color, 3));
	}

	public static boolean updateSpriteMesh(@NonNull Mesh mesh, float w, float h, @NonNull Sprite sprite, boolean indices){
		return updateSpriteMesh(mesh, w, h, sprite, indices, false, 0, 0, 0, 0);
	}

	public static boolean updateSpriteMesh(@NonNull Mesh mesh, float w, float h, @NonNull Sprite sprite, boolean indices, int color){
		return updateSpriteMesh(mesh, w, h, sprite, indices, true, Utilities.getColorComponent(color, 2), Utilities.getColorComponent(color, 1),
				Utilities.getColorComponent(color, 0), Utilities.getColorComponent(color, 3));
	}

	public static boolean updateSpriteMesh(@NonNull Mesh mesh, float w, float h, @NonNull Sprite sprite, boolean indices, float r, float g, float b, float a){
		return updateSpriteMesh(mesh, w, h, sprite, indices, true, r, g, b, a);
	}

	/**
	 * Resizes the sprite first, so the arrays read next are taken after the resize. It copies
	 * vertices, UVs and, if asked, indices, plus one RGBA per three vertex floats, e.g. 12 floats
	 * give 16 color floats. With no sprite vertices it nulls the same mesh arrays and returns
	 * false.
	 */
	private static boolean updateSpriteMesh(@NonNull Mesh mesh, float w, float h, @NonNull Sprite sprite, boolean indices, boolean colors, float r, float g, float b, float a){
		sprite.setSize(w, h);

		boolean rv = false;
		float[] vertecies = sprite.getVertices();
		if(vertecies != null) {
			mesh.setVertices(vertecies);
			mesh.setUV(sprite.getUV());
			if (indices) {
				mesh.setIndices(sprite.getIndices());
			}
			if(colors){
				float[] clrs = new float[vertecies.length / 3 * 4];
				for (int i = 0; i < clrs.length; i+=4) {
					clrs[i] = r;
					clrs[i + 1] = g;
					clrs[i + 2] = b;
					clrs[i + 3] = a;
				}
				mesh.setColors(clrs);
			}
			rv = true;
		}else{
			mesh.setVertices(null);
			mesh.setUV(null);
			if(indices) {
				mesh.setIndices(null);
			}
			if(colors){
				mesh.setColors(null);
			}
		}
		return rv;
	}

	/**
	 * Builds an ellipsoid in the box 0..width, 0..height, 0..depth as stacks+1 rows of slices+1
	 * vertices, from latitude -π/2 up to π/2; on a full turn the first and last columns coincide.
	 * Indices are always written, whatever the indices flag, as one triangle strip.
	 */
	public void buildSphere() {
		int i, j;

		boolean colored = (colors != null);
		int count_of_vertecies = (slices + 1) * (stacks + 1), count_of_floats = count_of_vertecies * 3;
		float[] vertecies = new float[count_of_floats];
		float[] tex_coord = uv ? new float[count_of_vertecies * 2] : null;
		float[] clrs = colored ? new float[count_of_vertecies * 4] : null;
		// Upper bound: the strip uses 2*stacks*(slices+1) + 2*(stacks-1) entries, e.g. 14 of 17
		// when stacks and slices are 2, and it is trimmed before use.
		final int idx_count = (slices + 2) * stacks * 2 + (stacks-1);
		short[] idx = new short[idx_count];

		int texture_index = 0, colors_index = 0, vertex_index = 0;

		float hw = width / 2, hh = height / 2, hd = depth / 2;
		float start_angle, actualAngle;

		// An angle near 0, or a full turn or more, gives a full sweep from 1.5π. Otherwise the
		// start is (0.5 + angle/2π)·π, e.g. angle π starts at π and ends at 0.
		if (angle <= 1e-4f || angle >= 2 * (float) Math.PI) {
			actualAngle = 2 * (float) Math.PI;
			start_angle = 1.5f * (float) Math.PI;
		} else {
			actualAngle = (float) angle;
			start_angle = (0.5f + actualAngle / (2 * (float) Math.PI)) * (float) Math.PI;
		}
		float a, a2, c0, s0, x, z;
		for (i = 0; i <= stacks; ++i) {
			a = (float) (Math.PI * ((float) (i) * (1.0 / (float) (stacks)) - 0.5));
			c0 = (float) Math.cos(a);
			s0 = (float) Math.sin(a);

			for (j = 0; j <= slices; ++j) {
				a2 = start_angle + -(float) (actualAngle * j * (1.0f / slices));
				x = (float) Math.cos(a2);
				z = (float) Math.sin(a2);

				vertecies[vertex_index++] = hw * c0 * x + hw;
				vertecies[vertex_index++] = hh * s0 + hh;
				vertecies[vertex_index++] = hd * c0 * z + hd;
				if(uv){
					tex_coord[texture_index++] = Utilities.interpolate(j, 0, slices, tx1, tx2);
					tex_coord[texture_index++] = Utilities.interpolate(i, 0, stacks, ty1, ty2);
				}
				if(colored){
					System.arraycopy(colors, 0, clrs, colors_index, 4);
					colors_index += 4;
				}
			}
		}

		// one triangle strip over all stacks, joined by degenerate triangles
		int idx_index = 0, k = 0, min_index = 0, max_index = slices + 1;
		// Each pass pairs row i (min_index) with row i+1 (max_index); k is the start of the row
		// after those.
		for (i = 0; i < stacks; ++i) {
			k = max_index + slices + 1;
			int first = min_index, second = max_index;
			// This repeated first index, with the last one repeated at the previous row's end,
			// forms zero-area triangles joining one stack's strip to the next.
			if(i > 0){
				idx[idx_index++] = (short)first;
			}
			for (j = 0; j <= slices; ++j, ++first, ++second) {
				idx[idx_index++] = (short)first;
				idx[idx_index++] = (short)second;

				if(j == slices && i < stacks - 1){
					idx[idx_index++] = (short)second;
				}
			}
			min_index = max_index;
			max_index = k;
		}

		mesh.setVertices(vertecies);
		mesh.setIndices(Arrays.copyOfRange(idx, 0, idx_index));
		if(colored) {
			mesh.setColors(clrs);
		}
		if(uv) {
			mesh.setUV(tex_coord);
		}
	}

	/**
	 * Builds an elliptical band in 0..width by 0..height at z 0 from outer/inner vertex pairs,
	 * going once round from -π/2; the last pair repeats the first. Indices list vertices in order
	 * as a strip. UVs are not written.
	 */
	public void buildRing(float circleWidth) {
		if(segments < 2){
			return;
		}
		// Example: segments 4 gives 5 pairs, 10 vertices and 30 floats, at -π/2, 0, π/2, π and
		// 3π/2.
		final int count_of_vertecies = Math.max(segments + 1, 3), count_of_floats = count_of_vertecies * 6;
		float[] vertecies = new float[count_of_floats];
		boolean colored = (colors != null);
		float[] clrs = colored ? new float[count_of_vertecies * 4 * 2] : null;
		short[] idx;
		if(indices){
			idx = new short[count_of_vertecies * 2];
		}else{
			idx = null;
		}

		int i = 0, index = 0;

		float hw = width / 2, hh = height / 2;

		double start_angle = -(Math.PI / 2);

		// Clamped at 0, so a circleWidth larger than a half-size pulls the inner edge onto the
		// centre along that axis.
		double inner_hw = Math.max(0, hw - circleWidth), inner_hh = Math.max(0, hh - circleWidth);
		for(i = 0; i < count_of_floats / 6; ++i){
			double percent = (double)i / (count_of_vertecies - 1);
			double rad = start_angle + percent * 2 * Math.PI; //Get the current angle

			double sin_angle = Math.sin(rad);
			double cos_angle = Math.cos(rad);

			vertecies[index++] = (float) (hw * cos_angle) + hw;
			vertecies[index++] = (float) (hh * sin_angle) + hh;
			vertecies[index++] = 0;

			vertecies[index++] = (float) (inner_hw * cos_angle) + hw;
			vertecies[index++] = (float) (inner_hh * sin_angle) + hh;
			vertecies[index++] = 0;
			if(colored){
				System.arraycopy(colors, 0, clrs, i * 8, 4);
				System.arraycopy(colors, 0, clrs, i * 8 + 4, 4);
			}
			if(indices) {
				idx[i * 2] = (short) (i * 2);
				idx[i * 2 + 1] = (short) (i * 2 + 1);
			}
		}

		mesh.setVertices(vertecies);
		if(indices) {
			mesh.setIndices(idx);
		}
		if(colors != null) {
			mesh.setColors(clrs);
		}
	}

}
