/*
 * Shows a splash logo that fades in over a white screen above a blue progress bar, then hands over
 * to the next screen. start loads the logo and keeps its pixels. Each pollKeys call raises
 * progress by 50, rebuilds the faded image while progress is under 255, and at 550 has Navigator
 * show a screen and stops the loop. renderFrame draws the current faded image and the bar.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends GameLoopCanvas {
	public Image logo;
	public Image fadedLogo;
	public int progress;
	private int logoPixels[];

	public SplashScreen(Display display) {
		super(display);
		progress = 0;
	}

	public final void start() {
		int x;
		int y;

		try {
			logo = Image.createImage("/d3s/images/splashlogo.png");
			x = logo.getWidth();
			y = logo.getHeight();
			logo = resizeImage(logo, x, y);

			logoPixels = new int[logo.getWidth() * logo.getHeight()];
			logo.getRGB(logoPixels, 0, logo.getWidth(), 0, 0, logo.getWidth(), logo.getHeight());
		} catch (Exception e) {
			System.out.println("Error: " + e.toString());
		}
		super.start();
	}

	/**
	 * Nearest-neighbour copy: each destination pixel gets a 1x1 clip, and the source is drawn
	 * shifted so that source pixel x * sourceWidth / newWidth lands on x; the result is then
	 * turned into an immutable image.
	 */
	private static Image resizeImage(Image source, int newWidth, int newHeight) {
		Graphics g;
		Image dst = Image.createImage(newWidth, newHeight);
		g = dst.getGraphics();
		for (int y = 0; y < newHeight; ++y) {
			for (int x = 0; x < newWidth; ++x) {
				g.setClip(x, y, 1, 1);
				int dx = x - (x * source.getWidth() / newWidth);
				int dy = y - (y * source.getHeight() / newHeight);
				g.drawImage(source, dx, dy, Graphics.TOP | Graphics.LEFT);
			}
		}
		dst = Image.createImage(dst);
		return dst;
	}

	public final void pollKeys() {
		try {
			progress += 50;
			if (progress < 255) {
				// Faded images are built at progress 50, 100, 150, 200 and 250; from 300 on the
				// last one stays on screen.
				PixelUtil.applyAlpha(logoPixels, progress);
				fadedLogo = Image.createRGBImage(logoPixels, logo.getWidth(), logo.getHeight(), true);
			}
			if (progress >= 550) {
				Navigator.getInstance().showScreen();
				stop();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.pollKeys();
	}

	public final void renderFrame(Graphics g) {
		super.renderFrame(g);
		try {
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, width, height);

			g.drawImage(fadedLogo, (width - logo.getWidth()) / 2, (height - logo.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

			int progressPx;
			int progressMarkWidth;
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
			// The filled share works out to progress / 5 percent: 250 gives 100 - 50 = 50, while
			// 550 gives 110, capped at 100 below.
			progressPx = ((100 - (((500 - progress) * 100) / 500)));
			if (progressPx > 100) {
				progressPx = 100;
			}
			g.setColor(0, 0, 255);

			progressMarkWidth = ((width - 10) * progressPx) / 100;
			g.fillRect(5, height - g.getFont().getHeight() - 3 - 10, progressMarkWidth, 10);

			g.setColor(204, 204, 204);
			g.drawRect(5, height - g.getFont().getHeight() - 3 - 10, width - 10, 10);
		} catch (Exception e) {
			e.printStackTrace();
		}
		flushGraphics();
	}
}
