/*
 * Records wall-clock marks for the unpack and pagination phases and combines them with display,
 * memory and CPU details into a plain-text report. Callers mark unpack start, pagination start and
 * pagination end in that order before calling buildReport. A field that was never marked stays 0
 * and yields a meaningless interval.
 */
package com.evderio.ebookreader.ui.benchmark;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.evderio.ebookreader.readers.epub.engine.epub.model.EpubBook;
import com.evderio.ebookreader.utils.UtilsDisplay;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class BenchmarkReportManager
{
    private long unpackStartTime;

    private long paginationStartTime;

    private long paginationEndTime;

    private ActivityManager.MemoryInfo getMemoryInfo(Context context)
    {
        ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        return memInfo;
    }

    /**
     * The text always starts with the ABI line. When /proc/cpuinfo is absent or reading fails,
     * only that line and whatever was read before the failure are returned.
     */
    private String readCpuInfo()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("abi: ").append(Build.CPU_ABI).append("\n");

        File file = new File("/proc/cpuinfo");

        if (file.exists())
        {
            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String aLine;
                while ((aLine = br.readLine()) != null) {
                    sb.append(aLine + "\n");
                }

                br.close();
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }

        return sb.toString();
    }

    private long toMegabytes(long bytes)
    {
        // Integer division truncates: 3221225472 bytes gives 3072 MB, and anything under 1048576
        // bytes gives 0.
        return bytes / (1024L * 1024L);
    }

    public String getDeviceInfo(Context context)
    {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();


        String str = "DEVICE INFO:\nHeight: %d px\nWidth: %d px\nDensity: %d dpi\nDiagonal: %.1f'\n";

        return String.format(str,
                dm.heightPixels, dm.widthPixels, dm.densityDpi,
                 UtilsDisplay.getScreenDiagonal(context));
    }

    public String buildReport(Context context, EpubBook epubBook)
    {
        // Millisecond differences become seconds, so marks of 10000 and 12500 give 2.50 s once
        // formatted.
        double tUnpack = ((paginationStartTime - unpackStartTime) / 1000.0d);
        double tPagination = ((paginationEndTime - paginationStartTime) / 1000.0d);
        int totalPagesCount = epubBook.pagination.getPageCount();
        // This is floating-point division, so a book with zero pages yields Infinity or NaN rather
        // than an exception.
        double tPerPage = tPagination / totalPagesCount;

        // memory
        ActivityManager.MemoryInfo memInfo = getMemoryInfo(context);

        // The device-info text is concatenated into the format string, so its lines appear between
        // the timing lines and the memory lines. The arguments fill only the remaining
        // placeholders.
        String str = "Unpacking time: %.2f s\nPagination time: %.2f s\nTotal pages: %d\nAvg time per page: %.2f s\n"
                + getDeviceInfo(context) + "Total memory: %d MB\nAvail memory: %d MB\n%s";

        return String.format(str, tUnpack, tPagination,
                             totalPagesCount, tPerPage,
                             toMegabytes(memInfo.totalMem),
                             toMegabytes(memInfo.availMem),
                             readCpuInfo());
    }

    public void markPaginationEnd() {
        this.paginationEndTime = System.currentTimeMillis();
    }

    public void markPaginationStart() {
        this.paginationStartTime = System.currentTimeMillis();
    }

    public void markUnpackStart() {
        this.unpackStartTime = System.currentTimeMillis();
    }
}
