/*
 * Static counters that IntentWork.download() fills from the server reply and powiadom() reads: new
 * intentions and those addressed to this user.
 */
package pl.mb.modlitewnik.work;

public class IntentInfo {
    public static int intent,forme;

    public static void clear()
    {
        intent=0;forme=0;
    }
}
