package com.lin.voiplab.esystem;

/**
 * Reads the Google Maps Directions replies the same way as DownloadFile.
 */
public class DownloadFile2 extends DownloadFile {
}
