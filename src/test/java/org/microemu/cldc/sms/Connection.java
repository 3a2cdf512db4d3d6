package org.microemu.cldc.sms;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Test-only "sms" scheme for MicroEmulator's Connector (it looks up org.microemu.cldc.SCHEME.Connection).
 * While sending is on, a send succeeds and its address and text are kept; otherwise open fails as on a
 * host without SMS. The javax.wireless.messaging types are the same classes in the MIDlet's loader.
 */
public class Connection implements ClosedConnection {
	public static volatile boolean sending;
	public static volatile String address;
	public static volatile String text;

	public javax.microedition.io.Connection open(final String name) throws IOException {
		if (!sending) {
			throw new ConnectionNotFoundException(name);
		}
		return new MessageConnection() {
			public Message newMessage(String type) {
				return new Text();
			}

			public void send(Message msg) {
				address = name;
				text = ((Text) msg).payload;
			}

			public void close() {
			}
		};
	}

	private static class Text implements TextMessage {
		String payload;

		public void setPayloadText(String data) {
			payload = data;
		}
	}
}
