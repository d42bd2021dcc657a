/*
 * Builds a letter index over an already sorted list of app entries and scrolls a RecyclerView to a
 * letter's first row when the touch search bar reports a key. The constructor walks the entries
 * once and gives each run of equal section letters a label, a count and the position of its first
 * entry. onKey later reads that position back from indexMap. All '#' entries share one section
 * wherever they appear; labels are upper case while indexMap keys are lower case, so lookups
 * lowercase the key first.
 */
package lockscreen;

import android.text.TextUtils;
import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import com.coui.appcompat.touchsearchview.COUITouchSearchView;

import app.pinyin.PinyinUtil;

import java.util.ArrayList;
import java.util.HashMap;

import model.AppEntry;

public class AlphabetIndexer implements COUITouchSearchView.TouchSearchActionListener {
  /**
   * Maps a lowercase section letter to the list position of the first entry in that section; '#'
   * maps to its first occurrence only.
   */
  private final HashMap<String, Integer> indexMap;
  private final ArrayList<? extends AppEntry> entries;
  /**
   * Stays null until the first '#' entry is seen; onKey uses its emptiness to decide where "#"
   * scrolls.
   */
  private String hashKey;
  private ArrayList<String> sectionLabels;
  private ArrayList<Integer> sectionCounts;
  private final RecyclerView recyclerView;
  /**
   * Added to every target position before scrolling; it is set to 1 and not changed anywhere here.
   */
  private int scrollOffset;

  public AlphabetIndexer(RecyclerView recyclerView, ArrayList<? extends AppEntry> entries) {
    this.indexMap = new HashMap<>();
    this.sectionLabels = new ArrayList<>();
    this.sectionCounts = new ArrayList<>();
    scrollOffset = 1;
    this.recyclerView = recyclerView;
    this.entries = entries;
    this.hashKey = null;
    if (entries != null) {
      int size = entries.size();
      Log.d("LockScreenInterceptListFragment", "mEntries size = " + size);
      // '0' serves both as "no section yet" and as the getSectionChar result that makes the
      // section come from the first character of the name's pinyin.
      char lastSection = '0';
      for (int i = 0; i < size; i++) {
        AppEntry entry = entries.get(i);
        if (entry != null) {
          char section = entry.getSectionChar();
          if (section == '0') {
            String fullPinyin = PinyinUtil.toPinyin(entry.getName());
            section = fullPinyin.charAt(0);
          }
          section = Character.toLowerCase(section);
          // '#' entries do not update lastSection, so a '#' between two 'a' entries leaves the 'a'
          // run unbroken. Example: sections a, a, b give labels [A, B], counts [2, 1] and indexMap
          // {a=0, b=2}.
          if (section == '#') {
            if (this.hashKey == null) {
              this.hashKey = "#";
              this.indexMap.put(String.valueOf(section), i);
              this.sectionLabels.add(String.valueOf(Character.toUpperCase(section)));
              this.sectionCounts.add(1);
            } else {
              incrementCount('#');
            }
          } else if (section != lastSection) {
            this.indexMap.put(String.valueOf(section), i);
            this.sectionLabels.add(String.valueOf(Character.toUpperCase(section)));
            this.sectionCounts.add(1);
            lastSection = section;
          } else {
            incrementCount(section);
          }
        }
      }
    }
  }

  /**
   * Finds the section by its upper-case label and raises its count by one; the remove-then-add
   * keeps the list order. If the label is absent nothing changes.
   */
  private void incrementCount(char section) {
    int index = this.sectionLabels.indexOf(String.valueOf(Character.toUpperCase(section)));
    if (index >= 0 && index < this.sectionLabels.size()) {
      int count = this.sectionCounts.get(index) + 1;
      this.sectionCounts.remove(index);
      this.sectionCounts.add(index, count);
    }
  }

  public String getLabel(int i) {
    // An out-of-range index yields the empty string instead of throwing.
    String label = (i < 0 || i >= sectionLabels.size()) ? "" : sectionLabels.get(i);
    return label.toLowerCase();
  }

  public int getSectionCount() {
    return this.sectionLabels.size();
  }

  public HashMap<String, Integer> getIndexMap() {
    return indexMap;
  }

  public int getTotalCount() {
    return this.indexMap.values().stream().mapToInt(Integer::intValue).sum();
  }

  @Override
  public void onKey(CharSequence key) {
    Log.d("LockScreenInterceptListFragment", "onKey, key = " + key);
    int position = -1;
    // "*" goes to the top, and "#" goes to the first '#' entry or, when there is none, to the last
    // entry. Any other key uses its first character lowercased, so "B" finds "b" at 2 and scrolls
    // to 3. A key with no section leaves position at -1, and nothing scrolls.
    if (key.equals("*")) {
      position = 0;
    } else if (key.equals("#")) {
      if (this.entries != null) {
        if (TextUtils.isEmpty(this.hashKey)) {
          position = this.entries.size() - 1;
        } else {
          Integer pos = this.indexMap.get(this.hashKey);
          if (pos != null) {
            position = pos;
          }
        }
      }
    } else if (key.length() > 0) {
      String indexKey = String.valueOf(Character.toLowerCase(key.charAt(0)));
      Integer pos = this.indexMap.get(indexKey);
      if (pos != null) {
        position = pos;
        Log.i("LockScreenInterceptListFragment", "value=" + pos + " pos=" + position);
      }
    }
    RecyclerView view = this.recyclerView;
    if (view != null && position > -1) {
      try {
        // Any exception from the scroll is printed rather than passed back to the touch search
        // bar.
        view.smoothScrollToPosition(position + this.scrollOffset);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void onLongKey(CharSequence key) {
    Log.d("LockScreenInterceptListFragment", "onLongKey, key = " + key);
  }

  @Override
  public void onNameClick(CharSequence key) {
    Log.d("LockScreenInterceptListFragment", "onNameClick, charSequence = " + key);
  }
}
