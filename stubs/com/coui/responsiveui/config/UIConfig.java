// Stand-in for the COUI responsive-UI library's UIConfig: holds the fold status of the device.
package com.coui.responsiveui.config;

public class UIConfig {
    public enum Status {
        FOLD, UNFOLD, UNKNOWN
    }
}
