/*
 * Computes CPU usage percentages on Linux from proc counters: the first line of /proc/stat holds
 * system-wide tick counters, and /proc/<pid>/stat holds one process's tick counters. Each line is
 * split into whitespace tokens, and a percentage comes from the difference between an earlier and
 * a later sample. Callers either keep samples in a CpuUsageRawData window and pass it to
 * fillCpuUsageInfo, or call syncGetProcessCpuUsage, which takes both samples around a sleep. The
 * percentage methods return -1 when the samples can't be used.
 */
package com.jalvibex.library.util;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.commons.io.IOUtils;

public final class CpuInfoHelper
{
    /**
     * Two-sample sliding window of raw stat lines; each update moves the previous end sample into
     * the start slots.
     */
    public static class CpuUsageRawData
    {
        public String ProcessStart;
        public String ProcessEnd;
        public String TotalStart;
        public String TotalEnd;

        public void update(String systemStat, String processStat)
        {
            ProcessStart = ProcessEnd;
            ProcessEnd = processStat;

            TotalStart = TotalEnd;
            TotalEnd = systemStat;
        }

        /**
         * True only after two update calls with non-empty lines, which is when fillCpuUsageInfo
         * has both samples to compare.
         */
        public boolean isFilled()
        {
            return !StringUtils.isNullOrEmpty(TotalStart) && !StringUtils.isNullOrEmpty(TotalEnd)
                && !StringUtils.isNullOrEmpty(ProcessStart) && !StringUtils.isNullOrEmpty(ProcessEnd);
        }
    }

    public static class CpuUsageInfo
    {
        public float ProcessCpuUsage;
        public float TotalCpuUsage;
    }

    private static final String sLogTag = CpuInfoHelper.class.getSimpleName();

    /**
     * Token 0 of the aggregate line is the "cpu" label, so counters start at 1; token 4 is idle in
     * the standard column order user, nice, system, idle.
     */
    private static final int FIRST_SYS_CPU_COLUMN_INDEX = 1;
    private static final int IDLE_SYS_CPU_COLUMN_INDEX = 4;

    public String readSystemStat() {
        RandomAccessFile reader = null;
        String load = null;

        try {
            reader = new RandomAccessFile("/proc/stat", "r");
            load = reader.readLine();
        } catch (IOException ex) {
            LogWrapper.logException(sLogTag, "", ex);
        } finally {
            IOUtils.closeQuietly(reader);
        }

        return load;
    }

    /**
     * Percentage of elapsed ticks spent busy. Example: busy 1000 and idle 3000 first, then busy
     * 1300 and idle 3700, gives 300 / 1000 * 100 = 30.
     */
    public float getSystemCpuUsage(String firstStat, String lastStat)
    {
        String[] firstStatValues = splitStatLine(firstStat);
        long firstStatIdleTime = getSystemIdleTime(firstStatValues);
        long firstStatUpTime = getSystemUptime(firstStatValues);

        String[] lastStatValues = splitStatLine(lastStat);
        long lastStatIdleTime = getSystemIdleTime(lastStatValues);
        long lastStatUpTime = getSystemUptime(lastStatValues);

        float cpuUsage = -1;

        // Gives -1 when any counter failed to parse, when total ticks did not grow (which keeps
        // the divisor positive), or when busy ticks went down.
        if (firstStatIdleTime >= 0
                && firstStatUpTime >= 0
                && lastStatIdleTime >= 0
                && lastStatUpTime >= 0
                && lastStatUpTime + lastStatIdleTime > firstStatUpTime + firstStatIdleTime
                && lastStatUpTime >= firstStatUpTime) {
            cpuUsage = (float) (lastStatUpTime - firstStatUpTime)
                    / ((lastStatUpTime + lastStatIdleTime) - (firstStatUpTime + firstStatIdleTime)) * 100;
        }

        return cpuUsage;
    }

    /**
     * Busy ticks are the sum of every counter after the label except idle, so iowait and the later
     * columns count as busy; the result is -1 as soon as one token is not a number.
     */
    public long getSystemUptime(String[] statValues)
    {
        long sum = 0;

        for(int i = FIRST_SYS_CPU_COLUMN_INDEX; i < statValues.length; ++i)
        {
            if(i == IDLE_SYS_CPU_COLUMN_INDEX)
            {
                continue;
            }

            try {
                sum += Long.parseLong(statValues[i]);
            } catch(NumberFormatException ex) {
                LogWrapper.logException(sLogTag, "", ex);
                sum = -1;
                break;
            }
        }

        return sum;
    }

    public long getSystemIdleTime(String[] statValues)
    {
        long idle = -1;

        try {
            idle = Long.parseLong(statValues[IDLE_SYS_CPU_COLUMN_INDEX]);
        } catch(NumberFormatException ex) {
            LogWrapper.logException(sLogTag, "", ex);
        }

        return idle;
    }

    public String readProcessStat(int pid) {
        RandomAccessFile reader = null;
        String load = null;

        try {
            reader = new RandomAccessFile("/proc/" + pid + "/stat", "r");
            load = reader.readLine();
        } catch (IOException ex) {
            LogWrapper.logException(sLogTag, "", ex);
        } finally {
            IOUtils.closeQuietly(reader);
        }

        return load;
    }

    /**
     * The process's share of a tick interval, as a percentage: 50 process ticks over 1000 ticks
     * gives 5. It is -1 unless timeBetweenStats is positive and the process counter did not go
     * down.
     */
    public float getProcessCpuUsage(String firstStat, String lastStat, long timeBetweenStats)
    {
        long firstProcessUptime = getProcessUptime(splitStatLine(firstStat));
        long lastProcessUptime = getProcessUptime(splitStatLine(lastStat));

        float cpuUsage = -1;

        if (firstProcessUptime >= 0
                && lastProcessUptime >= firstProcessUptime
                && timeBetweenStats > 0)
        {
            cpuUsage = 100.0f * (lastProcessUptime - firstProcessUptime) / timeBetweenStats;
        }

        return cpuUsage;
    }

    /**
     * Tokens 13 and 14 are the process's user and system ticks in the proc stat format; parse
     * errors are not caught here and reach the caller.
     */
    public long getProcessUptime(String[] statValues)
    {
        return Long.parseLong(statValues[13]) + Long.parseLong(statValues[14]);
    }

    /**
     * Tokens 15 and 16 are the user and system ticks of waited-for children.
     */
    public long getProcessIdleTime(String[] statValues)
    {
        return Long.parseLong(statValues[15]) + Long.parseLong(statValues[16]);
    }

    /**
     * Blocks the calling thread for sleepInterval milliseconds. Returns -1 if any read fails or
     * the sleep is interrupted; in that case the interrupt flag is set again so callers can see
     * it.
     */
    public float syncGetProcessCpuUsage(int processId, long sleepInterval)
    {
        float cpuUsage = -1;

        String firstProcessStat = readProcessStat(processId);
        String firstSystemStat = readSystemStat();

        if (firstProcessStat == null || firstSystemStat == null)
        {
            return cpuUsage;
        }

        try
        {
            Thread.sleep(sleepInterval);
        }
        catch (Exception ex)
        {
            if (ex instanceof InterruptedException)
            {
                Thread.currentThread().interrupt();
            }
            LogWrapper.logException(sLogTag, "", ex);
            return cpuUsage;
        }

        String lastProcessStat = readProcessStat(processId);
        String lastSystemStat = readSystemStat();

        if (lastProcessStat == null || lastSystemStat == null)
        {
            return cpuUsage;
        }

        // The divisor here is the change in system busy ticks only, unlike fillCpuUsageInfo, which
        // divides by busy plus idle ticks.
        long firstSystemUptime = getSystemUptime(splitStatLine(firstSystemStat));
        long lastSystemUptime = getSystemUptime(splitStatLine(lastSystemStat));

        cpuUsage = getProcessCpuUsage(firstProcessStat,
                lastProcessStat,
                lastSystemUptime - firstSystemUptime);

        return cpuUsage;
    }

    /**
     * Runs of two or more whitespace characters become one space so the split yields no empty
     * tokens, e.g. "cpu  10 20" gives "cpu", "10", "20"; null input throws NullPointerException.
     */
    public String[] splitStatLine(String statLineData)
    {
        statLineData = statLineData.replaceAll("\\s{2,}", " ");
        return statLineData.split("\\s");
    }

    /**
     * Needs a filled rawStats (see isFilled), because a null slot makes splitStatLine throw.
     */
    public void fillCpuUsageInfo(CpuUsageRawData rawStats, CpuUsageInfo infoToFill)
    {
        infoToFill.TotalCpuUsage = getSystemCpuUsage(rawStats.TotalStart, rawStats.TotalEnd);

        long timeBetweenStats = getFullTimeForPeriod(rawStats.TotalStart, rawStats.TotalEnd);
        infoToFill.ProcessCpuUsage = getProcessCpuUsage(rawStats.ProcessStart, rawStats.ProcessEnd, timeBetweenStats);
    }

    /**
     * Total ticks elapsed between the two samples, busy plus idle.
     */
    private long getFullTimeForPeriod(String statDataStart, String statDataEnd)
    {
        String[] statValues = splitStatLine(statDataStart);
        long uptimeFirst = getSystemUptime(statValues);
        long idleFirst = getSystemIdleTime(statValues);

        statValues = splitStatLine(statDataEnd);
        long uptimeLast = getSystemUptime(statValues);
        long idleLast = getSystemIdleTime(statValues);

        return uptimeLast + idleLast - uptimeFirst - idleFirst;
    }
}
