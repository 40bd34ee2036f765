/*
 * Rewrites the alpha byte of packed ARGB pixels in place, replacing it rather than blending.
 */
package unnamed;

public final class PixelUtil
{

 
  private static void applyColorKey(int[] dataArray, int alpha, int keyTrans, int keyOpaque)
  {
    int color_end = dataArray.length;

    for (int i = 0; i < color_end; i++)
    {
      int tmpAlpha = 0;
      int pal = dataArray[i] & 0xFFFFFF;

      if (keyTrans == pal) {
        tmpAlpha = 0;
      } else if (keyOpaque == pal) {
        tmpAlpha = 255;
      } else if (alpha > 0) {
        tmpAlpha = alpha;
      }
            
      // applyAlpha passes -1 as both keys, and no 24-bit colour equals -1. So every pixel gets the
      // given alpha, or 0 when alpha is zero or negative.
      dataArray[i] = pal + (tmpAlpha << 24); 
    }
  }

 

  public static void applyAlpha(int[] dataArray, int alpha)
  {
    applyColorKey(dataArray, alpha, -1, -1);
    System.gc();
  }
}
