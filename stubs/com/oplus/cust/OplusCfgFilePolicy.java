// Stand-in for the vendor framework's com.oplus.cust.OplusCfgFilePolicy: finds a config file in this host's system partitions.
package com.oplus.cust;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OplusCfgFilePolicy {

    /** Every existing <partition>/<dir><name>; type is the vendor's lookup mode. */
    public static List<File> getCfgFileList(String name, String dir, int type) {
        File[] roots = {Environment.getRootDirectory(), Environment.getSystemExtDirectory(),
                Environment.getProductDirectory(), Environment.getVendorDirectory(),
                Environment.getOdmDirectory(), Environment.getOemDirectory()};
        List<File> files = new ArrayList<>();
        for (File root : roots) {
            File file = new File(root, dir + name);
            if (file.isFile()) {
                files.add(file);
            }
        }
        return files;
    }
}
