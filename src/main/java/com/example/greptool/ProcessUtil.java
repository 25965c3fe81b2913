/*
 * Reports the running JVM's process ID as a decimal string.
 */
package com.example.greptool;

public class ProcessUtil {
    //実行中のJVMのプロセスIDを取得する
    public static String getProcessId() {
        return String.valueOf(ProcessHandle.current().pid());
    }
}
