/*
 * Constant upper-case image and video extension lists, without dots, that FileSystemUtils matches
 * against, plus a fixed switch that selects the separate storage root for user 999.
 */
package app.recycler;

import java.util.Arrays;
import java.util.List;

public class MediaExtensions {
    public static final boolean enabled = true;
    public static final List<String> IMAGE_EXTENSIONS = Arrays.asList("JPG", "JPEG", "GIF", "PNG",
            "BMP", "WBMP", "WEBP", "HEIF", "HEIC", "JPE", "DNG", "CR2", "NEF", "NRW", "ARW", "RW2",
            "ORF", "RAF", "PEF", "SRW");
    public static final List<String> VIDEO_EXTENSIONS = Arrays.asList("MPEG", "MPG", "MP4", "M4V",
            "MOV", "3GP", "3GPP", "3G2", "3GPP2", "MKV", "WEBM", "TS", "AVI", "WMV", "ASF", "M2TS",
            "F4V", "FLV", "DIVX");
}
