/*
 * Fixed, unmodifiable list holding one installer package name; callers cannot add entries.
 */
package app.whitelist2;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class InstallerWhiteList {
    public static final List<String> packageInstallerWhiteList = Collections.unmodifiableList(
            Arrays.asList(
                    "com.android.packageinstaller")
    );
}
