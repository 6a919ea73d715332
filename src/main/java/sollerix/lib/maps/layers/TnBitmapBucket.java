/*
 * A texture bucket that writes one bitmap quad into the shared vertex buffer when compiled, then
 * uploads its textures. compile does nothing until a bitmap is held, and clear drops the bitmap
 * along with the base state.
 */
package sollerix.lib.maps.layers;

import java.nio.ShortBuffer;

import org.oscim.renderer.bucket.TextureBucket;

public class TnBitmapBucket
  extends TextureBucket
{
  private org.oscim.backend.canvas.Bitmap bitmap;
  private short verts[];
  private int width, height;

  // Writes the four corner vertices of the bitmap quad into the vertex buffer.
  private void fillSprite(ShortBuffer vbuf)
  {
    short[] vertices = this.verts;
    // Sizes are scaled by 8 into shorts, e.g. a 64-pixel width becomes 512; sizes over 4095 pixels
    // do not fit.
    short w = (short) (width * 8.0f);
    short h = (short) (height * 8.0f);

    // Each of the four corners takes six shorts: x, y, two values of ~0 (all bits set), then
    // texture u and v of 0 or 1.
    vertices[0] = 0;
    vertices[1] = 0;
    vertices[2] = ~0;
    vertices[3] = ~0;
    vertices[4] = (short) 0;
    vertices[5] = (short) 0;

    vertices[6] = (short) 0;
    vertices[7] = (short) h;
    vertices[8] = ~0;
    vertices[9] = ~0;
    vertices[10] = (short) 0;
    vertices[11] = (short) 1;

    vertices[12] = (short) w;
    vertices[13] = 0;
    vertices[14] = ~0;
    vertices[15] = ~0;
    vertices[16] = (short) 1;
    vertices[17] = 0;

    vertices[18] = (short) w;
    vertices[19] = (short) h;
    vertices[20] = ~0;
    vertices[21] = ~0;
    vertices[22] = (short) 1;
    vertices[23] = (short) 1;

    // Records where this quad starts, as twice the buffer's short position, before the put
    // advances it.
    vertexOffset = vbuf.position() * 2;
    vbuf.put(vertices);
  }

  @Override
  protected void clear()
  {
    super.clear();
    if (bitmap != null)
    {
      bitmap = null;
    }
  }

  @Override
  protected void compile(ShortBuffer vbuf, ShortBuffer ibuf)
  {
    if (bitmap == null)
      return;

    fillSprite(vbuf);

    textures.upload();
  }

  protected TnBitmapBucket()
  {
    super(0);
  }

  public static final class Renderer
  {
    public static final int INDICES_PER_SPRITE = 6;
  }
}
