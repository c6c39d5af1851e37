// STAND-IN for the carrier's SMS centre, which can't be had here. Not part of the suite jar.
// MicroEmulator loads it with the start option "--impl SmsCentre"; it serves sms:// connections,
// and send delivers a text message by printing its address and text on the emulator's console.
import java.util.Date;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public final class SmsCentre extends ConnectorAdapter implements ImplementationInitialization {

	public final void registerImplementation(Map parameters) {
		ImplFactory.registerGCF("sms", this);
	}

	public final void notifyMIDletStart() { }

	public final void notifyMIDletDestroyed() { }

	public final Connection open(String name, int mode, boolean timeouts) {
		return new SmsConnection(name);
	}

	private static final class SmsConnection implements MessageConnection {
		private final String address;

		SmsConnection(String address) {
			this.address = address;
		}

		public final Message newMessage(String type) {
			return new Sms(address);
		}

		public final Message newMessage(String type, String address) {
			// Gives null here, unlike WMA, which returns a message for that address.
			return null;
		}

		public final void send(Message m) {
			System.out.println("SMS to " + m.getAddress() + ": " + ((TextMessage)m).getPayloadText());
		}

		public final void close() { }

		public final int numberOfSegments(Message m) {
			return 0;
		}

		public final Message receive() {
			return null;
		}

		public final void setMessageListener(MessageListener l) { }
	}

	private static final class Sms implements TextMessage {
		private final String address;
		private String text;

		Sms(String address) {
			this.address = address;
		}

		public final String getAddress() {
			return address;
		}

		/**
		 * Ignored here, unlike WMA, which sets the address.
		 */
		public final void setAddress(String address) { }

		public final String getPayloadText() {
			return text;
		}

		public final void setPayloadText(String text) {
			this.text = text;
		}

		public final Date getTimestamp() {
			return null;
		}
	}
}
