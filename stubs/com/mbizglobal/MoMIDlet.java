// Stand-in for the billing SDK's base MIDlet; not the SDK's code. It answers unpaid: the mode is
// -1 until a purchase SMS was sent and 0 after it, and it never sets the full mode (1) itself;
// every unlock code is refused. Sending hands on to the game's own SMS and HTTP helpers.
package com.mbizglobal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.HttpSender;
import unnamed.SmsReceiver;
import unnamed.SmsSender;
import unnamed.SmsSender2;

public abstract class MoMIDlet extends MIDlet {
    public static final int SUWON_GSM_XE = 1;
    public static final int GUMI_GSM_XE = 2;
    public static final int GUMI_GSM_XX = 3;
    public static final int SUWON_GSM_XA = 4;
    public static final int SUWON_GSM_XB = 5;
    private static final String[] PLATFORMS = {"SUWON_GSM_XE", "GUMI_GSM_XE", "GUMI_GSM_XX", "SUWON_GSM_XA", "SUWON_GSM_XB"};

    // billing types: the phone maker's SMS API, the messaging API (WMA), HTTP
    private static final int BILL_SMS = 0;
    private static final int BILL_WMA = 1;
    private static final int BILL_HTTP = 2;
    // name, price, languages, billing type, SMS address
    private static final Object[][] COUNTRIES = {
        {"United Kingdom", "GBP 3.00", new String[]{"English"}, new Integer(BILL_WMA), "84001"},
        {"France", "EUR 3.00", new String[]{"Fran\u00e7ais"}, new Integer(BILL_SMS), "84002"},
        {"Switzerland", "CHF 4.00", new String[]{"Deutsch", "Fran\u00e7ais"}, new Integer(BILL_WMA), "84003"},
        {"Germany", "EUR 2.99", new String[]{"Deutsch"}, new Integer(BILL_HTTP), null},
    };
    private static final String STORE = "MoBilling";

    // true while no send is under way
    public static boolean ready = true;
    public int languageIndex;
    private int platform;

    public int getPlatform() {
        String name = getAppProperty("Platform");
        for (int i = 0; i < PLATFORMS.length; i++)
            if (PLATFORMS[i].equals(name))
                return i + 1;
        return 0;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public int getGameMode() {
        return load()[0];
    }

    public void setGameMode(int mode) {
        save(mode, load()[1]);
    }

    public String[] getCountryList() {
        return column(0);
    }

    public String[] getPriceList() {
        return column(1);
    }

    public String[] getCountryLanguage(int country) {
        return (String[]) COUNTRIES[country][2];
    }

    public int getBillingType(int country) {
        return ((Integer) COUNTRIES[country][3]).intValue();
    }

    // there is no billing server here: every code is refused, and the try is counted
    public boolean checkPin(String pin) {
        int[] kept = load();
        save(kept[0], kept[1] + 1);
        return false;
    }

    public int getInputAccount() {
        return load()[1];
    }

    public void format() {
        save(-1, 0);
    }

    public void send(int type, int country) {
        if (!ready)
            return;
        ready = false;
        int billing = getBillingType(country);
        if (billing == BILL_HTTP) {
            // each address is also the name its status is shown under
            String[] urls = split(getAppProperty("Billing-URLs"));
            final HttpSender sender = new HttpSender(urls, urls, Display.getDisplay(this));
            new Thread(new Runnable() {
                public void run() {
                    sender.run();
                    ready = true;
                }
            }).start();
            return;
        }
        String address = (String) COUNTRIES[country][4];
        String text = "BUY " + getAppProperty("MIDlet-Name");
        if (billing == BILL_SMS)
            new Thread(new SmsSender(address, text, this)).start();
        else
            new Thread(new SmsSender2(address, (String) COUNTRIES[country][0], text, this)).start();
        new Thread(new SmsReceiver(getAppProperty("SMS-Port"), this)).start();
    }

    public abstract void smsSendEnd(String result);

    public abstract void smsReceiveEnd(String source, String message);

    public abstract void sendingSMS();

    public abstract void eventAction(int event, String data);

    private String[] column(int index) {
        String[] values = new String[COUNTRIES.length];
        for (int i = 0; i < values.length; i++)
            values[i] = (String) COUNTRIES[i][index];
        return values;
    }

    private static String[] split(String list) {
        Vector parts = new Vector();
        int start = 0;
        list = list.trim() + " ";
        for (int i = 0; i < list.length(); i++) {
            if (list.charAt(i) == ' ') {
                if (i > start)
                    parts.addElement(list.substring(start, i));
                start = i + 1;
            }
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    // the mode and the count of refused codes, kept across starts
    private int[] load() {
        int[] kept = {-1, 0};
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                kept[0] = in.readInt();
                kept[1] = in.readInt();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("billing store error: " + e);
        }
        return kept;
    }

    private void save(int mode, int tries) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(mode);
            out.writeInt(tries);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("billing store error: " + e);
        }
    }
}
