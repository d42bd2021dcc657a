package search;

import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import com.coui.appcompat.touchsearchview.COUITouchSearchView;

import app.pinyin.PinyinUtil;

/**
 * Index keys for a list whose items are shown by label: each item's key is the upper-case first
 * letter of its label (of the pinyin for a Chinese label), "#" for anything else. Touching a key on
 * the index bar scrolls the list to the first item with that key.
 */
public class SearchHelper implements COUITouchSearchView.TouchSearchActionListener {
    private static final String[] INDEX_KEYS = {"*", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
            "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private final ListView listView;
    /** The key of each item, in list order. */
    private final List<String> keyList = new ArrayList<>();

    public SearchHelper(ListView listView, List<Object> items) {
        this.listView = listView;
        PackageManager pm = listView.getContext().getPackageManager();
        for (Object item : items) {
            CharSequence label = item instanceof PackageItemInfo ? ((PackageItemInfo) item).loadLabel(pm) : String.valueOf(item);
            keyList.add(keyOf(label));
        }
    }

    private static String keyOf(CharSequence label) {
        if (TextUtils.isEmpty(label)) {
            return "#";
        }
        char first = label.charAt(0);
        if (first >= 0x80) {
            first = PinyinUtil.getFirstPinyinChar(first);
        }
        first = Character.toUpperCase(first);
        return first >= 'A' && first <= 'Z' ? String.valueOf(first) : "#";
    }

    public List<String> getKeyList() {
        return keyList;
    }

    public CharSequence[] getIndexKeys() {
        return INDEX_KEYS;
    }

    /** The index keys that at least one item has, in index order. */
    public CharSequence[] getVisibleKeys() {
        List<String> visible = new ArrayList<>();
        for (String key : INDEX_KEYS) {
            if (keyList.contains(key)) {
                visible.add(key);
            }
        }
        return visible.toArray(new CharSequence[0]);
    }

    @Override
    public void onKey(CharSequence key) {
        int position = keyList.indexOf(String.valueOf(key));
        if (position >= 0) {
            listView.setSelection(position);
        }
    }

    @Override
    public void onLongKey(CharSequence key) {
        onKey(key);
    }

    @Override
    public void onNameClick(CharSequence key) {
        onKey(key);
    }
}
