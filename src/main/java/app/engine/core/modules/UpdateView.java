package app.engine.core.modules;

import app.util.xml.XmlNode;
import app.view.PharoMidlet;

import java.io.DataInputStream;
import java.io.EOFException;

import javax.microedition.io.Connector;

// The view class "pharo.update": draws like a design while it downloads its url, then goes to view next.
public class UpdateView extends DesignView implements Runnable {

   private String url;
   private int next;

   public void activate(int viewId, int previousViewId, XmlNode config, boolean first) {
      super.activate(viewId, previousViewId, config, first);
      this.url = PharoMidlet.getAttribute(config, "url");
      this.next = Integer.parseInt(PharoMidlet.getAttribute(config, "next"));
      new Thread(this).start();
   }

   // The answer is a run of files: writeUTF(path), writeInt(length), the bytes.
   public void run() {
      try {
         DataInputStream in = Connector.openDataInputStream(this.url);
         try {
            while(true) {
               String path = in.readUTF();
               byte[] data = new byte[in.readInt()];
               in.readFully(data);
               ResourceCache.put(path, data);
               System.out.println("UPDATE: " + path + " length=" + data.length);
            }
         } catch (EOFException e) {
            in.close();
         }

         ResourceCache.init();
      } catch (Exception e) {
         System.out.println("UPDATE FAILED (" + this.url + "): " + e.toString());
      }

      PharoMidlet.requestView(this.next);
   }
}
