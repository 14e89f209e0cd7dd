/*
 * Stand-in for the SMS fee service, a billing service that is not rebuilt here. It sends nothing
 * and reads no resource: every send answers unpaid until a test's own code sets paid.
 */
import javax.microedition.midlet.MIDlet;

public class ImageLoader {

    /** Whether sends succeed. Starts unpaid; nothing in the game sets it. */
    public static boolean paid = false;

    public ImageLoader(MIDlet midlet, String path) {
    }

    /** Sends the fee message of this stage; true when it went through. */
    public boolean sendMessage(int stage, boolean flag) {
        return paid;
    }
}
