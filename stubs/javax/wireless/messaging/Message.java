// Stand-in for the WMA (JSR 120) API: the message that a MessageConnection sends.
package javax.wireless.messaging;

public interface Message {
}
