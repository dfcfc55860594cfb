package com.renvavo.edu.wxapi;

/**
 * The activity that WeChat starts with the result of a payment; handled as WXEntryActivity does.
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
