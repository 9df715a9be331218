package com.ixnodor.agent.app.mobile;

import android.os.Process;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Samples the app's CPU use every few seconds: the process's CPU time against the wall time of all
 * cores, in percent (/proc/stat is not readable from API 26).
 */
public class CpuMemMonitor extends Thread {
    public static AtomicInteger cpuUsage = new AtomicInteger(0);

    @Override
    public void run() {
        long cpu = Process.getElapsedCpuTime();
        long wall = System.nanoTime();
        while (true) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                return;
            }
            long nowCpu = Process.getElapsedCpuTime();
            long nowWall = System.nanoTime();
            cpuUsage.set((int) ((nowCpu - cpu) * 100000000L
                    / ((nowWall - wall) * Runtime.getRuntime().availableProcessors())));
            cpu = nowCpu;
            wall = nowWall;
        }
    }
}
