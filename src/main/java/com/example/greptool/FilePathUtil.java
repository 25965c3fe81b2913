/*
 * Lists every regular file beneath a directory, recursing into all subfolders.
 */
package com.example.greptool;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Predicate;

public class FilePathUtil {
	//指定したフォルダ配下の通常ファイルのパスを取得する
	public static Path[] getFullPaths( String dirName ) throws IOException  {
	    Predicate<? super Path> predicate = f -> Files.isRegularFile( f );
	    // The filter drops directories. A missing start directory makes Files.walk throw
	    // IOException.
	    return Files.walk( Paths.get( dirName ) ).filter( predicate ).toArray( Path[]::new );
	}
}
