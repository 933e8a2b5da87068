/*
 * Hosts the app as a MIDlet: it shows a splash, loads settings and the view definitions from
 * views.xml, then runs a frame loop that updates, swaps and renders views and plays queued sound.
 * startApp builds the GameCanvas. startThread stores the loop thread, and run keeps looping only
 * while the running thread is still the stored one. A view change has three steps: requestView
 * sets a flag, paintView turns it into pendingView after the current view has painted, and the
 * next loop pass activates that view under lock. A static table of string properties feeds the
 * soft-key labels, @@key@@ expansion, language and sound settings. It is filled from .prop files
 * and one persisted record, and is shared with other classes along with the image caches and the
 * record-store helpers.
 */
package app.view;

import app.engine.core.modules.DesignView;
import app.engine.core.modules.DataStore;
import app.engine.core.modules.ResourceCache;
import app.engine.core.modules.UpdateView;
import app.engine.core.sound.SoundPlayer;
import app.util.xml.XmlParser;
import app.util.xml.XmlNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class PharoMidlet extends MIDlet implements Runnable {

   private static String appName = "LoveGuru";
   public static String buildTag = "Nokia6600";

   public static int noTarget = -1;
   /**
    * Height of the soft-key bar in pixels. loadViews may replace it from sk-height and then
    * recomputes viewHeight.
    */
   private static int barHeight = 16;

   public static int screenWidth = 176;
   public static int screenHeight = 208;
   /**
    * Key codes that handleKey treats as the left and right soft keys. They are kept out of the
    * game-action mapping.
    */
   public static int softKeyLeft = -6;
   public static int softKeyRight = -7;
   private static int reserved = 0;
   public static boolean ready = false;

   /**
    * Space left above the soft-key bar: 208 - 16 = 192 by default. Views that are not fullscreen
    * get these bounds.
    */
   public static int viewHeight = PharoMidlet.screenHeight - PharoMidlet.barHeight;

   /**
    * Keypad digits that handleKey maps straight to UP, DOWN, RIGHT, LEFT and FIRE before asking
    * the canvas for a game action.
    */
   private static int keyUp = Canvas.KEY_NUM2;
   private static int keyDown = Canvas.KEY_NUM8;
   private static int keyRight = Canvas.KEY_NUM6;
   private static int keyLeft = Canvas.KEY_NUM4;
   private static int keyFire = Canvas.KEY_NUM5;

   /**
    * Frame budgets in milliseconds. The fast one applies when a view's config has fps="high". The
    * slow one is the default, the floor while a view change is pending, and the sleep of the pause
    * loop.
    */
   private static int fastFrameMs = 50;
   private static int slowFrameMs = 100;

   private static boolean loaded = false;
   /**
    * A view id equal to this makes activateView shut the app down instead of switching.
    */
   private static int exitViewId = -1;
   /**
    * Marks "no view" in pendingView, requestedView, leftViewId and rightViewId.
    */
   public static int noValue = -1000;

   protected Object guard;
   /**
    * Held by run around view update and view activation, so the two never overlap.
    */
   protected Object lock = new Object();

   private int frameDelay = PharoMidlet.slowFrameMs;

   private long frameTime = 0L;
   private long frameStart = 0L;

   /**
    * Set only after initDefaults has finished; handleKey ignores keys and trySuspend does nothing
    * before then.
    */
   protected static boolean started = false;
   protected static boolean viewActive = false;
   protected static boolean suspended = false;
   /**
    * Set by setPendingView and cleared once the pending view has been activated.
    */
   protected static boolean dirty = true;
   /**
    * While true, pauseApp leaves the app running.
    */
   private static boolean pauseLocked = false;

   public static PharoMidlet instance = null;
   /**
    * Maps property keys to string values. setProperty stores null values as "", so the table never
    * holds null.
    */
   private static Hashtable properties = new Hashtable();
   protected static Random random = new Random();

   /**
    * Flips every blinkInterval ms from the run loop, in both the paused and the running branch.
    */
   private static boolean blinkState;
   private static long blinkToggleAt;
   private static int blinkInterval = 500;
   /**
    * View id to activate on the next pass of the run loop, or noValue when there is none.
    */
   protected static int pendingView = PharoMidlet.noValue;

   private GameCanvas canvas;
   private Thread thread;

   private static int currentView;
   /**
    * Set by requestView and cleared by paintView once requestedView has been moved into
    * pendingView.
    */
   private static boolean viewChangePending = false;
   private static int requestedView = PharoMidlet.noValue;

   private View view = null;

   /**
    * True while the current view covers the soft-key bar. drawSoftKeys then skips the bar
    * background unless the app is suspended.
    */
   private static boolean fullscreen = false;
   /**
    * Indexed by each view's "number" attribute. The array length is the highest number plus one,
    * so unused numbers stay null.
    */
   private XmlNode[] viewConfigs = null;

   private String defaultViewClass = "";
   private String currentViewClass = "";
   private int startView;

   private static Image barImage = null;
   private static Image arrowLeft = null;
   private static Image arrowRight = null;
   private static Image arrowUp = null;
   private static Image arrowDown = null;
   protected static Image splashBackground = null;
   protected static Image splashImage = null;

   private static int leftMargin = 0;
   private static int rightMargin = 0;
   /**
    * A value of 1 or 2 makes a FIRE press act as the left or right soft key. It is reset to 0 on
    * every view activation.
    */
   private static int softKeyAction = 0;
   private static String leftLabel = "";
   private static String rightLabel = "";
   /**
    * Hold the labels of the running view while the pause screen shows its own label.
    */
   private static String savedLeftLabel = "";
   private static String savedRightLabel = "";
   private static Font font = null;
   private static boolean labelShadow = true;
   private static int labelColor = 0xFFFFFF;
   private static int barColor = 0;
   private static int leftViewId;
   private static int rightViewId;
   /**
    * When true, the run loop skips updateView but still renders and paces frames.
    */
   protected static boolean skipUpdate = false;
   /**
    * Set by playPendingMusic and played, then cleared, by the run loop after the next render.
    */
   private static String pendingSound = null;
   private static boolean pendingSoundLoop;
   /**
    * imageCache is cleared after the splash and on every view activation. persistentImageCache is
    * never cleared in this class.
    */
   private static Hashtable imageCache = new Hashtable();
   private static Hashtable persistentImageCache = new Hashtable();
   private static String currentMusic = null;
   /**
    * Four parallel vectors with one entry per pushClip. The same index across them gives one
    * rectangle.
    */
   static Vector clipXStack = new Vector();
   static Vector clipYStack = new Vector();
   static Vector clipWidthStack = new Vector();
   static Vector clipHeightStack = new Vector();

   // Intersects the rectangle with the current clip, applies it and pushes it on the clip stack.
   public static void pushClip(Graphics g, int x, int y, int w, int h) {
      // The current clip as edges: left/top in ox/oy, right/bottom in ow/oh.
      int ox = g.getClipX();
      int oy = g.getClipY();
      int ow = g.getClipX() + g.getClipWidth();
      int oh = g.getClipY() + g.getClipHeight();
      int nx = x + w;
      int ny = y + h;
      if(x < ox) {
         x = ox;
      }

      if(y < oy) {
         y = oy;
      }

      if(nx > ow) {
         nx = ow;
      }

      if(ny > oh) {
         ny = oh;
      }

      // The start is clamped into range too, so a rectangle wholly outside the clip collapses to
      // zero size rather than a negative one. Example: clip 0,0,176,192 and a request of
      // -10,180,50,30 give x=0, y=180, nx=40, ny=192, so the clip becomes 40x12.
      if(x > ow) {
         x = ow;
      }

      if(y > oh) {
         y = oh;
      }

      if(nx < ox) {
         nx = ox;
      }

      if(ny < oy) {
         ny = oy;
      }

      w = nx - x;
      h = ny - y;
      // An empty intersection is widened to one pixel, so a rectangle outside the clip still
      // yields a 1x1 clip at the clamped edge.
      if(w == 0) {
         w = 1;
      }

      if(h == 0) {
         h = 1;
      }

      clipXStack.addElement(new Integer(x));
      clipYStack.addElement(new Integer(y));
      clipWidthStack.addElement(new Integer(w));
      clipHeightStack.addElement(new Integer(h));
      g.setClip(x, y, w, h);
   }

   // Restores the previous clip, or the full screen when the stack runs empty.
   public static void popClip(Graphics g) {
      // ix is the entry just below the top of the stack; the top entry is the clip being popped.
      // With zero or one entries ix is negative and the full screen is restored.
      int ix = clipXStack.size() - 2;
      if(ix >= 0) {
         g.setClip(((Integer)clipXStack.elementAt(ix)).intValue(), ((Integer)clipYStack.elementAt(ix)).intValue(), ((Integer)clipWidthStack.elementAt(ix)).intValue(), ((Integer)clipHeightStack.elementAt(ix)).intValue());
         ix = clipXStack.size() - 1;
         clipXStack.removeElementAt(ix);
         clipYStack.removeElementAt(ix);
         clipWidthStack.removeElementAt(ix);
         clipHeightStack.removeElementAt(ix);
      } else {
         g.setClip(0, 0, screenWidth, screenHeight);
         clipXStack.removeAllElements();
         clipYStack.removeAllElements();
         clipWidthStack.removeAllElements();
         clipHeightStack.removeAllElements();
      }

   }

   public final Canvas getCanvas() {
      return this.canvas;
   }

   public static boolean isSuspended() {
      return suspended;
   }

   public static boolean isSoundOn() {
      // True only when sys.sound holds exactly "on".
      return getProperty("sys.sound").compareTo("on") == 0;
   }

   /**
    * Later calls, such as a resume after pauseApp, reuse the existing canvas and only refresh
    * instance.
    */
   public final void startApp() {
      instance = this;
      if(this.canvas == null) {
         this.canvas = new GameCanvas(this);
         this.canvas.setFullScreenMode(true);
         Display.getDisplay(this).setCurrent(this.canvas);
      }

   }

   public final void pauseApp() {
      trySuspend();
   }

   public final void destroyApp(boolean unconditional) {
      // Clearing the field makes the loop condition in run false at its next check.
      this.thread = null;
      this.notifyDestroyed();
   }

   /**
    * Returns true when platformRequest did not throw, and false on ConnectionNotFoundException.
    */
   public static boolean callNumber(String number) {
      try {
         instance.platformRequest("tel:" + number);
         return true;
      } catch (ConnectionNotFoundException e) {
         e.printStackTrace();
         return false;
      }
   }

   public static boolean openUrl(String url) {
      try {
         instance.platformRequest(url);
         return true;
      } catch (ConnectionNotFoundException e) {
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Any failure while opening the connection, building the message or sending it yields false.
    */
   public static boolean sendSms(String number, String text) {
      try {
         MessageConnection connection = (MessageConnection)Connector.open("sms://" + number);
         TextMessage message = (TextMessage)connection.newMessage("text");
         message.setPayloadText(text);
         connection.send(message);
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   public static String getManifestProperty(String key) {
      // Returns null until startApp has set instance.
      return instance != null?instance.getAppProperty(key):null;
   }

   public static String getLeftLabel() {
      return leftLabel == null?"":leftLabel;
   }

   public static String getRightLabel() {
      return rightLabel == null?"":rightLabel;
   }

   /**
    * Known $ tokens are swapped for the localized sys.str.* property; any other text is used as
    * given. Example: "$back" becomes the value of sys.str.back, which is null when that property
    * is missing or empty, and getLeftLabel then returns "".
    */
   public static void setLeftLabel(String label) {
      leftLabel = label;
      if(label.compareTo("$select") == 0) {
         leftLabel = getProperty("sys.str.select");
      }
      if(label.compareTo("$menu") == 0) {
         leftLabel = getProperty("sys.str.menu");
      }
      if(label.compareTo("$back") == 0) {
         leftLabel = getProperty("sys.str.back");
      }
      if(label.compareTo("$continue") == 0) {
         leftLabel = getProperty("sys.str.continue");
      }
      if(label.compareTo("$cancel") == 0) {
         leftLabel = getProperty("sys.str.cancel");
      }
      if(label.compareTo("$next") == 0) {
         leftLabel = getProperty("sys.str.next");
      }
      if(label.compareTo("$change") == 0) {
         leftLabel = getProperty("sys.str.change");
      }
      if(label.compareTo("$exit") == 0) {
         leftLabel = getProperty("sys.str.exit");
      }
      if(label.compareTo("$yes") == 0) {
         leftLabel = getProperty("sys.str.yes");
      }
      if(label.compareTo("$no") == 0) {
         leftLabel = getProperty("sys.str.no");
      }
      if(label.compareTo("$options") == 0) {
         leftLabel = getProperty("sys.str.options");
      }
   }

   /**
    * Resolves $ tokens the same way as setLeftLabel, for the right soft key.
    */
   public static void setRightLabel(String label) {
      rightLabel = label;
      if(label.compareTo("$select") == 0) {
         rightLabel = getProperty("sys.str.select");
      }
      if(label.compareTo("$menu") == 0) {
         rightLabel = getProperty("sys.str.menu");
      }
      if(label.compareTo("$back") == 0) {
         rightLabel = getProperty("sys.str.back");
      }
      if(label.compareTo("$continue") == 0) {
         rightLabel = getProperty("sys.str.continue");
      }
      if(label.compareTo("$cancel") == 0) {
         rightLabel = getProperty("sys.str.cancel");
      }
      if(label.compareTo("$next") == 0) {
         rightLabel = getProperty("sys.str.next");
      }
      if(label.compareTo("$change") == 0) {
         rightLabel = getProperty("sys.str.change");
      }
      if(label.compareTo("$exit") == 0) {
         rightLabel = getProperty("sys.str.exit");
      }
      if(label.compareTo("$yes") == 0) {
         rightLabel = getProperty("sys.str.yes");
      }
      if(label.compareTo("$no") == 0) {
         rightLabel = getProperty("sys.str.no");
      }
      if(label.compareTo("$options") == 0) {
         rightLabel = getProperty("sys.str.options");
      }
   }

   public static int getLeftViewId() {
      return leftViewId;
   }

   public static int getRightViewId() {
      return rightViewId;
   }

   public static void setRightViewId(int viewId) {
      rightViewId = viewId;
   }

   public static void setPauseLocked(boolean locked) {
      pauseLocked = locked;
   }

   /**
    * Pausing is ignored before setup has finished and while pauseLocked is set. Only handleKey
    * clears suspended again.
    */
   private static void trySuspend() {
      if(started && !pauseLocked) {
         suspended = true;
      }

   }

   public final void run() {
      // Saved so the loop stops once destroyApp or another startThread changes the thread field.
      Thread current = Thread.currentThread();

      try {
         instance = this;

         try {
            // A missing bundled background leaves it null; the image below then takes its place.
            splashBackground = Image.createImage("/pharo_loading_bg.png");
         } catch (Exception e) {
            splashBackground = null;
         }

         try {
            String name = "pharo_loading_img";
            // A copy in record 1 of the store with this name is preferred over the bundled PNG.
            byte[] data = readRecord(name, 1);
            Image image;
            if(data != null) {
               image = createImageFromBytes(name, data, false);
            } else {
               image = Image.createImage("/pharo_loading_img.png");
            }

            // When only one image exists, it becomes the background.
            if(splashBackground == null) {
               splashBackground = image;
            } else {
               splashImage = image;
            }
         } catch (Exception e) {
            splashImage = null;
         }

         // One render shows the splash. The images and the cache are then dropped to free memory
         // before the heavier setup.
         this.canvas.render();
         splashBackground = null;
         splashImage = null;
         imageCache.clear();
         System.gc();
         Thread.yield();
         // initDefaults loads the properties and views and queues startView. started is set only
         // afterwards, so input during setup is ignored.
         this.initDefaults();
         started = true;
         if(pendingView != noValue) {
            currentView = pendingView;
            pendingView = noValue;
            synchronized(this.lock) {
               // The first view is activated with noValue as its previous view.
               this.activateView(currentView, noValue);
            }
         }

         dirty = false;

         while(current == this.thread) {
            // Pause mode: the running labels are saved, only the continue label is shown, and
            // music stops. The screen is then redrawn every 100 ms until handleKey clears
            // suspended.
            if(suspended) {
               savedLeftLabel = leftLabel;
               savedRightLabel = rightLabel;
               leftLabel = "";
               rightLabel = "";
               setLeftLabel("$continue");
               SoundPlayer.stop();

               while(suspended) {
                  this.canvas.render();

                  try {
                     Thread.sleep(slowFrameMs);
                  } catch (InterruptedException e) {
                     ;
                  }

                  if(blinkToggleAt < System.currentTimeMillis()) {
                     blinkToggleAt = System.currentTimeMillis() + blinkInterval;
                     blinkState = !blinkState;
                  }
               }

               // On resume the labels are restored and the current track is queued again.
               leftLabel = savedLeftLabel;
               rightLabel = savedRightLabel;
               playPendingMusic();
            } else {
               this.frameStart = System.currentTimeMillis();
               synchronized(this.lock) {
                  // If updateView returns false, the loop ends and shutdown runs. The base
                  // updateView always returns true.
                  if(!skipUpdate && !this.updateView()) {
                     break;
                  }
               }

               if(blinkToggleAt < System.currentTimeMillis()) {
                  blinkToggleAt = System.currentTimeMillis() + blinkInterval;
                  blinkState = !blinkState;
               }

               // The old view is rendered once more before activation, so the screen is not blank
               // while the new view loads.
               if(pendingView != noValue) {
                  int previousView = currentView;
                  this.canvas.render();
                  currentView = pendingView;
                  pendingView = noValue;
                  synchronized(this.lock) {
                     this.activateView(currentView, previousView);
                  }

                  dirty = false;
               }

               this.canvas.render();
               // Sound starts after the frame is drawn and outside the lock.
               if(pendingSound != null) {
                  SoundPlayer.play(pendingSound, pendingSoundLoop);
                  pendingSound = null;
               }

               // Sleeps for the rest of the frame budget. Example: frameDelay 100 and a 30 ms
               // frame give a 70 ms sleep. While a change is pending, slowFrameMs is used even for
               // fast views.
               this.frameTime = System.currentTimeMillis() - this.frameStart;
               if(viewChangePending) {
                  if(this.frameTime < slowFrameMs) {
                     try {
                        Thread.sleep(slowFrameMs - this.frameTime);
                     } catch (InterruptedException e) {
                        ;
                     }
                  }
               } else if(this.frameTime < this.frameDelay) {
                  try {
                     Thread.sleep(this.frameDelay - this.frameTime);
                  } catch (InterruptedException e) {
                     ;
                  }
               }
            }
         }
      } catch (Exception e) {
         // An exception ends the thread without calling shutdown; only a normal loop exit reaches
         // it.
         e.printStackTrace();
         return;
      }

      shutdown();
   }

   public static boolean isViewChangePending() {
      return viewChangePending;
   }

   private static void shutdown() {
      SoundPlayer.stop();
      instance.destroyApp(false);
   }

   private static int randomInt(int bound) {
      int value;
      // Gives a value in 0..9998: the remainder of nextInt by 9999, with its sign dropped.
      if((value = random.nextInt() % 9999) < 0) {
         value = -value;
      }

      return value;
   }

   public static boolean getBlinkState() {
      return blinkState;
   }

   public static int getCurrentView() {
      return currentView;
   }

   /**
    * Only records the request. paintView moves it to pendingView after the next paint, and run
    * activates it on the pass after that.
    */
   public static void requestView(int viewId) {
      viewChangePending = true;
      requestedView = viewId;
   }

   private static void setPendingView(int viewId) {
      // Also clears requestedView, so a request is consumed only once.
      dirty = true;
      pendingView = viewId;
      requestedView = noValue;
   }

   protected boolean updateView() {
      if(this.view != null) {
         this.view.update();
      }

      return true;
   }

   protected static void drawLoadingText(Graphics g) {
      String text = getProperty("sys.str.loading");
      if(text != null && text.length() > 0) {
         int boxWidth = font.stringWidth(text) + 10;
         int boxHeight = font.getHeight() + 6;
         g.setColor(0, 0, 0);
         // The box is the text width plus 10 and centred horizontally. Example: 60 px of text
         // gives a box 70 px wide starting at x = 88 - 35 = 53.
         g.fillRect((screenWidth >> 1) - (boxWidth >> 1), (screenHeight >> 1) - 3, boxWidth, boxHeight);
         g.setColor(255, 255, 255);
         g.drawRect((screenWidth >> 1) - (boxWidth >> 1) + 1, (screenHeight >> 1) - 2, boxWidth - 3, boxHeight - 3);
         g.setFont(font);
         g.drawString(text, screenWidth >> 1, (screenHeight >> 1) + 1, Graphics.TOP | Graphics.HCENTER);
      }

   }

   protected final void paintView(Graphics g) {
      if(this.view != null) {
         this.view.paint(g);
         // The switch is committed only after the current view has painted, so the frame that
         // asked for it is still drawn by the old view.
         if(viewChangePending) {
            setPendingView(requestedView);
            viewChangePending = false;
         }
      }

   }

   public static String getAttribute(XmlNode node, String name) {
      String value;
      try {
         // Returns null for a missing attribute or on any exception; otherwise the value with its
         // @@ references expanded.
         if((value = (String)node.attributes.get(name)) == null) {
            return value;
         } else {
            return expandReferences(value);
         }
      } catch (Exception e) {
         return null;
      }
   }

   public static String getText(XmlNode node) {
      String text;
      try {
         // Takes the text of the first child node and expands it the same way.
         if((text = ((XmlNode)node.children.get(0)).text) == null) {
            return text;
         } else {
            return expandReferences(text);
         }
      } catch (Exception e) {
         return null;
      }
   }

   public static Font getFont(String name) {
      // Returns the same small, plain, proportional font whatever name is passed.
      return createDefaultFont();
   }

   private static Font createDefaultFont() {
      return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   }

   public static void drawLeftArrow(Graphics g, int x, int y, int unused) {
      if(arrowLeft != null) {
         g.drawImage(arrowLeft, x, y, Graphics.VCENTER | Graphics.LEFT);
      } else {
         // Fallback art: a triangle five columns wide and seven rows tall, centred on y, with its
         // tip at x and its base at x+4.
         y -= 3;
         g.drawLine(x, y + 3, x, y + 3);
         g.drawLine(x + 1, y + 2, x + 1, y + 4);
         g.drawLine(x + 2, y + 1, x + 2, y + 5);
         g.drawLine(x + 3, y, x + 3, y + 6);
         g.drawLine(x + 4, y, x + 4, y + 6);
      }
   }

   public static int getArrowHeight() {
      // Returns 7 without an image, the height of the fallback triangle.
      return arrowLeft != null?arrowLeft.getHeight():7;
   }

   public static void drawRightArrow(Graphics g, int x, int y, int unused) {
      if(arrowRight != null) {
         g.drawImage(arrowRight, x, y, Graphics.VCENTER | Graphics.RIGHT);
      } else {
         // Fallback art: a mirror of the left arrow, spanning x-5..x-1 with its tip at x-1.
         x -= 5;
         y -= 3;
         g.drawLine(x + 4, y + 3, x + 4, y + 3);
         g.drawLine(x + 3, y + 2, x + 3, y + 4);
         g.drawLine(x + 2, y + 1, x + 2, y + 5);
         g.drawLine(x + 1, y, x + 1, y + 6);
         g.drawLine(x, y, x, y + 6);
      }
   }

   public static void drawUpArrow(Graphics g, int x, int y, int unused) {
      if(arrowUp != null) {
         g.drawImage(arrowUp, x, y, Graphics.TOP | Graphics.HCENTER);
      } else {
         // Fallback art: a triangle seven pixels wide, centred on x, with its tip at y and five
         // rows below it.
         x -= 3;
         g.drawLine(x + 3, y, x + 3, y);
         g.drawLine(x + 2, y + 1, x + 4, y + 1);
         g.drawLine(x + 1, y + 2, x + 5, y + 2);
         g.drawLine(x, y + 3, x + 6, y + 3);
         g.drawLine(x, y + 4, x + 6, y + 4);
      }
   }

   public static void drawDownArrow(Graphics g, int x, int y, int unused) {
      if(arrowDown != null) {
         g.drawImage(arrowDown, x, y, Graphics.BOTTOM | Graphics.HCENTER);
      } else {
         // Fallback art: a triangle seven pixels wide, centred on x, covering y-5..y-1 with its
         // tip on the last row.
         x -= 3;
         y -= 5;
         g.drawLine(x, y, x + 6, y);
         g.drawLine(x, y + 1, x + 6, y + 1);
         g.drawLine(x + 1, y + 2, x + 5, y + 2);
         g.drawLine(x + 2, y + 3, x + 4, y + 3);
         g.drawLine(x + 3, y + 4, x + 3, y + 4);
      }
   }

   private void loadViews() {
      byte[] data = loadFile("/views.xml");
      String xml = new String(data);
      XmlParser parser = new XmlParser();
      XmlNode root;
      try {
         root = parser.parse(xml);
      } catch (Exception e) {
         System.out.println("ERROR: failed to parse views.xml");
         System.out.println(e.getMessage());
         return;
      }

      // path[1] is advanced to step through successive view elements until find returns null.
      int[] path = new int[]{1, 1};
      XmlNode config = root.find("config_views", path);
      String fontSpec = getAttribute(config, "sk-font");
      if(fontSpec != null) {
         String spec;
         // Without "native" in sk-font, the default font is used, and the shadow is turned off
         // only when a style is given that lacks "shadow".
         if((spec = fontSpec.toLowerCase()).indexOf("native") == -1) {
            font = createDefaultFont();
            String style;
            if((style = getAttribute(config, "sk-font-style")) != null && style.indexOf("shadow") == -1) {
               labelShadow = false;
            }
         } else if(spec.indexOf("native") != -1) {
            // Native font: proportional, small and bold unless the spec says otherwise. Later
            // checks win, so "system" beats "monospace", "large" beats "medium" and "italic" beats
            // "plain".
            int face = Font.FACE_PROPORTIONAL;
            int size = Font.SIZE_SMALL;
            int style = Font.STYLE_BOLD;
            if(spec.indexOf("monospace") != -1) {
               face = Font.FACE_MONOSPACE;
            }

            if(spec.indexOf("system") != -1) {
               face = Font.FACE_SYSTEM;
            }

            String attr;
            if((attr = getAttribute(config, "sk-font-size")) != null) {
               if(attr.indexOf("medium") != -1) {
                  size = Font.SIZE_MEDIUM;
               }

               if(attr.indexOf("large") != -1) {
                  size = Font.SIZE_LARGE;
               }
            }

            if((attr = getAttribute(config, "sk-font-style")) != null) {
               if(attr.indexOf("plain") != -1) {
                  style = Font.STYLE_PLAIN;
               }

               if(attr.indexOf("italic") != -1) {
                  style = Font.STYLE_ITALIC;
               }

               if(attr.indexOf("shadow") == -1) {
                  labelShadow = false;
               }
            }

            if((attr = getAttribute(config, "sk-font-color")) != null) {
               try {
                  // Parsed as a decimal int, so "16777215" gives white. Text such as "0xFF00FF"
                  // fails to parse and falls back to white.
                  labelColor = Integer.parseInt(attr);
               } catch (Exception e) {
                  labelColor = 0xFFFFFF;
               }
            }

            font = Font.getFont(face, style, size);
         }
      }

      String value;
      if((value = getAttribute(config, "sk-bg-color")) != null) {
         try {
            barColor = Integer.parseInt(value);
         } catch (Exception e) {
            barColor = 0;
         }
      }

      if((value = getAttribute(config, "sk-bg")) != null) {
         try {
            barImage = Image.createImage(value);
         } catch (Exception e) {
            barImage = null;
         }
      }

      if((value = getAttribute(config, "sk-leftmargin")) != null) {
         try {
            leftMargin = Integer.parseInt(value);
         } catch (Exception e) {
            leftMargin = 0;
         }
      }

      if((value = getAttribute(config, "sk-rightmargin")) != null) {
         try {
            rightMargin = Integer.parseInt(value);
         } catch (Exception e) {
            rightMargin = 0;
         }
      }

      if((value = getAttribute(config, "sk-height")) != null) {
         try {
            // "$bg" takes the height of the bar image. If that image is null or the number does
            // not parse, barHeight and viewHeight keep their previous values.
            if(value.indexOf("$bg") != -1) {
               barHeight = barImage.getHeight();
            } else {
               barHeight = Integer.parseInt(value);
            }

            viewHeight = screenHeight - barHeight;
            setProperty("sys.viewheight", "" + viewHeight, false);
         } catch (Exception e) {
            ;
         }
      }

      this.defaultViewClass = getAttribute(config, "class");
      if(this.defaultViewClass == null) {
         this.defaultViewClass = "pharo.design";
      }

      String start;
      // Without a start attribute, startView keeps its int default of 0.
      if((start = getAttribute(config, "start")) != null && start.length() > 0) {
         this.startView = Integer.parseInt(start);
      }

      // The first pass finds the highest view number to size the array. Example: views 1, 2 and 5
      // give a length of 6, with slots 0, 3 and 4 left null.
      int maxNumber = 0;

      XmlNode viewNode;
      while((viewNode = root.find("config_views/view", path)) != null) {
         int number;
         if((number = Integer.parseInt(getAttribute(viewNode, "number"))) > maxNumber) {
            maxNumber = number;
         }

         path[1]++;
      }

      this.viewConfigs = new XmlNode[maxNumber + 1];
      path[1] = 1;

      // The second pass files each node under its number. When a number appears twice, the later
      // node replaces the earlier one.
      while((viewNode = root.find("config_views/view", path)) != null) {
         int number = Integer.parseInt(getAttribute(viewNode, "number"));
         this.viewConfigs[number] = viewNode;
         path[1]++;
      }

   }

   protected void initDefaults() {
      ResourceCache.init();
      // Defaults are set first so that global.prop, loaded just after, can override any of them.
      setProperty("sys.lang", "en", false);
      setProperty("sys.sound", "on", false);
      setProperty("sys.uid", "", false);
      setProperty("sys.mid", "", false);
      setProperty("sys.aid", "", false);
      setProperty("sys.version", getManifestProperty("MIDlet-Version"), false);
      setProperty("sys.build", buildTag, false);
      setProperty("sys.width", "" + screenWidth, false);
      setProperty("sys.height", "" + screenHeight, false);
      setProperty("sys.viewheight", "" + viewHeight, false);
      setProperty("sys.screenheight", "" + this.canvas.getHeight(), false);
      setProperty("sys.screenwidth", "" + this.canvas.getWidth(), false);
      loadPropertyFile("/global.prop");
      String soundKey;
      // The first key read from sound.prop is handed to SoundPlayer.load.
      if((soundKey = loadPropertyFile("/sound.prop")) != null && soundKey.length() > 0) {
         SoundPlayer.load(soundKey);
      }

      byte[] record;
      // Record 1 of this store holds uid, language and sound as UTF strings, in the order saveUid
      // writes them.
      if((record = readRecord(appName + "_syspharo", 1)) == null) {
         // On first run, a uid is built from the current time and two random numbers and then
         // saved, so later runs reuse it.
         String uid = "LIx" + System.currentTimeMillis() + "x" + randomInt(9999) + "x" + randomInt(9999);
         System.out.println("UID generated: " + uid);
         setProperty("sys.uid", uid, false);
         saveUid();
      } else {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));

         // If a read fails partway, the fields not yet read keep their defaults.
         try {
            setProperty("sys.uid", in.readUTF(), false);
            setProperty("sys.lang", in.readUTF(), false);
            setProperty("sys.sound", in.readUTF(), false);
         } catch (Exception e) {
            ;
         }
      }

      // The strings file is chosen after the stored language has been applied. Example: lang "de"
      // loads /strings_de.prop. insert.prop comes last, so it overrides both.
      loadPropertyFile("/strings_" + getProperty("sys.lang") + ".prop");
      loadPropertyFile("/insert.prop");

      try {
         // If any one image is missing, all four are cleared, so every arrow falls back to line
         // art together.
         arrowLeft = Image.createImage("/arrow_left.png");
         arrowRight = Image.createImage("/arrow_right.png");
         arrowUp = Image.createImage("/arrow_up.png");
         arrowDown = Image.createImage("/arrow_down.png");
      } catch (Exception e) {
         arrowLeft = null;
         arrowRight = null;
         arrowUp = null;
         arrowDown = null;
      }

      this.loadViews();
      // Queues the start view; run activates it right after this returns.
      setPendingView(this.startView);
   }

   protected final void handleKey(boolean pressed, int keyCode) {
      if(started) {
         // Keypad digits map straight to game actions.
         int action = 0;
         if(keyCode == keyUp) {
            action = Canvas.UP;
         }

         if(keyCode == keyDown) {
            action = Canvas.DOWN;
         }

         if(keyCode == keyLeft) {
            action = Canvas.LEFT;
         }

         if(keyCode == keyRight) {
            action = Canvas.RIGHT;
         }

         if(keyCode == keyFire) {
            action = Canvas.FIRE;
         }

         // Soft keys are never passed to getGameAction, so they cannot turn into game actions.
         if(action == 0 && keyCode != softKeyRight && keyCode != softKeyLeft) {
            try {
               action = this.canvas.getGameAction(keyCode);
            } catch (Exception e) {
               action = 0;
            }
         }

         // While paused, only a press of the left soft key or of FIRE resumes, and the event is
         // not passed to the view.
         if(suspended) {
            if(pressed && (softKeyLeft == keyCode || action == Canvas.FIRE)) {
               suspended = false;
            }

         } else {
            if(pressed) {
               // A soft key with a target view consumes the press; the view never sees it.
               if(softKeyRight == keyCode && rightViewId != noValue) {
                  requestView(rightViewId);
                  return;
               }

               if(softKeyLeft == keyCode && leftViewId != noValue) {
                  requestView(leftViewId);
                  return;
               }

               // FIRE is replayed as the chosen soft key. After that call returns, the FIRE press
               // still reaches the view below.
               if(softKeyAction > 0 && action == Canvas.FIRE) {
                  if(softKeyAction == 1) {
                     this.handleKey(true, softKeyLeft);
                  } else if(softKeyAction == 2) {
                     this.handleKey(true, softKeyRight);
                  }
               }
            }

            // Releases skip all soft-key handling and go straight to the view.
            if(this.view != null) {
               if(pressed) {
                  this.view.keyPressed(keyCode, action);
               } else {
                  this.view.keyReleased(keyCode, action);
               }
            }

         }
      }
   }

   public static View findView(String className) {
      return instance != null?instance.createViewByClass(className):null;
   }

   public static DataStore openStore(String name) {
      if(instance != null) {
         DataStore store = null;
         // Only "pharo.data" yields a store, and each call makes a new one. Any other name gives
         // null.
         if(name.compareTo("pharo.data") == 0) {
            store = new DataStore();
         }

         return store;
      } else {
         return null;
      }
   }

   /**
    * Called by setProperty before the new value is stored, so getProperty still returns the old
    * value here. A language file is loaded only when the language really changes.
    */
   protected void onPropertyChanged(String key, String value) {
      if("sys.lang".compareTo(key) == 0) {
         if(getProperty("sys.lang").compareTo(value) != 0) {
            loadPropertyFile("/strings_" + value + ".prop");
         }

      } else if("sys.sound".compareTo(key) == 0) {
         // The value is stored before music is queued, because playPendingMusic checks isSoundOn.
         if(value.compareTo("on") == 0) {
            setProperty(key, value, false);
            playPendingMusic();
         } else {
            SoundPlayer.stop();
         }

      }
   }

   protected View createViewByClass(String className) {
      View created = null;
      // Only two class names are recognised; any other name gives null.
      if(className.compareTo("pharo.design") == 0) {
         created = new DesignView();
      } else if(className.compareTo("pharo.update") == 0) {
         created = new UpdateView();
      }

      return created;
   }

   private void activateView(int viewId, int previousViewId) {
      if(viewId == exitViewId) {
         shutdown();
      } else {
         // Before the new view loads, the old view is released and the labels, soft-key targets
         // and per-view images are reset, so each view starts only from its own config.
         viewActive = false;
         if(this.view != null) {
            this.view.release(true);
         }

         String previousMusic = currentMusic;
         XmlNode config = null;
         leftLabel = "";
         rightLabel = "";
         softKeyAction = 0;
         rightViewId = noValue;
         leftViewId = noValue;
         imageCache.clear();
         System.gc();
         // An id outside the array, or a gap in it, leaves config null.
         if(viewId >= 0 && viewId < this.viewConfigs.length) {
            config = this.viewConfigs[viewId];
         }

         if(config != null) {
            String music = getAttribute(config, "music");
            String viewClass;
            if((viewClass = getAttribute(config, "class")) == null) {
               viewClass = this.defaultViewClass;
            }

            // A new view object is made only when the class name differs from currentViewClass.
            if(viewClass.compareTo(this.currentViewClass) != 0) {
               try {
                  this.view = findView(viewClass);
               } catch (Exception e) {
                  System.out.println("ERROR creating view class!");
               }
            }

            if(this.view != null) {
               this.frameDelay = slowFrameMs;
               String value;
               if((value = getAttribute(config, "fps")) != null && value.compareTo("high") == 0) {
                  this.frameDelay = fastFrameMs;
               }

               // sk2 settings go to the right soft key and sk1 settings to the left.
               if((value = getAttribute(config, "sk2-label")) != null) {
                  setRightLabel(value);
               }

               if((value = getAttribute(config, "sk1-label")) != null) {
                  setLeftLabel(value);
               }

               if((value = getAttribute(config, "sk-action")) != null) {
                  try {
                     softKeyAction = Integer.parseInt(value);
                  } catch (Exception e) {
                     ;
                  }
               }

               if((value = getAttribute(config, "sk2-view")) != null) {
                  try {
                     rightViewId = Integer.parseInt(value);
                  } catch (Exception e) {
                     ;
                  }
               }

               if((value = getAttribute(config, "sk1-view")) != null) {
                  try {
                     leftViewId = Integer.parseInt(value);
                  } catch (Exception e) {
                     ;
                  }
               }

               // A fullscreen view gets the whole screen; any other view stops at viewHeight,
               // above the bar.
               if((value = getAttribute(config, "fullscreen")) != null && value.compareTo("true") == 0) {
                  fullscreen = true;
                  this.view.setBounds(0, 0, screenWidth, screenHeight);
               } else {
                  fullscreen = false;
                  this.view.setBounds(0, 0, screenWidth, viewHeight);
               }

               this.view.activate(viewId, previousViewId, config, true);
               viewActive = true;
               // Music restarts only when the track name changes, so the same track keeps playing
               // across views. A view without music stops playback.
               if(music != null) {
                  if(previousMusic == null) {
                     currentMusic = music;
                     playPendingMusic();
                  } else if(previousMusic.compareTo(music) != 0) {
                     currentMusic = music;
                     playPendingMusic();
                  }
               } else {
                  currentMusic = null;
                  SoundPlayer.stop();
               }

            }
         } else {
            System.out.println("ERROR trying to active non-existing view!");
         }
      }
   }

   protected static void drawPausedScreen(Graphics g) {
      g.setColor(0, 0, 0);
      g.setClip(0, 0, screenWidth, screenHeight);
      g.fillRect(0, 0, screenWidth, screenHeight);
      Font pausedFont;
      if((pausedFont = font) == null) {
         pausedFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      }

      String[] lines;
      if(getProperty("sys.str.paused") != null && (lines = TextWrapper.wrap(getProperty("sys.str.paused"), screenWidth, pausedFont)) != null) {
         g.setColor(255, 255, 255);
         g.setFont(pausedFont);

         for(int i = 0; i < lines.length; ++i) {
            // The first line starts one font height above the centre, and each line is the font
            // height plus 2 lower. Example: height 14 and centre 104 give lines at 90, 106 and
            // 122.
            g.drawString(lines[i], screenWidth >> 1, (screenHeight >> 1) - pausedFont.getHeight() + (pausedFont.getHeight() + 2) * i, Graphics.TOP | Graphics.HCENTER);
         }
      }

   }

   protected static void drawSoftKeys(Graphics g) {
      if(font != null) {
         g.setFont(font);
      }

      // The paused screen always gets the bar background, even over a fullscreen view.
      if(!fullscreen || suspended) {
         if(barImage != null) {
            g.drawImage(barImage, 0, screenHeight - barHeight, Graphics.TOP | Graphics.LEFT);
         } else {
            g.setColor(barColor);
            g.fillRect(0, viewHeight, screenWidth, barHeight);
         }
      }

      // The shadow copy is drawn one pixel right of and below the coloured label drawn next.
      if(labelShadow && font != null) {
         g.setColor(0, 0, 0);
         g.drawString(leftLabel, leftMargin + 1, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
         g.drawString(rightLabel, screenWidth - rightMargin, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
      }

      if(font != null) {
         g.setColor(labelColor);
         g.drawString(leftLabel, leftMargin, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
         g.drawString(rightLabel, screenWidth - rightMargin - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
      }

   }

   /**
    * A null key is ignored and a null value is stored as "". With notify set, onPropertyChanged
    * runs before the value is stored.
    */
   public static synchronized void setProperty(String key, String value, boolean notify) {
      if(key != null) {
         if(value == null) {
            value = "";
         }

         if(notify) {
            instance.onPropertyChanged(key, value);
         }

         properties.put(key, value);
      }
   }

   // Keys prefixed with "url:" return the value URL-encoded; "dat:" and "bm:" keys are resolved by DesignView.
   public static synchronized String getProperty(String key) {
      boolean encode = false;
      String value;
      if(key.indexOf("url:") == 0) {
         encode = true;
         key = key.substring(4, key.length());
      }

      // A stored key is checked first, so a stored "dat:" or "bm:" key wins over the lookups
      // below.
      if((value = (String)properties.get(key)) != null) {
         value = expandReferences(value);
      } else if(key.indexOf("dat:") == 0) {
         value = DesignView.readData(key);
      } else if(key.indexOf("bm:") == 0) {
         String[] parts;
         // The second ':'-separated part is the bookmark name, and the number that readBookmark
         // returns becomes a string.
         if((parts = splitString(key, ':')).length >= 2) {
            String name = parts[1];
            value = "" + DesignView.readBookmark(name, -1);
         }
      }

      // Empty results become null, so callers treat a missing property and an empty one alike.
      // Example: "url:title" with value "a b" returns "a%20b".
      if(value != null && value.length() == 0) {
         value = null;
      }

      if(value != null && encode) {
         value = urlEncode(value);
      }

      return value;
   }

   public static synchronized int getIntProperty(String key, int defaultValue) {
      // Returns defaultValue when the property is missing, empty or not a decimal int.
      String text = getProperty(key);
      int result = defaultValue;
      if(text != null) {
         try {
            result = Integer.parseInt(text);
         } catch (Exception e) {
            result = defaultValue;
         }
      }

      return result;
   }

   private static void saveUid() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         // Writes the three settings followed by seven empty strings, the layout initDefaults
         // reads back.
         out.writeUTF(getProperty("sys.uid"));
         out.writeUTF(getProperty("sys.lang"));
         out.writeUTF(getProperty("sys.sound"));
         out.writeUTF("");
         out.writeUTF("");
         out.writeUTF("");
         out.writeUTF("");
         out.writeUTF("");
         out.writeUTF("");
         out.writeUTF("");
         // createRecordStore replaces the whole store. Any failure is ignored and the settings
         // simply are not persisted.
         createRecordStore(appName + "_syspharo", bytes.toByteArray());
      } catch (Exception e) {
         ;
      }

   }

   public static Image getCachedImage(String key) {
      Image image;
      // Looks in the per-view cache first, then in the persistent one.
      if((image = (Image)imageCache.get(key)) == null) {
         image = (Image)persistentImageCache.get(key);
      }

      return image;
   }

   public static void cacheImage(String key, Image image, boolean persistent) {
      // Always stores the image in the per-view cache, which activateView clears.
      imageCache.put(key, image);
   }

   public static Image loadImage(String key, boolean persistent) {
      try {
         Image image;
         // Checks the two caches first, then ResourceCache entries of kind 1, then decodes the
         // file bytes. It returns null when none of these give an image or when anything throws.
         if((image = getCachedImage(key)) != null) {
            return image;
         } else {
            Image cached = (Image)ResourceCache.get(key, 1);
            if(cached != null) {
               if(persistent) {
                  persistentImageCache.put(key, cached);
               } else {
                  imageCache.put(key, cached);
               }

               return cached;
            } else {
               byte[] data;
               return (data = loadFile(key)) == null?image:createImageFromBytes(key, data, persistent);
            }
         }
      } catch (Exception e) {
         return null;
      }
   }

   private static Image createImageFromBytes(String key, byte[] data, boolean persistent) {
      Image image;
      try {
         // An image already cached under this key is returned without decoding the bytes again.
         if((image = getCachedImage(key)) == null) {
            image = Image.createImage(data, 0, data.length);
            if(persistent) {
               persistentImageCache.put(key, image);
            } else {
               imageCache.put(key, image);
            }
         }
      } catch (Exception e) {
         image = null;
      }

      return image;
   }

   // Reads "key: value" lines into the properties and returns the first key; parsing stops at an empty line.
   public static String loadPropertyFile(String path) {
      String firstKey = null;
      byte[] data;
      if((data = loadFile(path)) != null) {
         String content;
         // Decoded with the platform default encoding unless the text has the "format: utf-8"
         // marker; it is then decoded again as UTF-8.
         if((content = new String(data)).indexOf("format: utf-8") >= 0) {
            try {
               content = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
               content = new String(data);
            }
         }

         int lineEnd;
         if((lineEnd = content.indexOf("\n")) <= -1) {
            lineEnd = content.length();
         }

         String line = content.substring(0, lineEnd);
         while(line.length() > 0) {
            int colon;
            // A line without a colon, or one that starts with a colon, is skipped but does not end
            // parsing. Example: "title: Hello" stores title=Hello; the trim also drops a trailing
            // carriage return.
            if((colon = line.indexOf(":")) >= 1) {
               String key = line.substring(0, colon).trim();
               setProperty(key, line.substring(colon + 1, line.length()).trim(), false);
               if(firstKey == null) {
                  firstKey = key;
               }
            }

            int nextEnd;
            if((nextEnd = content.indexOf("\n", lineEnd + 1)) <= -1) {
               nextEnd = content.length();
            }

            // Two newlines in a row give an empty line, which ends the loop.
            if(nextEnd <= lineEnd + 1) {
               line = "";
            } else {
               line = content.substring(lineEnd + 1, nextEnd);
            }

            lineEnd = nextEnd;
         }
      }

      return firstKey;
   }

   private static byte[] readResource(String path) {
      byte[] data;
      InputStream in;
      // ResourceCache entries of kind 0 are preferred over JAR resources. A resource is read one
      // byte at a time into memory.
      if((data = (byte[])ResourceCache.get(path, 0)) == null && (in = instance.getClass().getResourceAsStream(path)) != null) {
         ByteArrayOutputStream out = new ByteArrayOutputStream();

         try {
            int b;
            while((b = in.read()) != -1) {
               out.write(b);
            }

            data = out.toByteArray();
         } catch (Exception e) {
            System.out.println(e.getMessage());
            return null;
         }
      }

      return data;
   }

   public static byte[] loadFile(String path) {
      byte[] data = readResource(path);
      // Logs every load along with its outcome.
      System.out.println("FILE LOAD (" + path + "): " + (data == null?"not found":"length=" + data.length));
      return data;
   }

   public static XmlNode loadXmlFile(String path) {
      byte[] data;
      if((data = loadFile(path)) == null) {
         // Returns null when the file is missing or does not parse.
         return null;
      } else {
         String xml = new String(data);
         XmlParser parser = new XmlParser();

         try {
            return parser.parse(xml);
         } catch (Exception e) {
            System.out.println(e.getMessage());
            return null;
         }
      }
   }

   // Replaces every @@key@@ marker with the value of that property.
   private static String expandReferences(String text) {
      int start;
      // Example: "Hi @@name@@!" with name=Bob gives "Hi Bob!". A missing property expands to "",
      // and because getProperty expands its result, references inside values are expanded too.
      if((start = text.indexOf("@@")) >= 0) {
         String result = "";

         while(start >= 0) {
            int end;
            // Without a closing marker, the text processed so far is returned with the rest left
            // as it is.
            if((end = text.indexOf("@@", start + 1)) <= -1) {
               System.out.println("WARNING: no end marker (@@) found in attribute");
               return result + text;
            }

            String replacement = getProperty(text.substring(start + 2, end));
            if(replacement == null) {
               replacement = "";
            }

            result = result + text.substring(0, start) + replacement;
            text = text.substring(end + 2);
            start = text.indexOf("@@");
         }

         result = result + text;
         return result;
      } else {
         return text;
      }
   }

   public static int appendRecord(String name, byte[] data, boolean flag) throws Exception {
      int recordId = -1;
      // The store must already exist; a failure to open it throws to the caller. Returns the new
      // record id, or -1 when the add fails.
      RecordStore store = RecordStore.openRecordStore(name, false);

      try {
         recordId = store.addRecord(data, 0, data.length);
      } catch (Exception e) {
         System.out.println("DATA EXCEPTION OCCURED: " + e.getMessage());
      }

      store.closeRecordStore();
      return recordId;
   }

   public static int createRecordStore(String name, byte[] data) throws Exception {
      int recordId = -1;
      // The old store is deleted first, so the new store holds only this record.
      deleteRecordStore(name);
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(name, true);
         recordId = store.addRecord(data, 0, data.length);
      } catch (Exception e) {
         System.out.println("CREATE RMS EXCEPTION: " + e.toString());
      }

      if(store != null) {
         store.closeRecordStore();
      }

      return recordId;
   }

   public static int overwriteRecord(String name, byte[] data, int index) throws Exception {
      int recordId = -1;
      RecordStore store = RecordStore.openRecordStore(name, false);

      try {
         // Returns index on success and -1 when setRecord fails.
         store.setRecord(index, data, 0, data.length);
         recordId = index;
      } catch (Exception e) {
         System.out.println(e.getMessage());
      }

      store.closeRecordStore();
      return recordId;
   }

   public static void deleteRecordStore(String name) {
      try {
         // A store that does not exist is silently ignored.
         RecordStore.deleteRecordStore(name);
      } catch (Exception e) {
         ;
      }
   }

   public static byte[] readRecord(String name, int recordId) {
      byte[] data = null;

      try {
         RecordStore store;
         // Returns null when the store or the record does not exist.
         if((store = RecordStore.openRecordStore(name, false)) != null) {
            try {
               data = store.getRecord(recordId);
            } catch (Exception e) {
               data = null;
               System.out.println(e.getMessage());
            }

            store.closeRecordStore();
         }
      } catch (Exception e) {
         data = null;
         System.out.println(e.getMessage());
      }

      return data;
   }

   public static String[] splitString(String text, char separator) {
      int start = 0;
      int index;
      String[] parts;
      if((index = text.indexOf(separator)) < 0) {
         parts = new String[]{text.trim()};
      } else {
         int scan = index;
         int count = 1;

         // The count of separators plus two sets the array size. Example: "bm:name" gives a length
         // of 2, then parts "bm" and "name".
         while((scan = text.indexOf(separator, scan + 1)) >= 0) {
            ++count;
         }

         ++count;
         parts = new String[count];
         count = 0;

         while(index > 0) {
            String part = text.substring(start, index);
            start = index + 1;
            index = text.indexOf(separator, start);
            // Empty pieces between separators are skipped, so their slots are left null at the end
            // of the array.
            if(part.length() > 0) {
               parts[count] = part.trim();
               ++count;
            }

            if(index < 0 && start < text.length()) {
               parts[count] = text.substring(start, text.length()).trim();
            }
         }
      }

      return parts;
   }

   /**
    * Only queues the track; the run loop plays it after the next render. Nothing is queued while
    * paused or with sound off.
    */
   private static void playPendingMusic() {
      if(currentMusic != null) {
         if(suspended) {
            return;
         }

         if(!isSoundOn()) {
            return;
         }

         pendingSound = currentMusic;
         pendingSoundLoop = true;
      }

   }

   private static String urlEncode(String text) {
      String result = "";

      // Only the six characters < / > space : - are escaped; all others are copied as they are.
      // Example: "a b:c" gives "a%20b%3Ac".
      for(int i = 0; i < text.length(); ++i) {
         if(text.charAt(i) == '<') {
            result = result + "%3C";
         } else if(text.charAt(i) == '/') {
            result = result + "%2F";
         } else if(text.charAt(i) == '>') {
            result = result + "%3E";
         } else if(text.charAt(i) == ' ') {
            result = result + "%20";
         } else if(text.charAt(i) == ':') {
            result = result + "%3A";
         } else if(text.charAt(i) == '-') {
            result = result + "%2D";
         } else {
            result = result + text.charAt(i);
         }
      }

      return result;
   }

   static Thread getThread(PharoMidlet midlet) {
      return midlet.thread;
   }

   static void startThread(PharoMidlet midlet) {
      // Replacing the field makes any earlier loop stop at its next check, because run compares
      // itself against this field.
      midlet.thread = new Thread(midlet);
      midlet.thread.start();
   }

   static void suspendIfAllowed(PharoMidlet midlet) {
      trySuspend();
   }
}
