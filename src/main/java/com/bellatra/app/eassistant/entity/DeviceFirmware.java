package com.bellatra.app.eassistant.entity;

/**
 * The bundled firmware description, read by Gson from assets/firmware/update.json.
 */
public class DeviceFirmware {
    public float appVersion;
    public float bootloaderSupportVersion;
}
