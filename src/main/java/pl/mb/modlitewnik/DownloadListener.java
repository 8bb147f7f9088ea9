/*
 * Callbacks for when a download starts and ends; the end call reports three flags.
 */
package pl.mb.modlitewnik;

interface DownloadListener {
	public void startDownload();
	public void endDownload(boolean ok, boolean send, boolean refresh);
}
