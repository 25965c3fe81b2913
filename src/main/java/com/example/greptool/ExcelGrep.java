/*
 * Searches every .xls and .xlsx workbook under a root folder for a text, prints each hit, and
 * writes all hits as a tab-separated report into that same folder. Paths come from FilePathUtil.
 * Each workbook that opens is handed, with the search text, to PoiUtil, which fills a per-book
 * list that is then merged into one overall list. A workbook that cannot be opened or searched is
 * reported and skipped. A failure in listing paths or writing the report is rethrown to the
 * caller.
 */
package com.example.greptool;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ExcelGrep {


	/**
	 * Names starting with "~" are skipped even when they end in .xls or .xlsx, so lock files such
	 * as "~$a.xlsx" are never opened.
	 */
	public static void grep(final String rootPath, final String targetStr) {

		List<ExcelInfo> allBookList = new ArrayList<>();
		try {
			Path[]  paths =  FilePathUtil.getFullPaths(rootPath);
			for (Path p : paths) {
				//  ~..xlsの様なテンポラリを除外
				if (!p.getFileName().toString().startsWith("~") && (
					p.getFileName().toString().endsWith(StringUtil.EXTENTISON_XLS) || 
					p.getFileName().toString().endsWith(StringUtil.EXTENTISON_XLSX) 
					)) {
					String wbFilePath = p.toString();
					// Try-with-resources closes both the stream and the workbook even when
					// WorkbookFactory rejects the file, so a broken book leaves no open handle.
					try (InputStream in = new FileInputStream(wbFilePath);
						Workbook wb = WorkbookFactory.create(in)) {
						// Hits go into a fresh list and are merged only after the search returns,
						// so a book that throws midway adds none of its partial hits.
						List<ExcelInfo> oneBookList = new ArrayList<>();
						ExcelInfo excelInfo = new ExcelInfo();
						excelInfo.setWb(wb);
						excelInfo.setWbFilePath(wbFilePath);
						excelInfo.setTargetStr(targetStr);
						new PoiUtil().searchWorkBook(excelInfo, oneBookList);
						allBookList.addAll(oneBookList);
					} catch (IOException | RuntimeException e) {
						//	開けない・壊れたブックは出力して飛ばし、残りのブックの検索を続ける
						e.printStackTrace();
						System.out.println(wbFilePath + "    " + e.getMessage());
					}
				}
			}
			for (ExcelInfo d : allBookList){
				System.out.println("[結果]" + d.getWbFilePath() + "    " + d.getSheetName() + "    " + d.getCellAddress() + "    " + d.getHittedStr());
			}

			
			//	CSVとしてアウトプットする
			String textPart = !"".equals(targetStr) ? targetStr : "検索文字列なし";
			// An empty search text becomes a fixed placeholder, so the name still reads as
			// "result_<text>_<timestamp>.csv".
			String name = ("result" + "_" + textPart + "_");
			String dateStr = StringUtil.MillisecondsFormatter.format(LocalDateTime.now());
			// The report goes into rootPath itself, so a later search of the same folder finds
			// earlier reports but never opens them as workbooks.
			CsvUtil.createCSV(rootPath, name + dateStr + StringUtil.EXTENTISON_CSV, new ExcelGrep().generateOutput(allBookList));

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
			//	検索・CSV出力の失敗を完了画面で隠さない
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The header row always comes first, so an empty hit list still yields one line; each hit adds
	 * one tab-joined line in list order.
	 */
	List<String> generateOutput(List<ExcelInfo> allBookList) {
		List<String> list = new ArrayList<>();
		String str = String.join(StringUtil.TAB_STR, "ファイルパス", "シート名", "セル番地", "ヒットした文字列");
		list.add(str);
		for (ExcelInfo d : allBookList){
			StringJoiner sj = new StringJoiner(StringUtil.TAB_STR);
			sj.add(d.getWbFilePath());
			sj.add(d.getSheetName());
			sj.add(d.getCellAddress());
			sj.add(d.getHittedStr());
			str = sj.toString();
			list.add(str);
		}
		return list;
	}


}
