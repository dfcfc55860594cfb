/*
 * Rewrites Chinese numerals inside text as Arabic digits and leaves other text as it is. The entry
 * point chains three passes: percent phrases become digits plus %, date phrases are read character
 * by character, and remaining numbers are valued by place. The regex getters supply the patterns,
 * and chineseNumToInt values single characters for both converters.
 */
package com.quavador.aiutils.text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChineseRegexUtil {

    /**
     * The first alternative covers unit-based numbers with an optional 点 fraction, and the last
     * accepts any run of numerals, so 百分之五 also matches.
     */
    public static String getPercentRegex() {
        return "百分之[一二三四五六七八九]{1}[十百千万]{1}[零]{0,1}[一二三四五六七八九]{0,1}[千]{0,1}[零]{0,1}[一二三四五六七八九]{0,1}[百]{0,1}[零]{0,1}[一二三四五六七八九]{0,1}[十]{0,1}[一二三四五六七八九]{0,1}[点]{0,1}[一二三四五六七八九十零]{0,}|百分之十[一二三四五六七八九]{0,1}[点]{1}[一二三四五六七八九十零]{1,}|百分之十[一二三四五六七八九]{1}|百分之[零一二三四五六七八九]{1,}[点]{1}[零一二三四五六七八九十]{1,}|百分之[零一二三四五六七八九十]{1,}";
    }

    /**
     * Years need two or more numerals, while months and days may have just one.
     */
    public static String getYMDOrMDYRegex() {
        return "[一二三四五六七八九十零]{2,}[年][一二三四五六七八九十零]{1,}[月][一二三四五六七八九十零]{1,}[日]|[一二三四五六七八九十零]{1,}[月][一二三四五六七八九十零]{1,}[日][一二三四五六七八九十零]{2,}[年]";
    }

    private static String getChineseNumRegex() {
        return "[一二三四五六七八九]{1}[十百千万]{1}[零]{0,1}[一二三四五六七八九]{0,1}[千]{0,1}[零]{0,1}[一二三四五六七八九]{0,1}[百]{0,1}[零]{0,1}[一二三四五六七八九]{0,1}[十]{0,1}[一二三四五六七八九]{0,1}[点]{0,1}[一二三四五六七八九十零]{0,}|十[一二三四五六七八九]{0,1}[点]{1}[一二三四五六七八九十零]{1,}|十[一二三四五六七八九]{1}|[零一二三四五六七八九]{1,}[点]{1}[零一二三四五六七八九十]{1,}|[零一二三四五六七八九十]{2,}";
    }

    private static String getChineseWanRegex() {
        return "[一二三四五六七八九]{1}万";
    }

    private static String getChineseQianRegex() {
        return "[一二三四五六七八九]{1}千";
    }

    private static String getChineseBaiRegex() {
        return "[一二三四五六七八九]{1}百";
    }

    private static String getChineseShiRegex() {
        return "[一二三四五六七八九]{1}十|十";
    }

    public static String getChineseGeRegex() {
        return "[零一二三四五六七八九十]{1,}";
    }

    public static String getChineseNumThreeUp() {
        return "[零一二三四五六七八九十]{3,}";
    }

    /**
     * Digits give 0 to 9. A unit gives its value times a positive unit, so (3, '百') gives 300, or
     * its value alone otherwise. Any other character gives -1.
     */
    private static int chineseNumToInt(int unit, char cNum) {
        int value;
        switch (cNum) {
            case '一':
                value = 1;
                break;
            case '二':
                value = 2;
                break;
            case '三':
                value = 3;
                break;
            case '四':
                value = 4;
                break;
            case '五':
                value = 5;
                break;
            case '六':
                value = 6;
                break;
            case '七':
                value = 7;
                break;
            case '八':
                value = 8;
                break;
            case '九':
                value = 9;
                break;
            case '零':
                value = 0;
                break;
            case '十':
                value = 10 * (unit <= 0 ? 1 : unit);
                break;
            case '百':
                value = 100 * (unit <= 0 ? 1 : unit);
                break;
            case '千':
                value = 1000 * (unit <= 0 ? 1 : unit);
                break;
            case '万':
                value = 10000 * (unit <= 0 ? 1 : unit);
                break;
            default:
                value = -1;
        }
        return value;
    }

    /**
     * The date pass runs before the general pass because a lone month or day, as 三 in 三月, matches
     * no general alternative.
     */
    public static String parserAiosChineseNumToInt(String text) {
        return parserChineseNumToInt(parserChineseNum(parserPercentChineseToInt(text), getYMDOrMDYRegex()), getChineseNumRegex());
    }

    /**
     * Each match is replaced everywhere in the text, while the matcher keeps scanning the original
     * string.
     */
    private static String parserChineseNum(String text, String regex) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            String cStr = matcher.group();
            text = text.replace(cStr, chineseStrNumToInt(cStr));
        }
        return text;
    }

    public static String parserPercentChineseToInt(String text) {
        Pattern pattern = Pattern.compile(getPercentRegex());
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            String cStr = matcher.group();
            // Example: in 百分之三十五 the number 三十五 becomes 35, then 百分之 is dropped and % is appended,
            // giving 35%.
            text = text.replace(cStr, parserChineseNumToInt(cStr, getChineseNumRegex() + "|" + getChineseGeRegex()).replaceAll("百分之", "").replaceAll("点", ".") + "%");
        }
        return text;
    }

    /**
     * Each character's value becomes the unit for the next, so a unit can see whether a digit
     * precedes it. Example 三月十五日: 月 resets the value to -1, 十 comes before a digit with none
     * before it and writes 1, and 五 writes 5, giving 3月15日.
     */
    private static String chineseStrNumToInt(String cStrNum) {
        int lNext;
        int lNumAnalysis = -1;
        int lNumNext = -1;
        String group = "";
        for (int i = 0; i < cStrNum.length(); ++i) {
            lNumNext = chineseNumToInt(lNumNext, cStrNum.charAt(i));
            if (lNumNext >= 10) {
                lNext = chineseNumToInt(lNumNext, cStrNum.charAt(i < cStrNum.length() - 1 ? i + 1 : i));
                if (i == cStrNum.length() - 1) {
                    // A final unit, or one before a non-numeral, writes 10 when no digit comes
                    // before it and 0 after a digit, so 二十日 gives 20日.
                    lNumAnalysis = lNumAnalysis < 0 ? 10 : 0;
                } else if (lNext < 0) {
                    lNumAnalysis = lNumAnalysis < 0 ? 10 : 0;
                } else if (lNumAnalysis >= 0) {
                    // A unit between two digits, as in 二十三, writes nothing.
                    continue;
                } else {
                    lNumAnalysis = 1;
                }
            } else {
                lNumAnalysis = lNumNext;
            }
            if (lNumAnalysis >= 0) {
                group += lNumAnalysis;
                lNumNext = lNumAnalysis;
            } else {
                group += cStrNum.charAt(i);
                lNumNext = lNumAnalysis;
            }
        }
        return group;
    }

    /**
     * Sums the last 万, 千, 百 and 十 terms, adds a trailing digit, and reads any part after 点 digit
     * by digit. Only the first occurrence of the match is replaced. Example 三十五: 30 plus 5 gives
     * 35.
     */
    public static String parserChineseNumToInt(String text, String regex) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            boolean isSpecial = false;
            String cStr = matcher.group();
            int index = cStr.indexOf("点");
            String cNumStr = cStr;
            if (0 < index) {
                cNumStr = cStr.substring(0, index);
            }
            int total = 0;
            int upToBai = 0;
            int upToQian = 0;
            int upToWan = 0;
            upToWan = parserChineseToInt(cNumStr, getChineseWanRegex());
            // A unit followed by a digit, as in 一万二, is read as 一万二千, giving 12000. isSpecial
            // stops that digit from being added a second time.
            if (cNumStr.length() >= 3 && cNumStr.charAt(cNumStr.length() - 2) == '万') {
                upToQian = upToWan + parserChineseToInt(cNumStr + "千", getChineseQianRegex());
                isSpecial = true;
            } else {
                upToQian = upToWan + parserChineseToInt(cNumStr, getChineseQianRegex());
            }
            if (cNumStr.length() >= 3 && cNumStr.charAt(cNumStr.length() - 2) == '千') {
                upToBai = upToQian + parserChineseToInt(cNumStr + "百", getChineseBaiRegex());
                isSpecial = true;
            } else {
                upToBai = upToQian + parserChineseToInt(cNumStr, getChineseBaiRegex());
            }
            if (cNumStr.length() >= 3 && cNumStr.charAt(cNumStr.length() - 2) == '百') {
                total = upToBai + parserChineseToInt(cNumStr + "十", getChineseShiRegex());
                isSpecial = true;
            } else {
                total = upToBai + parserChineseToInt(cNumStr, getChineseShiRegex());
            }
            String retStr = "";
            // When no unit is found, as in 二零二三, total stays 0 and the digits are read one by one
            // to 2023.
            if (total > 0) {
                if (!isSpecial) {
                    // A trailing unit such as 十 is not a ones digit, so it counts as 0.
                    int lGe = parserChineseToInt("" + cNumStr.charAt(cNumStr.length() - 1), getChineseGeRegex());
                    lGe = lGe >= 10 || lGe < 0 ? 0 : lGe;
                    total = lGe + total;
                }
                retStr = "" + total;
            } else {
                //特殊情况处理
                retStr = parserChineseNum(cNumStr, getChineseGeRegex());
            }
            // A run of three or more numerals ending in 十 with no fraction is read digit by digit,
            // so 一九十, valued 90 above, becomes 190.
            if (total < 100) {
                Pattern threePattern = Pattern.compile(getChineseNumThreeUp());
                Matcher threeMatcher = threePattern.matcher(cNumStr);
                if (threeMatcher.find() && index <= 0) {
                    if (cNumStr.endsWith("十")) {
                        retStr = parserChineseNum(cNumStr, getChineseGeRegex());
                    }
                }
            }
            // 三点五 gives 3 and then .5, so the result is 3.5.
            if (0 < index) {
                retStr += "." + parserChineseNum(cStr.substring(index + 1), getChineseGeRegex());
            }

            text = text.replaceFirst(cStr, retStr);
        }
        return text;
    }

    /**
     * Only the last match counts. A digit-unit pair multiplies, as 三千 gives 3000, and a single
     * character is valued alone.
     */
    private static int parserChineseToInt(String cNumStr, String regex) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(cNumStr);
        int lNum = 0;
        while (matcher.find()) {
            String cStr = matcher.group();
            if (cStr.length() == 2) {
                lNum = chineseNumToInt(chineseNumToInt(0, cStr.charAt(0)), cStr.charAt(1));
            } else if (cStr.length() == 1) {
                lNum = chineseNumToInt(0, cStr.charAt(0));
            }
        }
        return lNum;
    }
}
