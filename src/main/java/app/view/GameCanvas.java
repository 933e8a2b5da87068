/*
 * Forwards the phone's key events and show/hide notices to the midlet and paints either a splash
 * or the current view. While splashBackground is set, paint draws only the splash images, centred
 * on black. Otherwise it paints under the midlet's lock, showing the paused screen or the view,
 * plus the soft keys.
 */
package app.view;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {

   private PharoMidlet midlet;

   public GameCanvas(PharoMidlet midlet) {
      this.midlet = midlet;
   }

   // Paints now, from the engine thread.
   public void render() {
      this.repaint();
      // serviceRepaints blocks until paint has run, so the engine thread returns only after the
      // frame is drawn.
      this.serviceRepaints();
   }

   protected void paint(Graphics g) {
      if(PharoMidlet.splashBackground != null) {
         g.setColor(0, 0, 0);
         g.fillRect(0, 0, this.getWidth(), this.getHeight());
         g.drawImage(PharoMidlet.splashBackground, this.getWidth() >> 1, this.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
         if(PharoMidlet.splashImage != null) {
            g.drawImage(PharoMidlet.splashImage, this.getWidth() >> 1, this.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
         }
      } else {
         synchronized(this.midlet.lock) {
            if(PharoMidlet.suspended) {
               PharoMidlet.drawPausedScreen(g);
               PharoMidlet.drawSoftKeys(g);
            } else {
               this.midlet.paintView(g);
               PharoMidlet.drawSoftKeys(g);
               // The loading text is drawn over the view while dirty is set.
               if(PharoMidlet.dirty) {
                  PharoMidlet.drawLoadingText(g);
               }
            }
         }
      }
   }

   protected void showNotify() {
      // Starts the engine thread only when none exists, so a repeated showNotify does not start a
      // second one.
      if(PharoMidlet.getThread(this.midlet) == null) {
         PharoMidlet.startThread(this.midlet);
      }
   }

   protected void hideNotify() {
      PharoMidlet.suspendIfAllowed(this.midlet);
   }

   protected void keyPressed(int keyCode) {
      this.midlet.handleKey(true, keyCode);
   }

   protected void keyReleased(int keyCode) {
      this.midlet.handleKey(false, keyCode);
   }
}
