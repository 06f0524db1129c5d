/** Stand-in for the camera SDK's DSP settings dialog; the app only declares a field of this type. */
package android.goscam.media;

public class DSPSettingsDialog {
}
