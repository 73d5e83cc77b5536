package cn.com.telnetor.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class SortUtil {

    public static void sortByFirst(Vector<DbManager.InfItem> friends) {
        Collections.sort(friends, new MyCompare());
    }

    /**
     * Compares mParams[mPinYin] character by character. At the first difference, an uppercase A–Z
     * character on the left sorts first unless the right is a smaller uppercase character. Any
     * other left character sorts after an uppercase one, and two others sort by their value.
     */
    static class MyCompare
            implements Comparator {

        public int compare(Object obj, Object obj1) {
            DbManager.InfItem Infitem = (DbManager.InfItem) obj;
            DbManager.InfItem Infitem1 = (DbManager.InfItem) obj1;
            String s = Infitem.mParams[DbManager.InfItem.mPinYin];
            String s2 = Infitem1.mParams[DbManager.InfItem.mPinYin];
            int i = s.length();
            int j = s2.length();
            int k;
            if (i > j)
                k = j;
            else
                k = i;
            for (int l = 0; l < k; l++) {
                if (s.charAt(l) != s2.charAt(l)) {
                    char c = s.charAt(l);
                    char c1 = s2.charAt(l);
                    if (c <= 90 && c >= 65) {
                        if (c1 <= 90 && c1 >= 65 && c > c1)
                            return 1;
                        else
                            return -1;
                    } else {
                        return (c1 <= 90 && c1 >= 65) || c > c1 ? 1 : -1;
                    }
                }
                // When one string is a prefix of the other, the shorter sorts first. If either
                // string is empty the loop never runs, and the result is 0.
                if (l == k - 1) {
                    if (i > j)
                        return 1;
                    return i != j ? -1 : 0;
                }
            }

            return 0;
        }
    }
}
