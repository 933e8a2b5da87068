/*
 * Shows one configured screen and lets the user choose among its items. activate keeps the config
 * node, collects its item children in document order and restores the selected index from the
 * pharo.data store. paint walks every child on each frame. keyPressed moves that index over the
 * items and fires the chosen one, which saves the choice back under the view's bookmark. activate
 * must run before paint or keyPressed, since both read config and items.
 */
package app.engine.core.modules;

import app.util.xml.XmlNode;
import app.view.PharoMidlet;
import app.view.TextWrapper;
import app.view.View;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The default view class "pharo.design": draws the image, text and item elements of its <view>.
public class DesignView extends View {

   protected XmlNode config;
   /**
    * Holds only the item children, in document order; selected is an index into this vector, not
    * into config.children.
    */
   private Vector items = new Vector();
   private int selected = 0;
   private String bookmark;

   public void activate(int viewId, int previousViewId, XmlNode config, boolean first) {
      this.config = config;
      // Cleared so that a second activate does not keep the items of the previous config.
      this.items.removeAllElements();
      for(int i = 0; i < config.children.size(); ++i) {
         XmlNode child = (XmlNode)config.children.elementAt(i);
         if("item".equals(child.name)) {
            this.items.addElement(child);
         }
      }

      this.bookmark = PharoMidlet.getAttribute(config, "bookmark");
      // A missing store, key or number falls back to 0 through readBookmark's default.
      this.selected = this.bookmark == null?0:readBookmark(this.bookmark, 0);
      // A stored bookmark can point past the items; for example bm:test=5 with one item gives 5 >=
      // 1, so the selection resets to the first item.
      if(this.selected >= this.items.size()) {
         this.selected = 0;
      }
   }

   public void release(boolean leaving) {
   }

   public void update() {
   }

   public void paint(Graphics g) {
      Font font = PharoMidlet.getFont(null);
      // Everything drawn until popClip at the end is clipped to the view's bounds.
      PharoMidlet.pushClip(g, this.x, this.y, this.width, this.height);
      g.setColor(0, 0, 0);
      g.fillRect(this.x, this.y, this.width, this.height);
      g.setColor(255, 255, 255);
      g.setFont(font);

      for(int i = 0; i < this.config.children.size(); ++i) {
         XmlNode child = (XmlNode)this.config.children.elementAt(i);
         // Element coordinates are relative to the view's origin; a missing or non-numeric x or y
         // counts as 0.
         int left = this.x + intAttribute(child, "x");
         int top = this.y + intAttribute(child, "y");
         if("image".equals(child.name)) {
            Image image = PharoMidlet.loadImage(PharoMidlet.getAttribute(child, "src"), false);
            if(image != null) {
               g.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
            }
         } else if("text".equals(child.name)) {
            String text = PharoMidlet.getText(child);
            // The wrap width runs from the element's left edge to the view's right edge, width -
            // (left - x); for example, width 176 and x attribute 4 give 172.
            String[] lines = text == null?new String[0]:TextWrapper.wrap(text, this.width - left + this.x, font);
            for(int l = 0; l < lines.length; ++l) {
               // Each wrapped line sits one font height below the previous one.
               g.drawString(lines[l], left, top + l * font.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
         } else if("item".equals(child.name)) {
            String label = PharoMidlet.getText(child);
            g.drawString(label == null?"":label, left, top, Graphics.TOP | Graphics.LEFT);
            // The node's position among the items is compared with selected, so image and text
            // children in between do not shift the arrow.
            if(this.items.indexOf(child) == this.selected) {
               // The arrow goes 2 pixels left of the label, at half the font height.
               PharoMidlet.drawRightArrow(g, left - 2, top + (font.getHeight() >> 1), 0);
            }
         }
      }

      PharoMidlet.popClip(g);
   }

   public void keyPressed(int keyCode, int action) {
      // The selection stops at both ends and does not wrap; FIRE with no items does nothing.
      if(action == Canvas.UP && this.selected > 0) {
         --this.selected;
      } else if(action == Canvas.DOWN && this.selected < this.items.size() - 1) {
         ++this.selected;
      } else if(action == Canvas.FIRE && this.items.size() > 0) {
         this.fire((XmlNode)this.items.elementAt(this.selected));
      }
   }

   public void keyReleased(int keyCode, int action) {
   }

   // Saves the choice under the view's bookmark, then does what the item's attributes say.
   private void fire(XmlNode item) {
      String value;
      if(this.bookmark != null) {
         DataStore store = PharoMidlet.openStore("pharo.data");
         // Stores the index as a decimal string under bm: and the item's text under dat: (empty
         // when it has none); readBookmark and readData read these keys back.
         store.put("bm:" + this.bookmark, "" + this.selected);
         store.put("dat:" + this.bookmark, (value = PharoMidlet.getText(item)) == null?"":value);
      }

      // The attributes are checked in this fixed order, so an item with several of them runs each
      // one, with the view change last.
      if((value = PharoMidlet.getAttribute(item, "set")) != null) {
         PharoMidlet.setProperty(value, PharoMidlet.getAttribute(item, "value"), true);
      }

      if((value = PharoMidlet.getAttribute(item, "call")) != null) {
         PharoMidlet.callNumber(value);
      }

      if((value = PharoMidlet.getAttribute(item, "url")) != null) {
         PharoMidlet.openUrl(value);
      }

      if((value = PharoMidlet.getAttribute(item, "sms")) != null) {
         PharoMidlet.sendSms(value, PharoMidlet.getAttribute(item, "text"));
      }

      if((value = PharoMidlet.getAttribute(item, "view")) != null) {
         // A view value that is not a number throws NumberFormatException out of keyPressed.
         PharoMidlet.requestView(Integer.parseInt(value));
      }
   }

   /**
    * Returns 0 for any failure, whether the attribute is missing or not an integer.
    */
   private static int intAttribute(XmlNode node, String name) {
      try {
         return Integer.parseInt(PharoMidlet.getAttribute(node, name));
      } catch (Exception e) {
         return 0;
      }
   }

   /**
    * Reads the key "bm:" + name and gives defaultValue when the store, the key or a valid integer
    * is missing.
    */
   public static int readBookmark(String name, int defaultValue) {
      try {
         return Integer.parseInt(readData("bm:" + name));
      } catch (Exception e) {
         return defaultValue;
      }
   }

   public static String readData(String key) {
      DataStore store = PharoMidlet.openStore("pharo.data");
      // Returns null when the store cannot be opened.
      return store == null?null:store.get(key);
   }
}
