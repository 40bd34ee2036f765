/*
 * Android-free MIDP entry point: on each start while d3suiClass is null, it registers itself with
 * the Navigator, shows the loader and configures key handling from the installer-for application
 * property.
 */
package d3s.midlet;

import javax.microedition.midlet.MIDlet;

import unnamed.KeyMap;
import unnamed.MainCanvas;
import unnamed.Navigator;

public class D3SMidlet extends MIDlet {

    public MainCanvas d3suiClass;

    public void startApp() {
        if (d3suiClass == null) {
            Navigator.getInstance().midlet = this;
            Navigator.getInstance().showLoader();
            KeyMap.configure(getAppProperty("installer-for"));
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public static D3SMidlet instance;

    public static D3SMidlet getD3SMidlet() {
        return D3SMidlet.instance;
    }

}
