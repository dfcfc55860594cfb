/*
 * Converts Chinese text into pinyin and phone-keypad (T9) digit strings for search matching. Input
 * is first stripped of punctuation and whitespace by replaceString, then each character becomes a
 * row of alternatives (several readings for a polyphonic character, one entry otherwise), giving a
 * list of rows. combinationOf expands such rows into every cross-product combination joined into
 * one comma-separated string, and getT9NumberCombination and getFirstT9NumberCombination feed it
 * full digit strings or first digits only. Every method is static and builds its own pinyin4j
 * output format, so calls share no mutable state.
 */
package com.quavador.aiutils.text;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinYinUtils {

	static final String TAG = "PinYinUtils";

	/**
	 * 拼音组合器分隔符
	 */
	public static final String COMBINATION_SEPERATOR = ",";

	/**
	 * 拼音连接分隔符
	 */
	public static final String PINYIN_CONNECTOR = ".";

	/**
	 * Strips hyphens and spaces from s1 before the substring test, so "138-1234 5678" matches
	 * "812345"; a null s1 gives false.
	 */
	public static boolean numberMatch(String s1, String s2) {
		boolean result = false;
		if (s1 != null) {
			String str = s1.replace("-", "").replace(" ", "");
			result = str.contains(s2);
		}
		return result;
	}

	/**
	 * The whole string must be one or more ASCII digits, so an empty string gives false.
	 */
	public static boolean isNumeric(String str) {
		Pattern pattern = Pattern.compile("[0-9]+");
		return pattern.matcher(str).matches();
	}

	/**
	 * Only ASCII a to z is shifted by 32 to its uppercase code; every other char is returned
	 * unchanged.
	 */
	public static char uppercase(char c){
    	if (c >= 'a' && c <= 'z') {
    		return  (char)(c - 32);
    	}
    	return c;
    }

	/**
	 * Maps each char independently, so "NI" becomes "64" and the output has the same length as the
	 * input.
	 */
	private static String convertEnToT9Number(String enstr) {
		char[] chars= enstr.toCharArray();	
		StringBuffer buff = new StringBuffer();
		for (char c : chars) {
			buff.append(getT9NumFromEnglishChar(c));
		}
		return buff.toString();
	}
    
    /**
     * Follows the standard phone keypad, with PQRS on 7 and WXYZ on 9; digits and any other char
     * pass through unchanged.
     */
    private static char getT9NumFromEnglishChar(char c) {
        char digit;
		switch (c) {
		case 'A':
		case 'a':
		case 'B':
		case 'b':
		case 'C':
		case 'c':
			digit = '2';
			break;
		case 'D':
		case 'd':
		case 'E':
		case 'e':
		case 'F':
		case 'f':
			digit = '3';
			break;
		case 'G':
		case 'g':
		case 'H':
		case 'h':
		case 'I':
		case 'i':
			digit = '4';
			break;
		case 'J':
		case 'j':
		case 'K':
		case 'k':
		case 'L':
		case 'l':
			digit = '5';
			break;
		case 'M':
		case 'm':
		case 'N':
		case 'n':
		case 'O':
		case 'o':
			digit = '6';
			break;
		case 'P':
		case 'p':
		case 'Q':
		case 'q':
		case 'R':
		case 'r':
		case 'S':
		case 's':
			digit = '7';
			break;
		case 'T':
		case 't':
		case 'U':
		case 'u':
		case 'V':
		case 'v':
			digit = '8';
			break;
		case 'W':
		case 'w':
		case 'X':
		case 'x':
		case 'Y':
		case 'y':
		case 'Z':
		case 'z':
			digit = '9';
			break;
		default:
			digit = c;
			break;
		}
        return digit;
    }
    
    /**
     * A character class of ASCII and full-width punctuation, plus hyphen and any whitespace, each
     * of which replaceString deletes.
     */
    public static final String replaceRegEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）+|{}【】‘；：”“’。，、？\\-\\s]";
    
    public static String replaceString(String str) {
    	return str.replaceAll(replaceRegEx, "");
    }
    
    /**
     * Returns the uppercase initial of the first character's pinyin if its code is above 128, else
     * that of the second character if above 128, else "#"; for example "a张" gives "Z" and "ab"
     * gives "#".
     */
    public static String getFirstLetter(String userInputStr) {
    	String input = replaceString(userInputStr);
    	String pinyin = "";
    	char[] chars = input.toCharArray();
    	HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
    	format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
    	format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    	format.setVCharType(HanyuPinyinVCharType.WITH_V);
    	// Any char above 128 is tried, but the library returns null for non-Chinese ones, which
    	// leaves the result empty rather than "#".
    	if (chars.length > 0 && chars[0] > 128) {
    		try {
    			// null means the character is not a chinese word
    			String[] array = PinyinHelper.toHanyuPinyinStringArray(chars[0], format);
    			if (array != null) {
    				// Only the first reading of a polyphonic character is used.
    				pinyin += array[0].charAt(0);
    			}
    		} catch (BadHanyuPinyinOutputFormatCombination e) {
    			e.printStackTrace();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	else if (chars.length > 1 && chars[1] > 128) {
    		try {
    			// null means the character is not a chinese word
    			String[] array = PinyinHelper.toHanyuPinyinStringArray(chars[1], format);
    			if (array != null) {
    				pinyin += array[0].charAt(0);
    			}
    		} catch (BadHanyuPinyinOutputFormatCombination e) {
    			e.printStackTrace();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	else {
    		pinyin += "" + "#";
    	}
    	
    	return pinyin;
    }
    
	/**
	 * 将汉字字符串转换成T9键数字串,
	 * 可以混输英文字母和数字
	 * 对于多音字，会有多个
	 * @param userInputStr 输入字符串
	 */
	public static ArrayList<ArrayList<String>> convertToT9Numbers(String userInputStr) {
		String input = replaceString(userInputStr);
    	if (input == null) return null;
		char[] inputCs = input.toCharArray();
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		// Holds at most one row per input character; chars above 128 with no pinyin or that throw
		// add no row, so the result can be shorter than the input.
		ArrayList<ArrayList<String>> T9list = new ArrayList<ArrayList<String>>(inputCs.length);
		for (int i = 0; i < inputCs.length; i ++) {
			if(inputCs[i] > 128) {
				try {
					// null means the character is not a chinese word
					String[] array = PinyinHelper.toHanyuPinyinStringArray(inputCs[i], format);
					if (array != null && array.length > 0) {
						/*
						 * 多音字时，添加多个组合
						 */
						ArrayList<String> list = new ArrayList<String>(array.length);
						T9list.add(list);
						for (String str : array) {
							String t9 = convertEnToT9Number(str);
							// Readings that differ only by tone become the same digits once tones
							// are dropped, so the row is deduplicated; both readings of 好 yield
							// "426" once.
							if (!list.contains(t9)) {
								list.add(t9);
							}
						}
				
					}
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else {
				// Letters, digits and other chars up to 128 each form a single-entry row, so 'a'
				// becomes ["2"].
				ArrayList<String> list = new ArrayList<String>(1);
				list.add(convertEnToT9Number(String.valueOf(inputCs[i])));
				T9list.add(list);
			}
		}
		return T9list;
	}
	
	/**
	 * 将拼音字符转换为多音T9数字键
	 * 可直接利用{@link #getT9NumberCombination(ArrayList)} 和 {@link #getFirstT9NumberCombination(ArrayList)}
	 * @param list 二维拼音字符串
	 * @return 二维T9数字串
	 */
	public static ArrayList<ArrayList<String>> convertPinyinToT9Numbers(ArrayList<ArrayList<String>> list) {
		// Keeps one output row per input row and drops duplicate digit strings within each row.
		ArrayList<ArrayList<String>> T9list = new ArrayList<ArrayList<String>>(list.size());
		for (ArrayList<String> pinyins : list) {
			ArrayList<String> T9pinyins = new ArrayList<String>(pinyins.size());
			for (String str : pinyins) {
				String t9 = convertEnToT9Number(str);
				if (!T9pinyins.contains(t9)) {
					T9pinyins.add(t9);
				}
			}
			T9list.add(T9pinyins);
		}
		return T9list;
	}

	/**
	 * 将汉字字符串转换成拼音,
	 * 可以混输英文字母和数字
	 * @param userInputStr 输入字符串
	 */
	public static ArrayList<ArrayList<String>> convertToPinyins(String userInputStr) {
		String input = replaceString(userInputStr);
	   	if (input == null) return null;
		char[] inputCs = input.toCharArray();
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		ArrayList<ArrayList<String>> pinyinlist = new ArrayList<ArrayList<String>>(inputCs.length);
		// 记录上一个保存的是否是一个汉字
		boolean lastIsPinYinWord = false;
		for (int i=0; i < inputCs.length; i ++) {
			if (inputCs[i] > 128) {
				try {
					// null means the character is not a chinese word
					String[] array = PinyinHelper.toHanyuPinyinStringArray(inputCs[i], format);
					
					if (array != null && array.length > 0) {
						/*
						 * 多音字时，添加多个组合
						 */
						ArrayList<String> list = new ArrayList<String>(array.length);
						pinyinlist.add(list);
						for (String str : array) {
							if (!list.contains(str)) {
								list.add(str);
							}
						}
						
					}
					// Set even when no pinyin was found, so a letter after any char above 128
					// still starts a new row.
					lastIsPinYinWord = true;
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					e.printStackTrace();
					lastIsPinYinWord = true;
				} catch (Exception e) {
					e.printStackTrace();
					lastIsPinYinWord = true;
				}
			}else if (inputCs[i] >= '0' && inputCs[i] <= 'z') {
				/*
				 * 为简单的字母和数字
				 */
				ArrayList<String> list;
				// 需要新建队列
				if (lastIsPinYinWord || pinyinlist.isEmpty()) {
					list = new ArrayList<String>(1);
					pinyinlist.add(list);
				}
				// 不需要新建队列则取最后一个
				else {
					list = pinyinlist.get(pinyinlist.size() - 1);
				}
				
				// 如果为空，直接添加一个
				if (list.isEmpty()) {
					list.add(String.valueOf(inputCs[i]));
				}
				// 上一个是属于字母则连接
				else {
					// The run is kept as one string, rebuilt by removing it and re-adding it with
					// the new char appended.
					String pinyin = list.remove(0);
					pinyin += inputCs[i];
					list.add(pinyin);
				}
				lastIsPinYinWord = false;
			}
		}
		return pinyinlist;
	}
	
	/**
	 * 将集合进行组合
	 * @param list 二维字符串列表
	 * @param connector 元素间的连接符，为null时不连接
	 */
	public static String combinationOf(List<ArrayList<String>> list, String connector) {
		String result = "";
		int rows = list.size();
		int[] rowCounts = new int[rows];
		// The count is the product of row sizes, so an empty row gives zero combinations and an
		// empty result, while an empty list gives one combination that is just ",".
		int combinations = 1;
		for (int i = 0; i < rows; i++) {
			rowCounts[i] = list.get(i).size();
			combinations *= rowCounts[i];
		}
		
		int[] indexes = new int[rows];
		
		for (int i = 0; i < combinations; i ++) {
			for (int j = 0; j < rows; j ++) {
				// Every element is followed by the connector, so rows ["ni"],["hao"] with "." give
				// "ni.hao.,".
				result += list.get(j).get(indexes[j]);
				if (connector != null) {
					result += connector;
				}
			} // 每次组合完，组合器进位
			result += PinYinUtils.COMBINATION_SEPERATOR;
			// Advances a mixed-radix counter with row 0 fastest: the first row not at its last
			// index is incremented and all lower rows reset, so row sizes [2,2] visit
			// (0,0),(1,0),(0,1),(1,1).
			for (int j = 0; j < rows; j ++) {
				if (indexes[j] + 1 < rowCounts[j]) {
					indexes[j] ++;
					for (int k = 0; k < j; k ++) {
						indexes[k] = 0;
					}
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * 将代表拼音的二维数组，组合器转换为数字键
	 * @param list 二维T9数字串
	 * @return 以PinYinUtils.COMBINATION_SEPERATOR分隔的数字键串队列
	 */
	public static String getT9NumberCombination(ArrayList<ArrayList<String>> list) {
		return combinationOf(list, null);
	}
	
	/**
	 * 将代表拼音的二维数组，组合器转换为数字键，
	 * 每个元素只保留首个数字键
	 * @param list 二维T9数字串
	 * @return 以PinYinUtils.COMBINATION_SEPERATOR分隔的数字键串队列
	 */
	public static String getFirstT9NumberCombination(ArrayList<ArrayList<String>> list) {
		// Reduces each digit string to its first key and deduplicates, so a row ["94","96"]
		// becomes ["9"].
		ArrayList<ArrayList<String>> T9list = new ArrayList<ArrayList<String>>(list.size());
		for (ArrayList<String> pinyins : list) {
			ArrayList<String> T9pinyins = new ArrayList<String>(pinyins.size());
			T9list.add(T9pinyins);
			for (String str : pinyins) {
				String firstKey = str.substring(0, 1);
				if (!T9pinyins.contains(firstKey)) {
					T9pinyins.add(firstKey);
				}
			}
		}
		
		return combinationOf(T9list, null);
	}
	
	/**
	 * True when the first char's code is at most 255; null or empty input gives false.
	 */
	public static boolean isEng(String word) {
		if(word != null
				&& word.length() > 0
				&& word.charAt(0) >= 0
				&& word.charAt(0) <= 255) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public static void main(String[] args){
		// The full-width comma is removed by replaceString before conversion, so both calls see
		// the same four characters.
		ArrayList<ArrayList<String>> T9list = convertToT9Numbers("你好，小驰");
		System.out.println(getT9NumberCombination(T9list));
		System.out.println(getFirstT9NumberCombination(T9list));
		ArrayList<ArrayList<String>> pinyinlist = convertToPinyins("你好小驰");
		System.out.println(combinationOf(pinyinlist, PinYinUtils.PINYIN_CONNECTOR));
	}
	
}
