/*
 * Moves through views 1, 3, 1, 2 and 1 with soft keys and FIRE, then presses the left soft key on
 * view 1 and expects the engine thread to stop.
 */
package app.view;

import static org.junit.Assert.assertNull;

import org.junit.Test;

// In a JVM of its own: view -1 ends the app.
public class NavigationTest {

   @Test
   public void softKeysAndMenuItemsGoToTheirViewsAndMinusOneExits() throws Exception {
      Phone.start();
      Phone.press(Phone.RIGHT_SOFT);
      Phone.waitForView(3);
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitForView(1);
      Phone.press(Phone.FIRE);
      Phone.waitForView(2);
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitForView(1);
      Phone.press(Phone.LEFT_SOFT);
      // Polls up to 50 times at 50 ms, about 2.5 s, for the engine thread to end.
      for(int i = 0; i < 50 && PharoMidlet.getThread(PharoMidlet.instance) != null; ++i) {
         Thread.sleep(50);
      }
      assertNull(PharoMidlet.getThread(PharoMidlet.instance));
   }
}
