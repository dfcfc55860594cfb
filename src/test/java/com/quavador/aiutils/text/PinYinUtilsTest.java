/*
 * Checks PinYinUtils conversions: Chinese characters to lists of readings, with a run of Latin
 * letters kept as one item. It also covers joining those readings into comma-ended combinations,
 * getting first letters, and producing T9 keypad digit strings.
 */
package com.quavador.aiutils.text;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class PinYinUtilsTest {

    @Test
    public void pinyinKeepsEveryReadingAndJoinsLetters() {
        assertEquals("[[ni], [hao], [ab], [xiao], [chi]]", PinYinUtils.convertToPinyins("你好ab小驰").toString());
        // 重 has two readings, so there are two combinations, each ending with the separator and
        // followed by a comma.
        assertEquals("zhong.qing.,chong.qing.,", PinYinUtils.combinationOf(PinYinUtils.convertToPinyins("重庆"), "."));
    }

    @Test
    public void firstLetters() {
        // The letter comes from the first Chinese character even after a Latin one; "ab", with no
        // Chinese character, gives "#".
        assertEquals(Arrays.asList("Z", "Z", "#"), Arrays.asList(PinYinUtils.getFirstLetter("张三"),
                PinYinUtils.getFirstLetter("a张"), PinYinUtils.getFirstLetter("ab")));
    }

    @Test
    public void t9Keys() {
        // Readings map to keys letter by letter: ni 64, hao 426, xiao 9426, chi 244; the
        // full-width comma adds nothing.
        assertEquals("644269426244,", PinYinUtils.getT9NumberCombination(PinYinUtils.convertToT9Numbers("你好，小驰")));
        // One key per character, from the first letter of its reading: n, h, x, c give 6, 4, 9, 2.
        assertEquals("6492,", PinYinUtils.getFirstT9NumberCombination(PinYinUtils.convertToT9Numbers("你好，小驰")));
        // letters take their key, digits stay, a character with several readings gives each
        assertEquals("869464,864264,864364,", PinYinUtils.getT9NumberCombination(PinYinUtils.convertToT9Numbers("T6行")));
    }
}
