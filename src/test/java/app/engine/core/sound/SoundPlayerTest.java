/*
 * Drives the emulated app with keys and checks SoundPlayer.current's state. The start view plays
 * /loveguru.mid. In view 3 the second item stops it and the first restarts it. Pausing stops it
 * and FIRE resumes it, and view 2 leaves it stopped.
 */
package app.engine.core.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import app.view.PharoMidlet;
import app.view.Phone;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundPlayerTest {

   private static void assertPlaying(boolean playing) throws Exception {
      // Waits 400 ms so that the player's state can change before it is checked.
      Thread.sleep(400);
      if(playing) {
         assertEquals(Player.STARTED, SoundPlayer.current.getState());
      } else {
         assertNotEquals(Player.STARTED, SoundPlayer.current.getState());
      }
   }

   @Test
   public void theViewsMusicFollowsSoundOnOffPauseAndViewsWithoutMusic() throws Exception {
      Phone.start();
      assertPlaying(true);
      assertEquals(SoundPlayer.players.get("/loveguru.mid"), SoundPlayer.current);
      Phone.press(Phone.RIGHT_SOFT);
      Phone.waitForView(3);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE);
      assertPlaying(false);
      Phone.press(Phone.UP);
      Phone.press(Phone.FIRE);
      assertPlaying(true);
      PharoMidlet.instance.pauseApp();
      assertPlaying(false);
      Phone.press(Phone.FIRE);
      assertPlaying(true);
      Phone.go(2);
      assertPlaying(false);
   }
}
