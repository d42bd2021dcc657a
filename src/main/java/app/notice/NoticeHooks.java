/*
 * Static prepare, release and refresh hooks that take a Context; all three bodies are empty.
 */
package app.notice;

import android.content.Context;

public class NoticeHooks {

  public static void prepare(Context context) {

  }

  public static void release(Context context) {

  }

  public static void refresh(final Context context) {

  }

}
