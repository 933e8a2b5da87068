package app.engine.core.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.view.PharoMidlet;
import app.view.Phone;
import update.UpdateServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

public class UpdateViewTest {

   @BeforeClass
   public static void start() throws Exception {
      Phone.start();
   }

   /**
    * Port 0 lets the system pick an unused port, which is released again so that the server can
    * bind it.
    */
   private static int freePort() throws Exception {
      ServerSocket socket = new ServerSocket(0);
      int port = socket.getLocalPort();
      socket.close();
      return port;
   }

   // Chooses Update, the third item of the start menu, and returns what was printed until the menu is back.
   private static String update(int port) throws Exception {
      PharoMidlet.setProperty("update.url", "http://localhost:" + port + "/update", false);
      Phone.go(1);
      // Three UPs reach the first item from any remembered position, since the selection stops at
      // 0; two DOWNs then select the third item.
      return Phone.pressAndRead(new int[]{Phone.UP, Phone.UP, Phone.UP, Phone.DOWN, Phone.DOWN, Phone.FIRE}, 1);
   }

   @Test
   public void theServedFilesAreWhatTheEngineThenReads() throws Exception {
      File folder = Files.createTempDirectory("update").toFile();
      // Seven pixels wide, so that it differs from the bundled image, which is 40 wide.
      ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", new File(folder, "pharo_loading_img.png"));
      byte[] strings = "start.title: Updated guru\n".getBytes();
      Files.write(new File(folder, "strings_en.prop").toPath(), strings);
      int port = freePort();
      UpdateServer.main(new String[]{"" + port, folder.getPath()});
      assertTrue(update(port).contains("UPDATE: /strings_en.prop length=" + strings.length));
      assertArrayEquals(strings, PharoMidlet.loadFile("/strings_en.prop"));
      assertEquals(7, PharoMidlet.loadImage("/pharo_loading_img.png", false).getWidth());
      // The file is stored byte for byte as record 1 of a store named after its path without the
      // slash and extension.
      assertArrayEquals(Files.readAllBytes(new File(folder, "pharo_loading_img.png").toPath()), PharoMidlet.readRecord("pharo_loading_img", 1));
   }

   @Test
   public void aFailedDownloadGoesOnWithTheAppsOwnFiles() throws Exception {
      // Nothing listens on this port, so the download fails.
      int port = freePort();
      // The printed url shows that the request carries ?uid= followed by the sys.uid property.
      assertTrue(update(port).contains("UPDATE FAILED (http://localhost:" + port + "/update?uid=" + PharoMidlet.getProperty("sys.uid") + ")"));
      assertEquals(null, ResourceCache.get("/views.xml", 0));
      assertEquals(40, PharoMidlet.loadImage("/pharo_loading_img.png", false).getWidth());
   }
}
