import java.io.IOException;
import javax.wireless.messaging.MessageConnection;

/**
 * Stand-in for the SMS billing service that the purchase screen sends its messages through. No
 * purchase can be made here: closing the connection reports that nothing was paid, so sendSms
 * returns false and the purchase gate stays in force.
 */
public class XConnection implements MessageConnection {
	public void close() throws IOException {
		throw new IOException("unpaid");
	}
}
