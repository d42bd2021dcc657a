package app.pinyin;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the PinyinDictGroup tables from the pinyin4j library (com.belerweb:pinyin4j): for each
 * char of one span of PinyinUtil.codeRanges, the entry {code, pinyin} with the char's first
 * reading, lower case and without tone, e.g. {20013, "zhong"} for 中.
 */
final class Pinyin4jDict {
    private Pinyin4jDict() {
    }

    /**
     * Entries of span `group`, ascending by code as PinyinUtil.binarySearch needs; chars that
     * pinyin4j has no reading for are left out.
     */
    static Object[][] group(int group) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        int[] span = PinyinUtil.codeRanges[group];
        List<Object[]> entries = new ArrayList<>();
        for (int code = span[0]; code <= span[1]; code++) {
            String[] readings;
            try {
                readings = PinyinHelper.toHanyuPinyinStringArray((char) code, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                throw new IllegalStateException(e);
            }
            if (readings != null && readings.length > 0) {
                entries.add(new Object[] { code, readings[0] });
            }
        }
        return entries.toArray(new Object[0][]);
    }
}
