// Stand-in for the phone's messaging API (WMA, JSR 120): only the members the game calls.
package javax.wireless.messaging;

public interface Message {
    String getAddress();
}
