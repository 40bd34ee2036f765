/*
 * Stores string settings in the record store named "settings", one record per key. Each accessor
 * opens the store, scans record ids from 1 up to the record count, and closes the store again, so
 * nothing stays open between calls. Keys are trimmed and lower-cased on write and compared
 * case-insensitively on read. The constructor adds four defaults when the store is empty.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class Settings {
  public static Settings m_instance = null;

  public static Settings getInstance() {
    if (Settings.m_instance == null)
      try {
        Settings.m_instance = new Settings();
      } catch (Exception e1) {
        System.out.println("Error:" + e1.toString());
      }
    return Settings.m_instance;
  }

  private Settings() throws Exception {
    RecordStore rs = null;

    rs = openStore("settings");

    if (rs != null) {
      if (rs.getNumRecords() == 0) {
        try {
          // putSetting opens and closes its own handle, so rs is closed only after all the
          // defaults are written.
          putSetting("port", "110");
          putSetting("autologin", "false");
          putSetting("showhideoffline", "false");
          putSetting("ssl", "false");
          closeStore(rs);
          rs = null;
        } catch (Exception re) {
          throw re;
        }
      } else {
        closeStore(rs);
      }
    } else {
      throw new Exception("Can't Open RMS");
    }
  }

  private static boolean closeStore(RecordStore rs) {
    try {
      rs.closeRecordStore();
      return true;
    } catch (Exception e) {
      System.out.println("Error Closing:" + e.toString());
    }return false;
  }

  private static RecordStore openStore(String nameOfStore)
  {
    RecordStore rs = null;
    try {
      if (nameOfStore.length() > 32) {
        // Record store names are limited to 32 characters, so longer names are cut to that length.
        nameOfStore = nameOfStore.substring(0, 32);
      }
      // true creates the store if it is missing. Any failure returns null, which the callers test
      // for.
      rs = RecordStore.openRecordStore(nameOfStore, true);
    } catch (Exception e) {
      rs = null;
    }
    return rs;
  }

  public final boolean putSetting(String key, String value) {
    int ix = 0;
    RecordStore rs = null;
    boolean isSuccesful = true;

    rs = openStore("settings");

    if (rs != null) {
      try {
        boolean found = false;
        // Normalising the key here means "Port " and "port" update the same record.
        key = key.trim().toLowerCase();

        // each record is stored as "key=value|"
        String entry = key + "=" + value + "|";
        // getBytes and the new String calls on read both use the platform default encoding, so
        // values round-trip on the same device.
        byte[] newVal = entry.getBytes();

        ix = 1;
        while (ix <= rs.getNumRecords()) {
          byte[] curByte = rs.getRecord(ix);

          String record = new String(curByte);

          // A record without "=" makes substring throw, and the write then reports false.
          String storedKey = record.substring(0, record.indexOf("="));

          if (storedKey.toLowerCase().equals(key)) {
            // A match overwrites the first matching record in place. With no match, the loop ends
            // and a new record is appended.
            rs.setRecord(ix, newVal, 0, newVal.length);
            found = true;
            break;
          }

          ix++;
        }

        if (!found)
          rs.addRecord(newVal, 0, newVal.length);
      }
      catch (Exception e) {
        isSuccesful = false;
      } finally {
        closeStore(rs);
        rs = null;
      }
      if (!isSuccesful)
        return false;
    } else {
      isSuccesful = false;
    }
    return isSuccesful;
  }

  public final String getSetting(String key, String defaultValue) {
    String val = null;

    // The default is returned when the key is missing, when the store cannot open, or when any
    // record scanned before the match is malformed.
    if ((val = findSettingValue(key)) == null) {
      return defaultValue;
    }
    return val;
  }

  private String findSettingValue(String key)
  {
    boolean error = false;
    RecordStore rs = null;
    String val = null;

    rs = openStore("settings");

    if (rs != null)
    {
      try
      {
        int ix = 1;

        while (ix <= rs.getNumRecords()) {
          byte[] curByte = rs.getRecord(ix);
          String record = new String(curByte);
          String storedKey = record.substring(0, record.indexOf("="));
          if (storedKey.toLowerCase().equals(key.trim().toLowerCase())) {
            // Value runs from after the first "=" to the closing "|", e.g. "port=110|" gives
            // "110"; a missing "|" throws and the lookup returns null.
            val = record.substring(record.indexOf("=") + 1, record.lastIndexOf('|'));
            break;
          }
          ix++;
        }
      }
      catch (Exception e) {
        error = true;
      } finally {
        closeStore(rs);
        rs = null;
      }
      if (!error) {
        return val;
      }
    }
    return null;
  }

  public final boolean hasSetting(String key) {
    boolean found = false;
    RecordStore rs = null;

    rs = openStore("settings");

    if (rs != null)
    {
      // Errors are swallowed, and found stays false, because found is set only just before the
      // loop breaks.
      try {
        int ix = 1;

        while (ix <= rs.getNumRecords()) {
          byte[] curByte = rs.getRecord(ix);
          String record = new String(curByte);
          String storedKey = record.substring(0, record.indexOf("="));

          if (storedKey.toLowerCase().equals(key.trim().toLowerCase())) {
            found = true;
            break;
          }

          ix++;
        }
      } catch (Exception e) {
      }
      finally {
        closeStore(rs);
        rs = null;
      }
    }
    return found;
  }
}
