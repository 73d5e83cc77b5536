/*
 * Converts a string one char at a time into lowercase, toneless pinyin, joining the syllables with
 * no separator; for example, "中a" gives "zhonga". Chars with no pinyin are kept as they are.
 * inputString must not be null.
 */
package cn.com.telnetor.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

/**
 * 汉字转拼音(不带声调)，非汉字原样保留，用于按首字母分组排序
 */
public class PinYinUtil {

    public static String getPingYin(String inputString) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // WITH_V writes ü as v, so 女 becomes "nv".
        format.setVCharType(HanyuPinyinVCharType.WITH_V);

        StringBuilder output = new StringBuilder();
        for (char c : inputString.toCharArray()) {
            String[] py = null;
            try {
                // 非汉字返回null
                py = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (Exception e) {
                // A conversion error is printed, and the char is then kept as it is because py
                // stays null.
                e.printStackTrace();
            }
            // 多音字取第一个读音；查不到的字原样保留
            if (py != null && py.length > 0) {
                output.append(py[0]);
            } else {
                output.append(c);
            }
        }
        return output.toString();
    }
}
