package model;

import android.app.usage.UsageStats;
import android.text.TextUtils;

import app.pinyin.PinyinUtil;

/**
 * One app in a list: package name and label, plus the privacy-protect masks, the usage stats used
 * for sorting and the requested flag of the app page.
 */
public class AppEntry {
    public String packageName;
    public boolean requested;
    private String label;
    private int allowedMask;
    private int currentMask;
    private UsageStats usageStats;

    public AppEntry() {
    }

    public AppEntry(String label, String packageName) {
        this.label = label;
        this.packageName = packageName;
    }

    /**
     * allowedMask holds the protect bits the app can use, currentMask the bits switched on now.
     */
    public AppEntry(String label, String packageName, int allowedMask, int currentMask) {
        this(label, packageName);
        this.allowedMask = allowedMask;
        this.currentMask = currentMask;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getName() {
        return label;
    }

    public String getTitle() {
        return label;
    }

    public void setTitle(String title) {
        this.label = title;
    }

    /**
     * First pinyin letter of the label, or '0' when the label is empty or its first character has
     * no pinyin (e.g. a Latin letter).
     */
    public char getSectionChar() {
        if (TextUtils.isEmpty(label)) {
            return '0';
        }
        return PinyinUtil.getFirstPinyinChar(label.charAt(0));
    }

    public int getAllowedMask() {
        return allowedMask;
    }

    public int getCurrentMask() {
        return currentMask;
    }

    public void setCurrentMask(int currentMask) {
        this.currentMask = currentMask;
    }

    /**
     * The protect state of the app, which is its current mask; 0 means off.
     */
    public int getPermissionState() {
        return currentMask;
    }

    public UsageStats getUsageStats() {
        return usageStats;
    }

    public void setUsageStats(UsageStats usageStats) {
        this.usageStats = usageStats;
    }
}
