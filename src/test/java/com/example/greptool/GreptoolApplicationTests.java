/*
 * Spring Boot tests drive the web front end through MockMvc and check the results the search
 * leaves behind. Each test builds real .xls and .xlsx files with POI in a fresh temporary folder.
 * It then posts the folder as msg1 and the search text as msg2 to "/grep". Captured stdout, the
 * open file descriptors and the CSV report written into the folder are then inspected. Thrown
 * exceptions are checked through their root cause, since the grep failures surface from
 * mvc.perform.
 */
package com.example.greptool;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFChildAnchor;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class GreptoolApplicationTests {

	@Autowired
	MockMvc mvc;

	/**
	 * JUnit gives each test its own empty folder, so reports() sees only that test's report.
	 */
	@TempDir
	Path dir;

	@Test
	void homePageShowsProcessIdAndSearchForm() throws Exception {
		mvc.perform(get("/"))
			.andExpect(status().isOk())
			.andExpect(view().name("index"))
			.andExpect(content().string(containsString(String.valueOf(ProcessHandle.current().pid()))))
			.andExpect(content().string(containsString("name=\"msg1\"")))
			.andExpect(content().string(containsString("name=\"msg2\"")));
	}

	@Test
	void searchPrintsHitsAndWritesReportIntoFolder(CapturedOutput output) throws Exception {
		XSSFWorkbook xlsx = new XSSFWorkbook();
		XSSFSheet s1 = xlsx.createSheet("S1");
		s1.createRow(0).createCell(0).setCellValue("x2y");
		s1.createRow(1).createCell(0).setCellValue(12345.5);
		s1.getRow(1).createCell(1).setCellValue(12345678901d);
		Row r3 = s1.createRow(2);
		r3.createCell(0).setCellValue(LocalDate.of(2024, 1, 31));
		CellStyle dateStyle = xlsx.createCellStyle();
		dateStyle.setDataFormat(xlsx.createDataFormat().getFormat("yyyy/mm/dd"));
		r3.getCell(0).setCellStyle(dateStyle);
		s1.createRow(3).createCell(0).setCellFormula("A2*2");
		s1.createRow(4).createCell(0).setCellValue(true);
		XSSFDrawing drawing = s1.createDrawingPatriarch();
		// The shape and group text boxes test that text in drawings is found. They are expected as
		// "[図形]" rows, including the textbox nested inside a group.
		drawing.createTextbox(new XSSFClientAnchor(0, 0, 0, 0, 2, 0, 4, 2)).setText("shape2");
		drawing.createGroup(new XSSFClientAnchor(0, 0, 0, 0, 2, 3, 4, 5))
			.createTextbox(new XSSFChildAnchor(0, 0, 10, 10)).setText("group2");
		xlsx.createSheet("S2").createRow(0).createCell(0).setCellValue("none");
		Path xlsxPath = save(xlsx, dir.resolve("a.xlsx"));

		HSSFWorkbook xls = new HSSFWorkbook();
		HSSFSheet p = xls.createSheet("P");
		p.createRow(0).createCell(0).setCellValue("b2");
		HSSFPatriarch patriarch = p.createDrawingPatriarch();
		patriarch.createTextbox(new HSSFClientAnchor(0, 0, 0, 0, (short) 2, 0, (short) 4, 2))
			.setString(new HSSFRichTextString("box2"));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		// The picture carries no text, so it must produce no hit even though it sits on the same
		// drawing as box2.
		patriarch.createPicture(new HSSFClientAnchor(0, 0, 0, 0, (short) 2, 3, (short) 4, 5),
			xls.addPicture(png.toByteArray(), Workbook.PICTURE_TYPE_PNG));
		Files.createDirectory(dir.resolve("sub"));
		// The .xls is put in a subfolder, so the expected rows only pass if the search reaches
		// files below the root.
		Path xlsPath = save(xls, dir.resolve("sub").resolve("b.xls"));

		// The lock-style name, the .txt file and the non-workbook broken.xlsx all contain "2".
		// They must all be left out of the results, and the broken one must not stop the search.
		XSSFWorkbook temp = new XSSFWorkbook();
		temp.createSheet("T").createRow(0).createCell(0).setCellValue("2");
		save(temp, dir.resolve("~$a.xlsx"));
		Files.writeString(dir.resolve("note.txt"), "2");
		Path broken = Files.writeString(dir.resolve("broken.xlsx"), "2");

		mvc.perform(post("/grep").param("msg1", dir.toString()).param("msg2", "2"))
			.andExpect(status().isOk())
			.andExpect(view().name("result"));

		assertThat(output.getOut()).contains("[結果]" + xlsxPath + "    S1    A1    x2y");
		// Lists this process's open descriptors (a Linux /proc view) and requires that none still
		// points at broken.xlsx after the failed open.
		try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
			assertThat(fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(broken);
				} catch (IOException e) {
					return false;
				}
			})).isEmpty();
		}
		List<Path> reports = reports();
		assertThat(reports).singleElement().extracting(r -> r.getFileName().toString())
			.asString().matches("result_2_\\d{17}\\.csv");
		List<String> lines = Files.readAllLines(reports.get(0), StandardCharsets.UTF_8);
		assertThat(lines.get(0)).isEqualTo("ファイルパス\tシート名\tセル番地\tヒットした文字列");
		// Expected hits for "2" are worked out by hand. A4 is the formula A2*2 = 12345.5*2 =
		// 24691. B2 must show as 12345678901, not in exponent form. The date cell is shown in its
		// own yyyy/mm/dd format. The A5 boolean and sheet S2's "none" have no "2", so they are
		// absent.
		assertThat(lines.subList(1, lines.size())).containsExactlyInAnyOrder(
			xlsxPath + "\tS1\t[図形]\tshape2",
			xlsxPath + "\tS1\t[図形]\tgroup2",
			xlsxPath + "\tS1\tA1\tx2y",
			xlsxPath + "\tS1\tA2\t12345.5",
			xlsxPath + "\tS1\tB2\t12345678901",
			xlsxPath + "\tS1\tA3\t2024/01/31",
			xlsxPath + "\tS1\tA4\t24691",
			xlsPath + "\tP\t[図形]\tbox2",
			xlsPath + "\tP\tA1\tb2");
	}

	@Test
	void reportNameFollowsTextAndFailuresAreNotShownAsFinished() throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		wb.createSheet("B").createRow(0).createCell(0).setCellValue(true);
		Path wbPath = save(wb, dir.resolve("c.xlsx"));

		// A "/" in the search text makes the report name invalid, and that failure must propagate
		// instead of rendering the result view.
		assertThatThrownBy(() -> mvc.perform(post("/grep").param("msg1", dir.toString()).param("msg2", "tr/ue")))
			.rootCause().hasMessageStartingWith("Invalid CSV file name: result_tr/ue_");

		// With an empty search text the boolean cell is reported as "true". The report name takes
		// the placeholder instead of the empty text.
		mvc.perform(post("/grep").param("msg1", dir.toString()).param("msg2", ""))
			.andExpect(view().name("result"));
		assertThat(reports()).singleElement().satisfies(r -> {
			assertThat(r.getFileName().toString()).startsWith("result_検索文字列なし_");
			assertThat(Files.readAllLines(r)).contains(wbPath + "\tB\tA1\ttrue");
		});

		// A folder that does not exist must fail with NoSuchFileException at the root rather than
		// produce an empty report.
		assertThatThrownBy(() -> mvc.perform(post("/grep").param("msg1", dir.resolve("missing").toString()).param("msg2", "x")))
			.hasRootCauseInstanceOf(NoSuchFileException.class);
	}

	private Path save(Workbook wb, Path path) throws Exception {
		// The workbook is listed as a resource too, so it is closed after writing.
		try (wb; OutputStream out = Files.newOutputStream(path)) {
			wb.write(out);
		}
		return path;
	}

	/**
	 * Only files named with the "result_" prefix count as reports, which excludes the test's own
	 * workbooks.
	 */
	private List<Path> reports() throws Exception {
		try (Stream<Path> files = Files.list(dir)) {
			return files.filter(f -> f.getFileName().toString().startsWith("result_")).toList();
		}
	}
}
