/*
 * Buffers the wrapped consumer's vertices four at a time, storing position and UV as a flat array,
 * and passes each completed quad to MorphSkin.emitQuad with the color, light and normal of its
 * last vertex. Vertices arrive either in one bulk call or through builder calls that complete on
 * the normal.
 */
package daldelin.dragons.client.transform.morph;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4588;

/** The dress vertex wrapper: buffers each quad's 4 vertices and then emits it through MorphSkin.emitQuad. */
@Environment(EnvType.CLIENT)
public final class MorphVertexConsumer implements class_4588 {
	private final class_4588 out;
	/**
	 * Five floats per vertex (x, y, z, u, v) for four vertices.
	 */
	private final float[] buf = new float[4 * 5];
	private int n, color, light; private float nx, ny, nz;
	// Builder-style state: a vertex is completed when the normal is set. Overlay is ignored.
	private float bx, by, bz, bu, bv; private int bc = 0xFFFFFFFF, bl;
	@Override public void method_23919(float x, float y, float z, int c, float u, float v, int ovl, int light, float nx, float ny, float nz) {
		push(x, y, z, c, u, v, light, nx, ny, nz);
	}

	public MorphVertexConsumer(class_4588 out) { this.out = out; }

	private void push(float x, float y, float z, int c, float u, float v, int light, float nx, float ny, float nz) {
		int o = n * 5; buf[o] = x; buf[o+1] = y; buf[o+2] = z; buf[o+3] = u; buf[o+4] = v;
		color = c; this.light = light; this.nx = nx; this.ny = ny; this.nz = nz;
		// Only the fourth vertex's color, light and normal reach emitQuad.
		if (++n == 4) { n = 0; MorphSkin.emitQuad(out, buf, color, light, nx, ny, nz); }
	}

	@Override public class_4588 method_22912(float x, float y, float z) { bx=x; by=y; bz=z; return this; }
	/**
	 * Packs ARGB, so (255, 0, 0, 255) gives 0xFFFF0000.
	 */
	@Override public class_4588 method_1336(int r, int g, int b, int a) { bc = (a << 24) | (r << 16) | (g << 8) | b; return this; }
	@Override public class_4588 method_22913(float u, float v) { bu=u; bv=v; return this; }
	@Override public class_4588 method_60796(int u, int v) { return this; }
	/**
	 * u fills the low 16 bits and v the high bits.
	 */
	@Override public class_4588 method_22921(int u, int v) { bl = u | (v << 16); return this; }

	/**
	 * Builder fields are never reset, so any field not set again carries over from the previous
	 * vertex.
	 */
	@Override public class_4588 method_22914(float x, float y, float z) {
		push(bx, by, bz, bc, bu, bv, bl, x, y, z);
		return this;
	}

}
