/*
 * Builds the list of user apps whose package names are stored in the PermissionContract provider,
 * giving each one a label, a placeholder icon and a summary of how many permission groups it has.
 * refreshApps and reloadApps each run a load on a new thread, guarded by the loading flag, and
 * pass the sorted list to the listener. startIconLoad then fills in real icons on another thread
 * and reports each item through the IconCallback until cancelIconLoad is called. Call setListener
 * before loading and setIconCallback before startIconLoad; without a callback the icon pass does
 * nothing.
 */
package app.list;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.oplus.securitypermission.R;
import com.valberen.sensorcontrol.AccelerationSettingsManger;

import app.pinyin.AppComparators;
import app.permission.suggest.AppDetail;
import app.util.AppIconUtils;
import app.util.PackageUtils;

import permission3.AccelerationPermissionUtils;

import permission.PermissionGroupRegistry;
import permission.control.AppLabelUtil;
import permission.control.PackageInfoUtils;
import permission2.PermissionContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.log.Logger2;

public class AppListLoader {
   private Context context;
   private PackageManager packageManager;
   private Drawable defaultIcon;
   private boolean loading;
   /**
    * Shared by the load threads and the icon thread; the listener receives this same object, which
    * the next load clears and refills.
    */
   private ArrayList<AppInfoItem> apps = new ArrayList<>();
   private IconCallback iconCallback;
   private Thread loadThread;
   /**
    * Set by cancelIconLoad and not cleared in this class, so a later icon pass stops before its
    * first item.
    */
   private boolean cancelled;
   private AppListListener listener;

   public AppListLoader(Context context){
      this.context = context;
      this.packageManager = context.getPackageManager();
      defaultIcon = AppIconUtils.resizeIcon(context,context.getDrawable(R.drawable.permission_control_access_mask));
   }


   private void queryInstalledApps(){
      Cursor appcursor = null;
      try {
         // The selection skips the 'all_app_count' row, so only package rows are read.
         appcursor = context.getContentResolver().query(PermissionContract.CONTENT_URI
            ,new String[]{"pkg_name"},"pkg_name!='all_app_count'",null,null);
         if(appcursor==null){
            return;
         }
         while(appcursor.moveToNext()){
            AppInfoItem item = createAppItem(appcursor.getString(appcursor.getColumnIndex("pkg_name")));
            if(item!=null){
               apps.add(item);
            }
         }
      } catch (Exception e) {
         // An exception ends the loop, but the items added so far are kept and still sorted below.
         Logger2.e(e.getMessage());
      }finally {
         if(appcursor!=null){
            appcursor.close();
         }
      }
      Collections.sort(apps, AppComparators.BY_LABEL);
   }

   private void runIconLoad(){
      loadIcons();
   }

   /**
    * 加载icon，实时更新
    */
   private void loadIcons(){
      if(iconCallback==null){
         return;
      }
      // Iterates over a copy so that a concurrent clear or refill of apps does not disturb the
      // loop; the items are shared, so icons written here appear in the list.
      List<AppInfoItem> temp = new ArrayList<>(apps);
      for(int i =0;i<temp.size();i++){
         // Checked before each item, so a cancel takes effect at the next app.
         if(cancelled){
            return;
         }
         try {
            AppInfoItem appinfo = temp.get(i);
            appinfo.icon = AppIconUtils.getAppIcon(context,appinfo.packageName);
            iconCallback.onIconLoaded(appinfo);
         } catch (Exception e) {
            Logger2.e(e.getMessage());
         }
      }
   }

   private AppInfoItem createAppItem(String pkgname){
       ApplicationInfo info = PackageUtils.getApplicationInfo(pkgname, context);
       // Unknown packages and system apps are left out of the list.
       if(info==null||info.isSystemApp()){
           return null;
       }

       // A disabled app is kept only when AppLabelUtil reports it as frozen.
       if(!info.enabled && !AppLabelUtil.isFrozenApp(info, context)) {
         return null;
       }
      CharSequence title = packageManager.getApplicationLabel(info);
         if ("com.android.packageinstaller".equals(pkgname)){
         if("com.android.packageinstaller".equals(pkgname)){
            title = context.getResources().getString(R.string.uninstall_package);
         }
      }
      // An empty label falls back to the package name; otherwise the label is trimmed.
      AppInfoItem app = new AppInfoItem(TextUtils.isEmpty(title)?pkgname:(title.toString().trim()), pkgname);
      app.icon = defaultIcon;
      app.selectable = false;
       updateItemSummary(app, pkgname);
      return app;
   }

   public void startIconLoad(){
      loadThread = new Thread(()->{
         runIconLoad();
      },"load app icon");
      loadThread.start();
   }

   public void refreshApps(){
      // A call made while a load is running is dropped, not queued.
      synchronized(this){
         if(loading){
            return;
         }
         loading = true;
      }
      new Thread(new Runnable() {
         @Override
         public void run() {
            try {
               // Cleared first so that the list holds only this run's results.
               apps.clear();
               listener.onLoadStart();
               queryInstalledApps();
               listener.onAppsLoaded(apps);
            } catch (Exception e) {
               Logger2.e(e.getMessage());
            } finally {
               // Reset in finally, even after a failure, so the next refresh or reload can start.
               synchronized(AppListLoader.this){
                  loading = false;
               }
            }
         }
      }).start();
   }

   public AppDetail getAppDetail(String pkgname){
      // Always returns null.
      return null;
   }

   public void cancelIconLoad(){
      cancelled = true;
   }

   /**
    * Works like refreshApps but does not call onLoadStart.
    */
   public void reloadApps(){
      synchronized(this){
         if(loading){
            return;
         }
         loading = true;
      }
      new Thread(new Runnable() {
         @Override
         public void run() {
            try {
               apps.clear();
               queryInstalledApps();
               listener.onAppsLoaded(apps);
            } catch (Exception e) {
               Logger2.e(e.getMessage());
            } finally {
               synchronized(AppListLoader.this){
                  loading = false;
               }
            }
         }
      }).start();
   }

   public void updateItemSummary(AppInfoItem eee,String pkgname){
      if(eee==null){
         return;
      }
      PackageInfo pi = PackageInfoUtils.getPackageInfo(context,pkgname);
      // The count is the number of registered permission groups, plus one when acceleration is
      // enabled and the app is accelerated; for example, 3 groups and acceleration give 4.
      int total = 0;
      if(pi!=null){
         ArrayList<String> permlist = PackageInfoUtils.getPermissionNames(context,pi);
         PermissionGroupRegistry registry = new PermissionGroupRegistry(context,permlist);
         registry.loadBasicGroups(permlist,pi);
         registry.addPackageGroups(permlist, pi);
         total = registry.getGroups().size();
      }
   	   if(AccelerationSettingsManger.getInstance().isEnabled()) {
   	      if(AccelerationPermissionUtils.isAccelerated(pi, context)){
               total++;
            }
   	   }
      // total is used both to pick the plural form and as the format argument.
      eee.summary = context.getResources().getQuantityString(
         R.plurals.permissons_summary,total,total);
   }

   public void setIconCallback(IconCallback callback){
      this.iconCallback = callback;
   }

   public void setListener(AppListListener li){
      this.listener = li;
   }

}
