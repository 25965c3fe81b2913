/*
 * Writes a list of lines as a UTF-8 file inside a given directory. It first rejects any file name
 * that is not one plain path element, so the name alone cannot point outside that directory.
 */
package com.example.greptool;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

public class CsvUtil {
    public static boolean createCSV(final String outCsvDir, final String outCsvFile, final List<String> lines) throws IOException {
        String outDir = outCsvDir;
        // Appending the separator lets plain string concatenation join directory and name later,
        // so "out" becomes "out/" on a Unix system.
        if(!outDir.endsWith(File.separator)){
            outDir = outDir + File.separator;
        }
        Path fileName;
        try {
            fileName = Paths.get(outCsvFile);
        } catch (InvalidPathException e) {
            throw new IOException("Invalid CSV file name: " + outCsvFile, e);
        }
        // This rejects absolute names, names with more than one element such as "sub/a.csv", and
        // the names "." and "..". Each rejection surfaces as an IOException.
        if (fileName.getRoot() != null || fileName.getNameCount() != 1
                || ".".equals(fileName.toString()) || "..".equals(fileName.toString())) {
            throw new IOException("Invalid CSV file name: " + outCsvFile);
        }
        Path filePath = Paths.get(outDir + outCsvFile) ;
        // Files.write with no options creates the file or truncates an existing one. The method
        // either returns true or throws; it never returns false.
        Files.write(filePath, lines, StandardCharsets.UTF_8);
        return true;
    }
}
