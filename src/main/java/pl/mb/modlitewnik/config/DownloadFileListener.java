/*
 * Callback that receives the downloaded text once a DownloadFile task finishes.
 */
package pl.mb.modlitewnik.config;

public interface DownloadFileListener {
    public void onDownloadFile(String s);
}
