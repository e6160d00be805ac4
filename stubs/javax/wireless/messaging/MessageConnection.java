/*
 * Stand-in for JSR 120 (Wireless Messaging API), which no registry serves: the connection type
 * sendSms casts to. It is a Connection, so close() comes from there.
 */
package javax.wireless.messaging;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
}
