/*
 * Sends a text message over an SMS connection on its own thread and reports the result to the
 * PurchaseCanvas that started it.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class SmsSender2 extends Thread {
    private final PurchaseCanvas owner;
    private final String address;
    private final String payload;
    private final int count;
    
    SmsSender2(final PurchaseCanvas owner, final String address, final String payload, final int count) {
        this.owner = owner;
        this.address = address;
        this.payload = payload;
        this.count = count;
    }
    
    /**
     * Sends the same message count times and reports success only after every send has finished.
     * Any exception reports failure instead. The connection is closed in every case, and an error
     * while closing is only printed and does not change the reported result.
     */
    public final void run() {
        MessageConnection messageConnection = null;
        try {
            messageConnection = (MessageConnection)Connector.open("sms://" + this.address);
            final TextMessage textMessage = (TextMessage)messageConnection.newMessage("text");
            textMessage.setPayloadText(this.payload);
            for (int i = 0; i < this.count; ++i) {
                messageConnection.send(textMessage);
            }
            this.owner.onPurchaseSuccess();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.owner.onPurchaseFailed();
        }
        finally {
            try {
                if (messageConnection != null) {
                    messageConnection.close();
                }
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
            }
        }
    }
}
