package app.view;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

// Starts LoveGuru once in this JVM, in the emulator's Headless mode, and presses its keys as the phone does.
public class Phone {

   public static final int UP = Canvas.KEY_NUM2;
   public static final int DOWN = Canvas.KEY_NUM8;
   public static final int FIRE = Canvas.KEY_NUM5;
   public static final int LEFT_SOFT = -6;
   public static final int RIGHT_SOFT = -7;

   public static void start() throws Exception {
      // Boots the emulator only on the first call, so all test classes in one JVM share one app.
      if(PharoMidlet.instance == null) {
         Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "--propertiesjad", "LoveGuru.jad", "app.view.PharoMidlet"});
      }
      waitForView(1);
   }

   // Presses the keys, waits for the view they lead to and returns what was printed meanwhile.
   public static String pressAndRead(int[] keys, int viewId) throws Exception {
      PrintStream out = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      // Autoflush makes every print reach the buffer. The finally restores System.out even when
      // the wait fails.
      System.setOut(new PrintStream(printed, true));
      try {
         for(int i = 0; i < keys.length; ++i) {
            press(keys[i]);
         }
         waitForView(viewId);
      } finally {
         System.setOut(out);
      }
      return printed.toString();
   }

   public static void press(int keyCode) {
      // Calls the canvas handlers directly on the test thread, pressing and then releasing.
      GameCanvas canvas = (GameCanvas)PharoMidlet.instance.getCanvas();
      canvas.keyPressed(keyCode);
      canvas.keyReleased(keyCode);
   }

   // Waits until the engine has made the view current and painted it.
   public static void waitForView(int viewId) throws Exception {
      // Polls for up to 200 × 50 ms = 10 s until the app has started, the view is current, no
      // change is pending and nothing is dirty.
      for(int i = 0; i < 200 && !(PharoMidlet.started && PharoMidlet.getCurrentView() == viewId && PharoMidlet.pendingView == PharoMidlet.noValue && !PharoMidlet.isViewChangePending() && !PharoMidlet.dirty); ++i) {
         Thread.sleep(50);
      }
      // After a timeout, only the current view is checked. The pending and dirty flags are not.
      if(PharoMidlet.getCurrentView() != viewId) {
         throw new AssertionError("view " + viewId + " expected, " + PharoMidlet.getCurrentView() + " is current");
      }
      // Leaves 150 ms for the repaint to finish.
      Thread.sleep(150);
   }

   public static void go(int viewId) throws Exception {
      PharoMidlet.requestView(viewId);
      waitForView(viewId);
   }
}
