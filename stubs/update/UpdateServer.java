// Stand-in for LoveGuru's update server: answers any GET with the files of a folder, each written as
// writeUTF(path), writeInt(length), the bytes. Start: java -cp target/classes update.UpdateServer <port> <folder>
package update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer {

   public static void main(String[] args) throws Exception {
      final File folder = new File(args[1]);
      HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
      server.createContext("/", (HttpExchange exchange) -> {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         write(new DataOutputStream(bytes), folder, "");
         System.out.println("UPDATE SERVER: " + exchange.getRequestURI() + " length=" + bytes.size());
         exchange.sendResponseHeaders(200, bytes.size());
         OutputStream out = exchange.getResponseBody();
         out.write(bytes.toByteArray());
         out.close();
      });
      server.start();
      System.out.println("UPDATE SERVER: serving " + folder + " on port " + args[0]);
   }

   private static void write(DataOutputStream out, File folder, String prefix) throws java.io.IOException {
      File[] files = folder.listFiles();
      for(int i = 0; files != null && i < files.length; ++i) {
         String path = prefix + "/" + files[i].getName();
         if(files[i].isDirectory()) {
            write(out, files[i], path);
         } else {
            byte[] data = Files.readAllBytes(files[i].toPath());
            out.writeUTF(path);
            out.writeInt(data.length);
            out.write(data);
         }
      }
   }
}
