import javax.wireless.messaging.TextMessage;

/**
 * Stand-in for a purchase message of the SMS billing service: it holds the address and text that
 * sendSms gives it. Sending is answered by XConnection, which refuses.
 */
public class XMessage implements TextMessage {
	public String address;
	public String payloadText;

	public void setAddress(String address) {
		this.address = address;
	}

	public void setPayloadText(String text) {
		payloadText = text;
	}
}
