// Stand-in for the vendor SDK wrapper com.oplus.wrapper.os.UserHandle, handing on to android.os.UserHandle.
package com.oplus.wrapper.os;

public class UserHandle {

    public static int myUserId() {
        return android.os.UserHandle.myUserId();
    }
}
