// Stand-in for the WMA (JSR 120) API: just the member PharoMidlet.sendSms calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {

   void setPayloadText(String text);
}
