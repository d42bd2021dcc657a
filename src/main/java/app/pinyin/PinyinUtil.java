/*
 * Converts Chinese characters to pinyin by looking up each character's UTF-16 code in static
 * dictionary tables. The public methods split text into single characters and pass them to
 * findEntry. findEntry rejects codes outside startCode..endCode, checks the surname dictionary
 * first when PinyinConfig.nameMode is set, then picks one of 51 code ranges and binary-searches
 * the matching PinyinDictGroup table. Entries are Object arrays whose slot 0 is the Integer code
 * and slot 1 the pinyin, and every miss returns the shared notFound array. Nothing is cached, so
 * each lookup reads nameMode afresh.
 */
package app.pinyin;

import android.text.TextUtils;
import android.util.Log;

public class PinyinUtil {
	/**
	 * 获得字符对应拼音的首个字符，找不到拼音时返回 '0'
	 */
	public static char getFirstPinyinChar(char str) {

		// A space or a character with no dictionary entry gives null here, so it falls through to
		// '0'; for a found entry only the first letter of its pinyin is returned.
		String pinyin = PinyinUtil.getPinyin(String.valueOf(str));
		if (!TextUtils.isEmpty(pinyin) && pinyin.length() > 0) {
			return pinyin.charAt(0);
		}
		return '0';
	}

	/**
	 * startCode and endCode bound the codes findEntry will look up; they equal the low end of the
	 * first range and the high end of the last range in codeRanges.
	 */
	static int startCode = 12295;
	static int endCode = 63865;
	static String separator = " ";
	/**
	 * Slot 1 is null so toPinyin can fall back to the raw character, and getPinyin compares
	 * against this exact instance, so misses must return it rather than an equal array.
	 */
	static Object[] notFound = new Object[] { -1, null, null };
	/**
	 * Ranges are contiguous and ascending, and range index i selects PinyinDictGroup i in
	 * findEntry's switch, so adding or splitting a range needs a matching case and table. For
	 * example, code 20386 lies in {20386, 20801} at index 1 and is searched in PinyinDictGroup1.
	 */
	static int[][] codeRanges = new int[][] { new int[] { 12295, 20385 }, new int[] { 20386, 20801 }, new int[] { 20802, 21224 }, new int[] { 21225, 21642 }, new int[] { 21643, 22063 }, new int[] { 22064, 22480 }, new int[] { 22481, 22897 }, new int[] { 22898, 23313 }, new int[] { 23314, 23729 }, new int[] { 23730, 24146 }, new int[] { 24147, 24562 }, new int[] { 24563, 24979 }, new int[] { 24980, 25395 }, new int[] { 25396, 25811 }, new int[] { 25812, 26228 }, new int[] { 26229, 26649 }, new int[] { 26650, 27067 }, new int[] { 27068, 27483 }, new int[] { 27484, 27900 }, new int[] { 27901, 28316 }, new int[] { 28317, 28732 }, new int[] { 28733, 29149 }, new int[] { 29150, 29566 }, new int[] { 29567, 29989 }, new int[] { 29990, 30406 }, new int[] { 30407, 30823 }, new int[] { 30824, 31240 }, new int[] { 31241, 31657 }, new int[] { 31658, 32073 }, new int[] { 32074, 32490 }, new int[] { 32491, 32907 }, new int[] { 32908, 33324 }, new int[] { 33325, 33741 }, new int[] { 33742, 34158 }, new int[] { 34159, 34576 }, new int[] { 34577, 34993 }, new int[] { 34994, 35410 }, new int[] { 35411, 35826 }, new int[] { 35827, 36242 }, new int[] { 36243, 36658 }, new int[] { 36659, 37075 }, new int[] { 37076, 37491 }, new int[] { 37492, 37908 }, new int[] { 37909, 38325 }, new int[] { 38326, 38744 }, new int[] { 38745, 39160 }, new int[] { 39161, 39576 }, new int[] { 39577, 39992 }, new int[] { 39993, 40408 }, new int[] { 40409, 40824 }, new int[] { 40825, 63865 } };

	/**
	 * 获得字符串的第一个字符对应的拼音
	 */
	public static String getPinyin(String str) {
		try {
			// Null or empty input returns null; for a longer string only its first char is looked
			// up.
			if (TextUtils.isEmpty(str) || str.length() < 1) {
				return null;
			}
			String s = str.substring(0, 1);
			if (separator.equals(s)) {
				return null;
			}
			Object[] ret = findEntry(s);
			if (ret == notFound) {
				return null;
			} else {
				// Concatenating with "" turns the slot-1 object into a String.
				return ret[1] + "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 汉字转换为汉语拼音，找不到拼音的字符原样保留，空格丢弃
	 */
	public static String toPinyin(String words) {
		if (null == words) {
			return null;
		}
		StringBuilder des = new StringBuilder();
		// Works one UTF-16 char at a time and joins the pinyin pieces with no separator. For "a
		// b", 'a' has code 97, below startCode, so it stays "a"; the space is skipped; the result
		// is "ab".
		for (int i = 0; i < words.length(); i++) {
			String c = words.substring(i, i + 1);
			if (!separator.equals(c)) {
				Object[] ret = findEntry(c);
				// No null check on ret is needed because findEntry returns either a dictionary
				// entry or notFound.
				Object pinyin = ret[1];
				if (null == pinyin) {
					pinyin = c;
				}
				des.append(pinyin);
			}
		}
		return des.toString();
	}

	/**
	 * 二分检索寻找拼音Object[]
	 * 
	 * @param num
	 *            查找数字
	 * @param ca
	 *            查找数组
	 * @return 找到的条目，未找到时返回 notFound
	 */
	private static Object[] binarySearch(int num, Object[][] ca) {
		// Requires ca sorted ascending by its slot-0 codes; an empty table gives maxIndex -1, so
		// the loop is skipped and notFound is returned.
		int minIndex = 0, maxIndex = ca.length - 1;
		int midIndex;
		Object[] modObj = null;
		int modNum = 0;
		while (minIndex <= maxIndex) {
			// Both indices are non-negative and below the table length, so their sum cannot
			// overflow before the shift halves it.
			midIndex = (minIndex + maxIndex) >> 1;
			modObj = ca[midIndex];
			modNum = (Integer) modObj[0];// 取出数字
			// If a table repeats a code, whichever copy the halving reaches first is returned.
			if (num == modNum) {// 首先命中便返回
				return modObj;
			} else if (num < modNum) {
				maxIndex = midIndex - 1;
			} else {
				minIndex = midIndex + 1;
			}
		}
		return notFound;
	}

	private static Object[] findEntry(String source) {
		int c = getCharCode(source);
		// Out-of-range codes, such as ASCII letters and digits, skip both the surname and the
		// general dictionaries.
		if (c < startCode || c > endCode) {// 非汉字
			return notFound;
		}
		// Surname entries take priority over the general tables; a surname miss only logs a
		// warning and continues to the range lookup below.
		if (PinyinConfig.nameMode) {
			// 姓的多音字支持
			Object[] firstELement = PinyinUtil.linearSearch(c, NameDict.entries);
			if (firstELement != notFound) {
				return firstELement;
			} else {
				Log.w(PinyinConfig.TAG, "use Name mode, but can't find Name Pinyin in Name Dict-->" + source);
			}
		}

		int cr = -1;
		// Scans the ranges in order and stops at the first that contains c; since the ranges don't
		// overlap, at most one can match.
		for (int i = 0; i < PinyinUtil.codeRanges.length; i++) {
			int ar[] = PinyinUtil.codeRanges[i];
			if (c >= ar[0] && c <= ar[1]) {
				cr = i;
				break;
			}
		}

		Object[] rObj = null;
		switch (cr) {
		case 0:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup0.entries);
			break;
		case 1:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup1.entries);
			break;
		case 2:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup2.entries);
			break;
		case 3:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup3.entries);
			break;
		case 4:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup4.entries);
			break;
		case 5:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup5.entries);
			break;
		case 6:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup6.entries);
			break;
		case 7:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup7.entries);
			break;
		case 8:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup8.entries);
			break;
		case 9:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup9.entries);
			break;
		case 10:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup10.entries);
			break;
		case 11:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup11.entries);
			break;
		case 12:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup12.entries);
			break;
		case 13:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup13.entries);
			break;
		case 14:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup14.entries);
			break;
		case 15:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup15.entries);
			break;
		case 16:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup16.entries);
			break;
		case 17:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup17.entries);
			break;
		case 18:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup18.entries);
			break;
		case 19:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup19.entries);
			break;
		case 20:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup20.entries);
			break;
		case 21:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup21.entries);
			break;
		case 22:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup22.entries);
			break;
		case 23:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup23.entries);
			break;
		case 24:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup24.entries);
			break;
		case 25:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup25.entries);
			break;
		case 26:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup26.entries);
			break;
		case 27:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup27.entries);
			break;
		case 28:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup28.entries);
			break;
		case 29:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup29.entries);
			break;
		case 30:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup30.entries);
			break;
		case 31:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup31.entries);
			break;
		case 32:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup32.entries);
			break;
		case 33:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup33.entries);
			break;
		case 34:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup34.entries);
			break;
		case 35:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup35.entries);
			break;
		case 36:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup36.entries);
			break;
		case 37:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup37.entries);
			break;
		case 38:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup38.entries);
			break;
		case 39:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup39.entries);
			break;
		case 40:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup40.entries);
			break;
		case 41:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup41.entries);
			break;
		case 42:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup42.entries);
			break;
		case 43:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup43.entries);
			break;
		case 44:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup44.entries);
			break;
		case 45:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup45.entries);
			break;
		case 46:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup46.entries);
			break;
		case 47:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup47.entries);
			break;
		case 48:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup48.entries);
			break;
		case 49:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup49.entries);
			break;
		case 50:
			rObj = PinyinUtil.binarySearch(c, PinyinDictGroup50.entries);
			break;
		}
		if (rObj == null) {// 不在任何区间内时返回未找到
			return notFound;
		}
		return rObj;
	}

	/**
	 * Unlike binarySearch, this makes no ordering demand on ca and returns the first entry whose
	 * code matches.
	 */
	private static Object[] linearSearch(final int num, final Object[][] ca) {
		for (int i = 0; i < ca.length; i++) {
			if (num == (Integer) ca[i][0]) {
				return ca[i];
			}
		}
		return notFound;
	}

	// 获取字符的内码
	private static int getCharCode(String charStr) {
		// Callers must pass a non-empty string, since charAt(0) on an empty one throws; getPinyin
		// checks for emptiness first and toPinyin passes one-char substrings.
		return (int) charStr.charAt(0);
	}

}
