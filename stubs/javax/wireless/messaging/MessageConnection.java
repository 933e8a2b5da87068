// Stand-in for the WMA (JSR 120) API, which neither the emulator nor Maven Central provides:
// just the members PharoMidlet.sendSms calls.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

   Message newMessage(String type);

   void send(Message message) throws IOException;
}
