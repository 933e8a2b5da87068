/*
 * Serves as the base for screens: it stores the bounds from setBounds and declares the activation,
 * per-tick update, painting, key and release calls that each subclass must implement.
 */
package app.view;

import app.util.xml.XmlNode;

import javax.microedition.lcdui.Graphics;

public abstract class View {

   protected int x;
   protected int y;
   protected int width;
   protected int height;

   public void setBounds(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }

   /**
    * Receives this view's id, the id of the view shown before, and the view's XML config;
    * UpdateView, for instance, reads its "url" and "next" attributes here.
    */
   public abstract void activate(int viewId, int previousViewId, XmlNode config, boolean first);

   public abstract void release(boolean leaving);

   public abstract void update();

   public abstract void paint(Graphics g);

   public abstract void keyPressed(int keyCode, int action);

   public abstract void keyReleased(int keyCode, int action);
}
