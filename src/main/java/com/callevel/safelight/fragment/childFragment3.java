package com.callevel.safelight.fragment;

/**
 * 异常报告  已处理共用BaseChildFragment，所以各写一个类， 用于区分
 */

public class childFragment3 extends BaseChildFragment {

}
