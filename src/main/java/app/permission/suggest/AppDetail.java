package app.permission.suggest;

/**
 * Details of one app for the app list. AppListLoader.getAppDetail has none to give yet and
 * returns null.
 */
public class AppDetail {
}
