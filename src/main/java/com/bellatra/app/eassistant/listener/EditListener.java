package com.bellatra.app.eassistant.listener;

/**
 * Told by the member edit and import screens when their work is done.
 */
public interface EditListener {
    /**
     * @param leave true when the host screen should close
     */
    void onEditDone(boolean leave);

    void onImportDone();
}
