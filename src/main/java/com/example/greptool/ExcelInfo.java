/*
 * Mutable holder used both as a search context and as one recorded hit. As a context it carries
 * the workbook and search text, and PoiUtil overwrites its sheet name and cell address as it
 * walks. As a hit it is a fresh copy holding file path, sheet, cell address and matching text.
 */
package com.example.greptool;

import org.apache.poi.ss.usermodel.Workbook;

public class ExcelInfo {
    Workbook wb;
    String targetStr;
    String wbFilePath;
    String sheetName;
    String cellAddress;
    /**
     * Holds the whole cell or shape text that contained targetStr, not just the matched part.
     */
    String hittedStr;
    void setWb(final Workbook wb) {
        this.wb = wb;
    }
    Workbook getWb() {
        return this.wb;
    }
    void setTargetStr(final String targetStr) {
        this.targetStr = targetStr;
    }
    String getTargetStr() {
        return this.targetStr;
    }
    void setWbFilePath(final String wbFilePath) {
        this.wbFilePath = wbFilePath;
    }
    String getWbFilePath() {
        return this.wbFilePath;
    }
    void setSheetName(final String sheetName) {
        this.sheetName = sheetName;
    }
    String getSheetName() {
        return this.sheetName;
    }
    void setCellAddress(final String cellAddress) {
        this.cellAddress = cellAddress;
    }
    String getCellAddress() {
        return this.cellAddress;
    }
    void setHittedStr(final String hittedStr) {
        this.hittedStr = hittedStr;
    }
    String getHittedStr() {
        return this.hittedStr;
    }



}
