/*
 * Sends one text SMS through the Samsung SM and SMS classes on whatever thread runs it, and
 * reports the outcome to the MIDlet. run first checks by reflection that com.samsung.util.SM
 * exists; if it doesn't, it still calls sendingSMS and smsSendEnd without sending anything.
 * Otherwise it builds an SM with the address and text, calls SMS.send, sets MoMIDlet.ready and
 * calls smsSendEnd. If sending throws, ready is still set and event 2 reports the exception text,
 * prefixed with a space, through eventAction.
 */
package unnamed;

import com.mbizglobal.MoMIDlet;
import com.samsung.util.SM;
import com.samsung.util.SMS;

public final class SmsSender implements Runnable {
    private String address = "";
    public MoMIDlet midlet;
    private String text;

    public SmsSender(String address, String text, MoMIDlet midlet) {
        this.text = text;
        this.address = address;
        this.midlet = midlet;
    }

    @Override // java.lang.Runnable
    public final void run() {
        System.out.println(new StringBuffer().append("SAMSMS send: address-").append(this.address).append(",txt-").append(this.text).toString());
        try {
            Class.forName("com.samsung.util.SM");
        } catch (Exception e) {
            // no Samsung SMS API available: report the message as sent
            this.midlet.sendingSMS();
            this.midlet.smsSendEnd(this.text);
            return;
        }
        try {
            SM msg = new SM();
            msg.setDestAddress(this.address);
            msg.setData(this.text);
            this.midlet.sendingSMS();
            SMS.send(msg);
            MoMIDlet.ready = true;
            this.midlet.smsSendEnd(this.text);
        } catch (Exception e) {
            MoMIDlet.ready = true;
            this.midlet.eventAction(2, new StringBuffer().append(" ").append(e).toString());
        }
    }
}
