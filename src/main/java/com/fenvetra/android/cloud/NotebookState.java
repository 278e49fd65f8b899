package com.fenvetra.android.cloud;

import java.io.Serializable;

/**
 * Keeps track of the state of the webview content contained in a notebook tab.
 * The following data factors into the current state:
 * <ul>
 *     <li><b>The Notebook scroll position top.</b> The top position of the WebView's
 *     scroll as it is currently.</li>
 *     <li><b>The magnification of the Notebook.</b> How much to magnify the WebView.</li>
 *     <li><b>The Notebook/tab unique universal id.</b> The uuId for the notebook/tab.</li>
 *
 * </ul>
 */
public class NotebookState implements Serializable {
	
	/**
	 * The saved webview content scroll y (top position).
	 */
	public int scrollPositionTop;
	
	/**
	 * The webview magnification for pinching.
	 */
	public float magnification;
	
	/**
	 * The Notebook/tab uuId, Same as the tab unique id.
	 */
	public String uuId;
	
	/**
	 * Initializes the default constructor.
	 * @param scrollPositionTop The current top position of the webpage scroll. 
	 * @param magnification The current magnification of the webpage.
	 * @param uuId The Notebook/tab uuId.
	 */
	public NotebookState(int scrollPositionTop, float magnification, String uuId) {
		// Values are stored unchecked. A zero or negative magnification or scroll position passes
		// through as given, so any clamping has to happen where the state is restored.
		this.uuId = uuId;
		this.scrollPositionTop = scrollPositionTop;
		this.magnification = magnification;
	}
}
