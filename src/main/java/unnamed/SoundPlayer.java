/*
 * Plays one bundled MIDI resource through a shared Player that is created when first needed. The
 * first playMusic call builds and prefetches the player, and later calls reuse it. A static flag
 * shared by all callers controls playback but not player creation.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer {
  private static SoundPlayer m_instance = null;
  public Player player;
  private static boolean soundEnabled = true;

  private SoundPlayer() {
  }

  public static SoundPlayer getInstance() {
    if (m_instance == null) {
      m_instance = new SoundPlayer();
    }
    return m_instance;
  }

  public final void playMusic()
  {
    if (player == null) {
      try {
        player = Manager.createPlayer(getClass().getResourceAsStream("/d3s/sound/files/ybmsg.mid"), "audio/midi");
        // Prefetching loads the resource once, so later calls only rewind and start.
        player.prefetch();
      } catch (MediaException me) {
        me.printStackTrace();
      } catch (IOException ie) {
        ie.printStackTrace();
      }
    }
    // If creating the player failed, player is still null here and nothing is played.
    if (soundEnabled && player != null) {
      try {
        // Rewinding to 0 makes a repeat call play from the start instead of resuming.
        player.setMediaTime(0L);
        player.start();
      } catch (MediaException me) {
        me.printStackTrace();
      }
    }
  }

  public static void setSoundEnabled(boolean soundEnabledArg) {
    // The change takes effect on the next playMusic call. A sound already playing is not stopped.
    soundEnabled = soundEnabledArg;
  }
}
