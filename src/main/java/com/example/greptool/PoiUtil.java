/*
 * Searches a workbook for a substring in shape text and in each cell's displayed value, appending
 * a copied ExcelInfo per hit to the caller's list. searchWorkBook must run first because it
 * creates the formula evaluator that searchCell relies on. It then walks each sheet: shapes first,
 * recursing into groups, then rows and cells. The passed ExcelInfo is shared mutable state whose
 * sheet name and cell address are overwritten during the walk, and resultAdd snapshots them into
 * new objects.
 */
package com.example.greptool;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFShapeGroup;
import org.apache.poi.hssf.usermodel.HSSFSimpleShape;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Shape;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFShapeGroup;
import org.apache.poi.xssf.usermodel.XSSFSimpleShape;

public class PoiUtil {

    /**
     * Date cells are compared in year/month/day form with zero-padded month and day, ignoring
     * time.
     */
    DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    LocalDateTime localDateTime;
    DataFormatter formatter;
    FormulaEvaluator evaluator;
    /**
     * Entry point; expects excelInfo to already carry the workbook, target string and file path,
     * since resultAdd copies the path from it.
     */
    public void searchWorkBook(ExcelInfo excelInfo, List<ExcelInfo> oneBookList) {
        Workbook wb = excelInfo.getWb();
        // 数式を考慮するために必要
        evaluator = wb.getCreationHelper().createFormulaEvaluator();
        // 各シートに対して処理を行う
        wb.forEach(sheet -> searchSheet(sheet, excelInfo, oneBookList));
    }
    private void searchSheet(Sheet sheet, ExcelInfo excelInfo, List<ExcelInfo> oneBookList) {

        String sheetName = sheet.getSheetName();
        // Set before any shape or cell is visited, so every hit recorded during this sheet carries
        // this name.
        excelInfo.setSheetName(sheetName);
        Drawing<?> drawing = sheet.createDrawingPatriarch();

        //  図形
        drawing.forEach( shape -> searchShape(shape, excelInfo, oneBookList));
        //  各行に対して処理を行う
        sheet.forEach(
            row -> searchRow(row, excelInfo, oneBookList)
        );
    }
    private void searchRow(Row row, ExcelInfo excelInfo, List<ExcelInfo> oneBookList) {
        // 各列に対して処理を行う
        row.forEach( 
            cell -> searchCell(cell, excelInfo, oneBookList)
        );
    }
    private void searchCell(Cell cell, ExcelInfo excelInfo, List<ExcelInfo> oneBookList) {
        
        // Address text looks like "B3". It is set before the type check so that resultAdd copies
        // the current cell's position.
        excelInfo.setCellAddress(cell.getAddress().toString());
        CellType cellType = cell.getCellType();
        switch(cellType){
            case BOOLEAN: {
                String booleanStr = String.valueOf(cell.getBooleanCellValue());
                // Matching uses case-sensitive contains on "true" or "false", so a target of "ru"
                // hits a TRUE cell.
                if(booleanStr.contains(excelInfo.getTargetStr())){
                    excelInfo.setHittedStr(booleanStr);
                    resultAdd(excelInfo, oneBookList);
                }
                break;
            }
            case FORMULA: {
                // 現状では評価結果を処理したい
                formatter = new DataFormatter();
                // Passing the evaluator makes the match use the evaluated result as displayed, not
                // the formula text; a cell holding =1+1 is compared as "2".
                String resultStr = formatter.formatCellValue(cell, evaluator);
                if(resultStr.contains(excelInfo.getTargetStr())){
                    excelInfo.setHittedStr(resultStr);
                    resultAdd(excelInfo, oneBookList);
                }
                break;
            }                
            case NUMERIC: {
                // Date-formatted numbers are converted in the system default time zone and
                // compared only in the dtf form.
                if (DateUtil.isCellDateFormatted(cell)) {
                    Date date = cell.getDateCellValue();
                    localDateTime = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
                    String formatted = dtf.format(localDateTime);
                    if(formatted.contains(excelInfo.getTargetStr())){
                        excelInfo.setHittedStr(formatted);
                        resultAdd(excelInfo, oneBookList);
                    }
                    break;
                }
                // Other numbers are normalised without exponent or trailing zeros: 12.50 becomes
                // "12.5", 100.0 becomes "100", and 1.0E10 becomes "10000000000".
                String numlicStr = BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
                if(numlicStr.contains(excelInfo.getTargetStr())){
                    excelInfo.setHittedStr(numlicStr);
                    resultAdd(excelInfo, oneBookList);
                }
                break;
            }
            case STRING: {
                String nomarlStr = cell.getStringCellValue();
                if(nomarlStr.contains(excelInfo.getTargetStr())){
                    excelInfo.setHittedStr(nomarlStr);
                    resultAdd(excelInfo, oneBookList);
                }
                break;
            }
            // Blank, error and any other cell types are not searched.
            default:
        }
    }
    private void searchShape(Shape shape, ExcelInfo excelInfo, List<ExcelInfo> oneBookList) {
        // Stays empty for groups and other shape types, so below only a simple shape's own text is
        // compared.
        String hittedTxt = "";
        if(shape instanceof XSSFSimpleShape){
            XSSFSimpleShape xssSimple = (XSSFSimpleShape)shape;
            hittedTxt = xssSimple.getText();
        }
        if(shape instanceof HSSFSimpleShape){
            HSSFSimpleShape hssSimple = (HSSFSimpleShape)shape;
            try {
                hittedTxt = hssSimple.getString().getString();
            } catch (NullPointerException e) {
                // 画像・線などテキストを持たない図形は文字列なしとして扱う
            }
        }
        if(shape instanceof XSSFShapeGroup ){
            XSSFShapeGroup xssGroup = (XSSFShapeGroup)shape;
            // Children share the same context, so nested groups at any depth are searched and
            // their hits are recorded before the group's own check.
            xssGroup.forEach( gs -> searchShape(gs, excelInfo, oneBookList));
            
        }
        if(shape instanceof HSSFShapeGroup ){
            HSSFShapeGroup hssGroup = (HSSFShapeGroup)shape;
            hssGroup.forEach( gs -> searchShape(gs, excelInfo, oneBookList));
        }       
 
        if(hittedTxt.contains(excelInfo.getTargetStr())){
            excelInfo.setHittedStr(hittedTxt);
            // The flag makes resultAdd record a shape marker instead of the cell address, which at
            // this point may still hold a previous sheet's last cell.
            resultAdd(excelInfo, oneBookList, true);
        }
    }
    /**
     * Copies path, sheet and hit text into a new ExcelInfo so later overwrites of the shared
     * context do not alter recorded hits. The workbook and target string are not copied. If the
     * optional flag's first value is true, the cell address is replaced by the shape marker.
     */
    private void resultAdd(ExcelInfo excelInfo, List<ExcelInfo> oneBookList, boolean... zukeiFlg ) {
        ExcelInfo data = new ExcelInfo();
        data.setWbFilePath(excelInfo.getWbFilePath());
        data.setSheetName(excelInfo.getSheetName());
        if(zukeiFlg != null && zukeiFlg.length > 0 && zukeiFlg[0]){
            data.setCellAddress("[図形]");
        }else{
            data.setCellAddress(excelInfo.getCellAddress());
        }
        data.setHittedStr(excelInfo.getHittedStr());
        oneBookList.add(data);
    }
}
