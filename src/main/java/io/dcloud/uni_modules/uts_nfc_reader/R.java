package io.dcloud.uni_modules.uts_nfc_reader;

/**
 * 自动生成的R.java文件
 */
public final class R {
    private R() {}
}
