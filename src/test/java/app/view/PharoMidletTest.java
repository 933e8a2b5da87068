/*
 * Runs tests on one emulated app that is started once for the class, so most tests first move to a
 * known view with Phone.go. They cover the start properties and saved uid, pausing and resuming,
 * switching the strings' language, remembered menu choices, the phone actions of items, @@
 * reference expansion and text wrapping.
 */
package app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.engine.core.modules.DesignView;
import app.util.xml.XmlParser;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class PharoMidletTest {

   @BeforeClass
   public static void start() throws Exception {
      Phone.start();
   }

   @Test
   public void startsAtTheStartView() throws Exception {
      String uid = PharoMidlet.getProperty("sys.uid");
      // The uid is saved with writeUTF in record 1 of the LoveGuru_syspharo store.
      byte[] saved = PharoMidlet.readRecord("LoveGuru_syspharo", 1);
      assertTrue(uid.startsWith("LIx"));
      assertEquals(uid, new DataInputStream(new ByteArrayInputStream(saved)).readUTF());
      assertEquals("1.0.0", PharoMidlet.getProperty("sys.version"));
      assertEquals("Exit", PharoMidlet.getProperty("sys.str.exit"));
      Phone.go(1);
      assertEquals("Exit", PharoMidlet.getLeftLabel());
      assertEquals("Options", PharoMidlet.getRightLabel());
   }

   @Test
   public void pauseShowsContinueAndFireOrTheLeftSoftKeyResumes() throws Exception {
      Phone.go(1);
      // Each key in turn must resume the app from the pause.
      int[] keys = new int[]{Phone.FIRE, Phone.LEFT_SOFT};
      for(int i = 0; i < keys.length; ++i) {
         PharoMidlet.instance.pauseApp();
         // The sleeps give the engine thread time to react to the pause and the key.
         Thread.sleep(300);
         assertTrue(PharoMidlet.isSuspended());
         assertEquals("Continue", PharoMidlet.getLeftLabel());
         Phone.press(keys[i]);
         Thread.sleep(300);
         assertFalse(PharoMidlet.isSuspended());
         assertEquals("Exit", PharoMidlet.getLeftLabel());
         assertEquals(1, PharoMidlet.getCurrentView());
      }
   }

   @Test
   public void deutschLoadsTheGermanStringsAndEnglishBringsThemBack() throws Exception {
      Phone.go(3);
      // These counts assume that view 3's list starts at its first item: three DOWNs reach the
      // fourth item, German, and two DOWNs reach the third, English.
      Phone.press(Phone.DOWN);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE);
      assertEquals("LoveGuru, dein Ratgeber in der Liebe", PharoMidlet.getProperty("start.title"));
      Phone.go(1);
      assertEquals("Ende", PharoMidlet.getLeftLabel());
      Phone.go(3);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE);
      Phone.go(1);
      assertEquals("Exit", PharoMidlet.getLeftLabel());
   }

   @Test
   public void theStartMenuRemembersTheChosenItem() throws Exception {
      // getProperty also answers bm: and dat: keys; with nothing stored, bm: gives -1 and dat:
      // gives null.
      assertEquals("-1", PharoMidlet.getProperty("bm:never"));
      assertNull(PharoMidlet.getProperty("dat:never"));
      Phone.go(1);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE);
      Phone.waitForView(3);
      assertEquals("1", PharoMidlet.getProperty("bm:start"));
      assertEquals("Settings", PharoMidlet.getProperty("dat:start"));
      // tip.choice expands references to the stored choice, giving the text Settings and its index
      // 1.
      assertEquals("Your choice: Settings (1)", PharoMidlet.getProperty("tip.choice"));
      Phone.go(1);
      // FIRE alone chooses Settings again because activate restored the selection from bm:start=1,
      // so view 3 follows.
      Phone.press(Phone.FIRE);
      Phone.waitForView(3);
   }

   // As after an update that brought a view with fewer items, one of them without text.
   @Test
   public void aBookmarkBeyondTheItemsAndAnItemWithoutTextStillChoose() throws Exception {
      // Bookmark 5 with a single item makes activate reset the selection to 0, so FIRE chooses
      // that item and goes to view 2.
      PharoMidlet.openStore("pharo.data").put("bm:test", "5");
      DesignView view = new DesignView();
      view.activate(9, 1, new XmlParser().parse("<view bookmark=\"test\"><item view=\"2\"/></view>").find("view", new int[]{1}), true);
      view.keyPressed(Phone.FIRE, Canvas.FIRE);
      Phone.waitForView(2);
      assertEquals("0", PharoMidlet.getProperty("bm:test"));
      // The item has no text, so an empty string is stored under dat:test.
      assertEquals("", DesignView.readData("dat:test"));
   }

   @Test
   public void thePhoneItemsCallOpenTheUrlAndSendTheSms() throws Exception {
      Phone.go(5);
      // FIRE, DOWN, FIRE, DOWN, FIRE fires the first three items of view 5 in turn; the emulator
      // prints the call and url requests, and the stub SMS connection prints the message.
      String printed = Phone.pressAndRead(new int[]{Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE}, 5);
      assertTrue(printed, printed.contains("handle the following URL: tel:5551234"));
      assertTrue(printed, printed.contains("handle the following URL: http://localhost:8080/tips"));
      assertTrue(printed, printed.contains("SMS to sms://5551234: Guru, I need a love tip"));
   }

   @Test
   public void referencesExpandAndAnUnterminatedMarkerStaysAsItIs() {
      // @@name@@ is replaced by that property; @@url:name@@ also URL-encodes it, so the space
      // becomes %20 and the slash %2F; an unclosed marker stays literal.
      PharoMidlet.setProperty("test.name", "Love Guru/2", false);
      PharoMidlet.setProperty("test.greeting", "Hi @@test.name@@!", false);
      PharoMidlet.setProperty("test.link", "?n=@@url:test.name@@", false);
      PharoMidlet.setProperty("test.broken", "Hi @@test.name", false);
      assertEquals("Hi Love Guru/2!", PharoMidlet.getProperty("test.greeting"));
      assertEquals("?n=Love%20Guru%2F2", PharoMidlet.getProperty("test.link"));
      assertEquals("Hi @@test.name", PharoMidlet.getProperty("test.broken"));
   }

   @Test
   public void textWrapsAtSpacesAndNewlinesAndAWideWordStandsAlone() {
      Font font = PharoMidlet.getFont(null);
      // With exactly the width of "love is", "patient" must start a new line, and the newline
      // breaks before "kindness".
      int width = font.stringWidth("love is");
      String[] lines = TextWrapper.wrap("love is patient\nkindness", width, font);
      assertEquals(3, lines.length);
      assertEquals("love is", lines[0]);
      assertEquals("patient", lines[1]);
      assertEquals("kindness", lines[2]);
      // A word wider than the line gets a line of its own.
      lines = TextWrapper.wrap("a extraordinarily b", width, font);
      assertEquals("extraordinarily", lines[1]);
   }
}
