/*
 * Stand-in for JSR 120 (Wireless Messaging API), which no registry serves: a text message, with
 * the members sendSms calls.
 */
package javax.wireless.messaging;

public interface TextMessage {
	void setAddress(String address);

	void setPayloadText(String text);
}
