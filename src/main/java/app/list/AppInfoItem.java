package app.list;

import android.graphics.drawable.Drawable;

import model.AppEntry;

/**
 * Row model for the app list. The icon is replaced asynchronously after creation.
 */
public class AppInfoItem extends AppEntry{
   public boolean selectable;
   public boolean enabled;
   public String summary;
   public Drawable icon;
   public int count;
   /** Cleared when the page resets its entries; read when an app comes back from its permission page. */
   public boolean requested;

   public AppInfoItem(String label,String packageName){
      super(label,packageName);
   }

   public int getCount() {
      return count;
   }

   public boolean isEnabled() {
      return enabled;
   }

   public void setCount(int count) {
      this.count = count;
   }
}
