/*
 * Keeps string key/value pairs in a Hashtable and persists them as one record through PharoMidlet.
 * The constructor loads the pairs, and each put rewrites the whole table, so the record always
 * mirrors memory after a successful put.
 */
package app.engine.core.modules;

import app.view.PharoMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

// The "pharo.data" store: keys and values kept in record 1 of the record store of that name.
public class DataStore {

   private static String storeName = "pharo.data";

   private Hashtable values = new Hashtable();

   public DataStore() {
      // A null record means nothing was saved yet, so the table starts empty.
      byte[] data = PharoMidlet.readRecord(storeName, 1);
      if(data != null) {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
         try {
            // Reads a key string and then a value string until the bytes run out; a cut-off last
            // pair throws before put, so the pairs read earlier are kept.
            while(in.available() > 0) {
               this.values.put(in.readUTF(), in.readUTF());
            }
         } catch (Exception e) {
            System.out.println("DATA EXCEPTION OCCURED: " + e.getMessage());
         }
      }
   }

   public String get(String key) {
      return (String)this.values.get(key);
   }

   public void put(String key, String value) {
      this.values.put(key, value);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      try {
         // Writes every entry, not just the changed one, because createRecordStore receives the
         // full image; the reader does not depend on entry order.
         Enumeration keys = this.values.keys();
         while(keys.hasMoreElements()) {
            String name = (String)keys.nextElement();
            out.writeUTF(name);
            out.writeUTF((String)this.values.get(name));
         }

         PharoMidlet.createRecordStore(storeName, bytes.toByteArray());
      } catch (Exception e) {
         System.out.println("DATA EXCEPTION OCCURED: " + e.getMessage());
      }
   }
}
