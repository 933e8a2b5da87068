package app.engine.core.modules;

import app.view.PharoMidlet;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class ResourceCache {

   private static Hashtable stores = new Hashtable();

   // Learns which record stores there are: each file an update brought has its own.
   public static void init() {
      stores.clear();
      String[] names = RecordStore.listRecordStores();
      for(int i = 0; names != null && i < names.length; ++i) {
         stores.put(names[i], names[i]);
      }
   }

   // The store of a file is its path without the leading '/' and the extension.
   private static String storeName(String path) {
      int dot = path.lastIndexOf('.');
      return path.substring(path.startsWith("/")?1:0, dot > 0?dot:path.length());
   }

   // The stored bytes (type 0) or image (type 1) of a file, or null where no update brought it.
   public static Object get(String path, int type) {
      String name = storeName(path);
      byte[] data;
      if(stores.get(name) == null || (data = PharoMidlet.readRecord(name, 1)) == null) {
         return null;
      } else if(type == 0) {
         return data;
      } else {
         try {
            return Image.createImage(data, 0, data.length);
         } catch (Exception e) {
            return null;
         }
      }
   }

   public static void put(String path, byte[] data) throws Exception {
      PharoMidlet.createRecordStore(storeName(path), data);
   }
}
