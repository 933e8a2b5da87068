// Stand-in for the phone's SMS service: the emulator's Connector opens "sms://" here.
// It sends nothing; it prints "SMS to <address>: <text>".
package org.microemu.cldc.sms;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

   private String address;

   public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
      this.address = name;
      return this;
   }

   public Message newMessage(String type) {
      return new Text();
   }

   public void send(Message message) {
      System.out.println("SMS to " + this.address + ": " + ((Text)message).text);
   }

   public void close() {
   }

   static class Text implements TextMessage {

      String text;

      public void setPayloadText(String text) {
         this.text = text;
      }
   }
}
