/*
 * Holds the shared midlet and moves the display between a splash loader and the main canvas.
 * midlet must be set before either show method runs, because both hand it to Display.getDisplay.
 */
package unnamed;

import d3s.midlet.D3SMidlet;

import javax.microedition.lcdui.Display;

public final class Navigator {
  public static Navigator m_instance = null;
  public MainCanvas screen = null;
  public D3SMidlet midlet = null;
  public SplashScreen loader = null;

  public static Navigator getInstance() {
    if (null == m_instance) {
      m_instance = new Navigator();
    }
    return m_instance;
  }

  public final void showScreen() {
    if (screen == null) {
      screen = new MainCanvas(midlet);
      D3SMidlet.instance = midlet;
      Display.getDisplay(midlet).setCurrent(screen);
      // setUp runs only after the canvas is current. Later showScreen calls do nothing.
      screen.setUp();
    }
  }

  public final void showLoader() {
    if (loader == null) {
      loader = new SplashScreen(Display.getDisplay(midlet));
    }
    // start runs on every showLoader call, including when the loader already exists.
    loader.start();
  }
}
