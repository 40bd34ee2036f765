/*
 * Maps device key codes to back and alternate actions for a platform. configure fills two static
 * lists of boxed codes by platform name, and isBackKey and isAltKey test a code against those
 * lists through the shared instance.
 */
package unnamed;

import java.util.Vector;

public final class KeyMap {
  private static KeyMap m_instance = null;
  private static Vector m_backKey = null;
  private static Vector m_altKey = null;

  public static KeyMap getInstance() {
    if (m_instance == null) {
      m_instance = new KeyMap();
    }
    return m_instance;
  }

  /**
   * Calling this again replaces both key lists; isBackKey and isAltKey throw until it has run at least
   * once.
   */
  public static void configure(String platform) {
    if (m_backKey != null) {
      m_backKey.removeAllElements();
      m_altKey.removeAllElements();
      m_backKey = null;
      m_altKey = null;
    }

    m_backKey = new Vector();
    m_altKey = new Vector();

    // The platform name must match exactly, case included, and a null name throws here. Any
    // unmatched name takes the last branch, back -7 and alt -6. The sonyericson branch also
    // accepts -11 as back.
    if (platform.equals("sonyericson")) {
      m_backKey.addElement(new Integer(-7));
      m_backKey.addElement(new Integer(-11));

      m_altKey.addElement(new Integer(-6));
    }
    else if (platform.equals("motorola"))
    {
      m_backKey.addElement(new Integer(-22));

      m_altKey.addElement(new Integer(-21));
    }
    else {
      m_backKey.addElement(new Integer(-7));
      m_altKey.addElement(new Integer(-6));
    }
  }

  public final boolean isBackKey(int keyCode) {
    // Vector.contains compares with Integer.equals, so a freshly boxed code matches a stored one
    // by value.
    return m_backKey.contains(new Integer(keyCode));
  }

  public final boolean isAltKey(int keyCode) {
    return m_altKey.contains(new Integer(keyCode));
  }
}
