package br.com.lorsafen.leitor;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The library's scanner screen under this app's own name, which the manifest holds in portrait
 * (scan() names it as the capture activity).
 */
public class PortraitScannerActivity extends CaptureActivity {
}
