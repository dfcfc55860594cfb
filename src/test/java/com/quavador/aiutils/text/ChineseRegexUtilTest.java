package com.quavador.aiutils.text;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ChineseRegexUtilTest {

    private static void converts(String in, String out) {
        assertEquals(out, ChineseRegexUtil.parserAiosChineseNumToInt(in));
    }

    @Test
    public void numeralsBecomeDigits() {
        converts("第一百二十三页", "第123页");
        // 零 marks a skipped place: 三千零五 is 3005, not 35.
        converts("三千零五", "3005");
        // A numeral after 万 takes the next lower place: 二 here is 2000.
        converts("三万二", "32000");
        // a shortened number does not drop the ones digit of the next one
        converts("三万二和四十五", "32000和45");
        converts("三点一四", "3.14");
        // Digit-by-digit numerals map one to one with no place values.
        converts("拨打一三八零零一三八零零零", "拨打13800138000");
        // a lone numeral stays a word
        converts("一个人", "一个人");
    }

    @Test
    public void percentAndDates() {
        converts("增长了百分之十二", "增长了12%");
        converts("百分之三点五", "3.5%");
        converts("二零一九年十月一日考了九十八分", "2019年10月1日考了98分");
    }
}
