/*
 * Sends one text message to the given number on its own thread and reports the outcome through
 * Game.onSmsSent or Game.onSmsFailed.
 */
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class SmsSender extends Thread {
    private final String number;
    private final String text;

    SmsSender(String number, String text) {
        this.number = number;
        this.text = text;
    }

	public final void run() {
		MessageConnection connection = null;
		try {
			// Any exception from opening, building or sending the message goes to onSmsFailed
			// instead of onSmsSent.
			connection = (MessageConnection)Connector.open("sms://" + number);
			TextMessage textMessage = (TextMessage)connection.newMessage("text");
			textMessage.setPayloadText(text);
			connection.send(textMessage);
			Game.onSmsSent();
        } catch (Exception ex) {
			ex.printStackTrace();
			Game.onSmsFailed();
        } finally {
			// The connection is closed for both outcomes; a close error is only printed and does
			// not change the reported result.
			try {
				if (connection != null) {
					((Connection)connection).close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}

		}
    }
}
