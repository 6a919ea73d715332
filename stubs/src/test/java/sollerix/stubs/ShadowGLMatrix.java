/*
 * Stands in for VTM's native GLMatrix code (the vtm-jni library), which is not available when the
 * tests run on the JVM. Each native matrix is kept here as 16 floats in a direct, native-ordered
 * buffer, column-major as in OpenGL, and every native method does the same 4x4 float work as the C
 * code does.
 */
package sollerix.stubs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import org.oscim.renderer.GLMatrix;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GLMatrix.class, isInAndroidSdk = false)
public class ShadowGLMatrix {
	private static final int MAT_SIZE = 16;
	private static final float[] IDENTITY = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
	private static final float DEPTH_EPSILON = 1.0f / (1 << 11);

	private static final Map<Long, ByteBuffer> matrices = new HashMap<Long, ByteBuffer>();
	private static long nextPointer = 1;

	private static synchronized FloatBuffer mat(long ptr) {
		ByteBuffer buffer = matrices.get(ptr);
		// An unknown or already deleted handle throws here. The native code has no such check and
		// works on whatever memory the handle points to.
		if (buffer == null)
			throw new IllegalStateException("no matrix at " + ptr);
		return buffer.asFloatBuffer();
	}

	private static float[] read(long ptr) {
		float[] m = new float[MAT_SIZE];
		mat(ptr).get(m, 0, MAT_SIZE);
		return m;
	}

	private static void write(long ptr, float[] m) {
		mat(ptr).put(m, 0, MAT_SIZE);
	}

	/** r = lhs * rhs, column-major. */
	private static float[] multiplyMM(float[] lhs, float[] rhs) {
		float[] r = new float[MAT_SIZE];
		for (int i = 0; i < 4; i++) {
			for (int k = 0; k < 4; k++) {
				float sum = 0;
				for (int j = 0; j < 4; j++)
					sum += lhs[4 * j + k] * rhs[4 * i + j];
				r[4 * i + k] = sum;
			}
		}
		return r;
	}

	/** Projects (x, y, z) at vec[off..off+2] through m, dividing by w. */
	private static void proj(float[] m, float[] vec, int off) {
		float x = vec[off], y = vec[off + 1], z = vec[off + 2];
		float invW = 1.0f / (x * m[3] + y * m[7] + z * m[11] + m[15]);
		vec[off] = (x * m[0] + y * m[4] + z * m[8] + m[12]) * invW;
		vec[off + 1] = (x * m[1] + y * m[5] + z * m[9] + m[13]) * invW;
		vec[off + 2] = (x * m[2] + y * m[6] + z * m[10] + m[14]) * invW;
	}

	/** Projects (x, y) at src[srcOff..] through m into dst[dstOff..], dividing by w. */
	private static void proj2D(float[] m, float[] src, int srcOff, float[] dst, int dstOff) {
		float x = src[srcOff], y = src[srcOff + 1];
		float invW = 1.0f / (x * m[3] + y * m[7] + m[15]);
		dst[dstOff] = (x * m[0] + y * m[4] + m[12]) * invW;
		dst[dstOff + 1] = (x * m[1] + y * m[5] + m[13]) * invW;
	}

	@Implementation
	protected static synchronized long alloc() {
		// Handles here are plain counters, starting at 1 and never reused, and serve only as map
		// keys. The native library instead returns the address of the memory it allocates.
		long ptr = nextPointer++;
		// calloc: all zero
		matrices.put(ptr, ByteBuffer.allocateDirect(MAT_SIZE * 4).order(ByteOrder.nativeOrder()));
		return ptr;
	}

	@Implementation
	protected static synchronized void delete(long ptr) {
		matrices.remove(ptr);
	}

	@Implementation
	protected static synchronized ByteBuffer getBuffer(long ptr) {
		ByteBuffer buffer = matrices.get(ptr);
		if (buffer == null)
			throw new IllegalStateException("no matrix at " + ptr);
		// shares the matrix memory, as the native direct buffer does
		return buffer.duplicate().order(ByteOrder.nativeOrder());
	}

	@Implementation
	protected static void set(long ptr, float[] m) {
		write(ptr, m);
	}

	@Implementation
	protected static void copy(long dst, long src) {
		write(dst, read(src));
	}

	@Implementation
	protected static void identity(long ptr) {
		write(ptr, IDENTITY);
	}

	@Implementation
	protected static void get(long ptr, float[] m) {
		mat(ptr).get(m, 0, MAT_SIZE);
	}

	/** a = a * b */
	@Implementation
	protected static void mul(long a, long b) {
		write(a, multiplyMM(read(a), read(b)));
	}

	/** r = a * b */
	@Implementation
	protected static void smul(long r, long a, long b) {
		write(r, multiplyMM(read(a), read(b)));
	}

	/** r = r * rhs */
	@Implementation
	protected static void smulrhs(long r, long rhs) {
		write(r, multiplyMM(read(r), read(rhs)));
	}

	/** r = lhs * r */
	@Implementation
	protected static void smullhs(long r, long lhs) {
		write(r, multiplyMM(read(lhs), read(r)));
	}

	/** r = transpose(a) */
	@Implementation
	protected static void strans(long r, long a) {
		float[] m = read(a);
		float[] t = new float[MAT_SIZE];
		for (int i = 0; i < 4; i++) {
			int base = i * 4;
			t[i] = m[base];
			t[i + 4] = m[base + 1];
			t[i + 8] = m[base + 2];
			t[i + 12] = m[base + 3];
		}
		write(r, t);
	}

	@Implementation
	protected static void prj(long ptr, float[] vec) {
		proj(read(ptr), vec, 0);
	}

	@Implementation
	protected static void prj3D(long ptr, float[] vec, int offset, int cnt) {
		float[] m = read(ptr);
		// as in the native code, the loop ends at cnt * 3, not at (offset + cnt) * 3
		int length = cnt * 3;
		for (int i = offset * 3; i < length; i += 3)
			proj(m, vec, i);
	}

	@Implementation
	protected static void prj2D(long ptr, float[] vec, int offset, int cnt) {
		float[] m = read(ptr);
		int off = offset * 2;
		for (int end = off + cnt * 2; off < end; off += 2)
			proj2D(m, vec, off, vec, off);
	}

	@Implementation
	protected static void prj2D2(long ptr, float[] src, int srcOffset, float[] dst, int dstOffset, int cnt) {
		float[] m = read(ptr);
		int offSrc = srcOffset * 2;
		int offDst = dstOffset * 2;
		for (int end = offSrc + cnt * 2; offSrc < end; offSrc += 2, offDst += 2)
			proj2D(m, src, offSrc, dst, offDst);
	}

	/** Rotation of a degrees around the axis (x, y, z). */
	@Implementation
	protected static void setRotation(long ptr, float a, float x, float y, float z) {
		float[] rm = new float[MAT_SIZE];
		rm[15] = 1;
		a *= (float) (Math.PI / 180.0f);
		float s = (float) Math.sin(a);
		float c = (float) Math.cos(a);
		if (1.0f == x && 0.0f == y && 0.0f == z) {
			rm[5] = c;
			rm[10] = c;
			rm[6] = s;
			rm[9] = -s;
			rm[0] = 1;
		} else if (0.0f == x && 1.0f == y && 0.0f == z) {
			rm[0] = c;
			rm[10] = c;
			rm[8] = s;
			rm[2] = -s;
			rm[5] = 1;
		} else if (0.0f == x && 0.0f == y && 1.0f == z) {
			rm[0] = c;
			rm[5] = c;
			rm[1] = s;
			rm[4] = -s;
			rm[10] = 1;
		} else {
			float len = (float) Math.sqrt(x * x + y * y + z * z);
			if (1.0f != len) {
				float recipLen = 1.0f / len;
				x *= recipLen;
				y *= recipLen;
				z *= recipLen;
			}
			float nc = 1.0f - c;
			float xy = x * y;
			float yz = y * z;
			float zx = z * x;
			float xs = x * s;
			float ys = y * s;
			float zs = z * s;
			rm[0] = x * x * nc + c;
			rm[4] = xy * nc - zs;
			rm[8] = zx * nc + ys;
			rm[1] = xy * nc + zs;
			rm[5] = y * y * nc + c;
			rm[9] = yz * nc - xs;
			rm[2] = zx * nc - ys;
			rm[6] = yz * nc + xs;
			rm[10] = z * z * nc + c;
		}
		write(ptr, rm);
	}

	@Implementation
	protected static void setScale(long ptr, float sx, float sy, float sz) {
		float[] m = IDENTITY.clone();
		m[0] = sx;
		m[5] = sy;
		m[10] = sz;
		write(ptr, m);
	}

	@Implementation
	protected static void setTranslation(long ptr, float x, float y, float z) {
		float[] m = IDENTITY.clone();
		m[12] = x;
		m[13] = y;
		m[14] = z;
		write(ptr, m);
	}

	@Implementation
	protected static void setTransScale(long ptr, float tx, float ty, float scale) {
		float[] m = IDENTITY.clone();
		m[0] = scale;
		m[5] = scale;
		m[12] = tx;
		m[13] = ty;
		write(ptr, m);
	}

	@Implementation
	protected static void setValueAt(long ptr, int pos, float value) {
		if (pos > -1 && pos < MAT_SIZE)
			mat(ptr).put(pos, value);
	}

	@Implementation
	protected static void addDepthOffset(long ptr, int delta) {
		FloatBuffer m = mat(ptr);
		m.put(10, m.get(10) * (1.0f + DEPTH_EPSILON * delta));
	}
}
