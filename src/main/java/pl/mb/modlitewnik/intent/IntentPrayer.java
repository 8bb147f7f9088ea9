package pl.mb.modlitewnik.intent;

/**
 * One intention as IntentDB stores it. id is the local row id and ids the server's, -1 while
 * unknown; send holds the bits of the changes still to be sent.
 */
public class IntentPrayer {
    public long id = -1;
    public long ids = -1;
    public String title;
    public String content;
    public boolean user = false;
    public boolean vote = false;
    public boolean spam = false;
    public boolean read = false;
    public int prayers = 0;
    public int send = 0;
    public String dc;
    public String dm;
    public boolean download = false;
}
