/*
 * Holds one static init hook taking a Context; its body is empty.
 */
package app.notice;

import android.content.Context;

public class NoticeInit {

  public static void init(Context context) {}

}
