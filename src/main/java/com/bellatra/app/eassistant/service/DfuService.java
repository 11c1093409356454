package com.bellatra.app.eassistant.service;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The service that DeviceFirmwareUpdateActivity starts to update a badge's firmware.
 */
public class DfuService extends DfuBaseService {
}
