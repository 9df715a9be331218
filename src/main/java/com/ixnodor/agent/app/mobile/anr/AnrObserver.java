/*
 * Watches the system ANR directory and, when a file there is closed after writing, starts a
 * background thread that polls `processAnr` every 50 ms. `processAnr` asks `ActivityManager` for
 * the first not-responding process. When that process is this one and the upload config enables
 * ANR reporting, it gathers the system's long message, a dump of all live thread stacks, this
 * process's block of the trace file and a condensed stack from `formatTrace`. It escapes their
 * quotes and passes them to `reportAnr`, which submits an `AnrEvent` and flushes uploads. Text is
 * joined with "<br>" as line breaks and "&&" before each thread section.
 */
package com.ixnodor.agent.app.mobile.anr;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.FileObserver;

import com.ixnodor.agent.app.core.TimeSync;
import com.ixnodor.agent.app.log.Logger2;
import com.ixnodor.agent.app.mobile.CpuMemMonitor;
import com.ixnodor.agent.app.mobile.DeviceInfo;
import com.ixnodor.agent.app.mobile.events.AnrEvent;
import com.ixnodor.agent.app.mobile.events.UploadManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

public class AnrObserver extends FileObserver {
	/**
	 * The trailing slash matters because `onEvent` appends the observer's relative file name
	 * directly to this string.
	 */
	private static String anrDir = "/data/anr/";
	/**
	 * Set to this process's id when a polling thread starts and reset to 0 only when polling times
	 * out; `readTraceForPid` is also given this value.
	 */
	private int lastPid;
	public static String lastTrace = "";
	/**
	 * Written before each thread header, so splitting output of `readTraceForPid` on it yields an
	 * empty section 0 and the first thread at index 1.
	 */
	private static String sectionSeparator = "&&";
	/**
	 * Used both as the line separator inside one string and as a regex in `split`; it has no regex
	 * metacharacters.
	 */
	private static String lineBreak = "<br>";
	private Context context;
	private ActivityManager activityManager;

	/**
	 * Puts a backslash before each double quote; null stays null, which lets `processAnr` skip
	 * reporting when the long message is missing.
	 */
	private String escapeQuotes(String msg) {
		String res = null;
		if (msg != null) {
			res = msg.replace("\"", "\\\"");
		}
		return res;
	}
	/**
	 * Example, package com.app, trace "&&\"main\"…<br>  at android.X<br>  at com.app.Foo.bar<br>
	 * at android.os.Looper.loop<br>": the result is the short message plus "  at
	 * com.app.Foo.bar<br>  at android.os.Looper.loop<br>", dropping frames above the first own
	 * frame.
	 */
	private String formatTrace(String trace, String shortMsg) {
		if(trace == null && shortMsg == null)
			return "";
		StringBuilder resBuilder = new StringBuilder();
		if(shortMsg != null)
			resBuilder.append(shortMsg + lineBreak);
		if(trace == null){
			return resBuilder.toString();
		}

		String[] sections = trace.split(sectionSeparator);
		// A trace with no separator, including an empty one, gives a single section that is
		// appended unchanged.
		if (sections.length <= 1) {
			resBuilder.append(sections[0].toString());
			return resBuilder.toString();
		}

		// Prefer the section of the main thread; quotes are already escaped at this point
		String[] lines = sections[1].toString().split(lineBreak);
		for (int i = 0; i < sections.length; i++) {
			String ln = sections[i].toString().trim();
			// Matches the escaped form because `processAnr` escapes quotes before calling; an
			// unescaped trace would never match here.
			if (ln.startsWith("\\\"main\\\"")) {
				lines = sections[i].toString().split(lineBreak);
				break;
			}
		}
		// Start from the first frame of the app's own package if there is one
		boolean findMyOwnClass = false;
		for (int i = 0; i < lines.length; i++) {
			String thisLine = lines[i].toString().trim();
			// Only lines starting with "at" count as frames, so thread headers and state lines are
			// dropped.
			if (!thisLine.equals("") && thisLine.startsWith("at")) {
				if (!findMyOwnClass) {
					if (thisLine.contains(this.context.getPackageName())) {
						resBuilder.append(lines[i].toString() + lineBreak);
						findMyOwnClass = true;
					}
				} else {
					resBuilder.append(lines[i].toString() + lineBreak);
				}
			}
		}
		// Fallback: with no frame from the app's package, every frame of the chosen section is
		// kept.
		if (!findMyOwnClass) {
			for (int i = 0; i < lines.length; i++) {
				String thisLine = lines[i].toString().trim();
				if (!thisLine.equals("") && thisLine.startsWith("at")) {
					resBuilder.append(lines[i].toString() + lineBreak);
				}
			}
		}
		return resBuilder.toString();
	}

	/**
	 * Returns the first not-responding entry, which may belong to another process; returns null
	 * when the list is null or has no such entry.
	 */
	public ActivityManager.ProcessErrorStateInfo findAnrErrorState() {
		List<ActivityManager.ProcessErrorStateInfo> processErrorStateInfos =  this.activityManager.getProcessesInErrorState();
		if (processErrorStateInfos != null) {
			for (ActivityManager.ProcessErrorStateInfo errorStateInfo : processErrorStateInfos) {
				if (errorStateInfo.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) {
					return errorStateInfo;
				}
			}
		}
		return null;
	}

	/**
	 * Example for pid 1234: lines are skipped until one contains "pid 1234", then until the first
	 * line starting with a quote. That line is written with "&&". Later lines are copied, with
	 * thread headers prefixed by "&&", until a line contains "end 1234". Blank lines are skipped
	 * throughout. A missing file or a failure returns what was collected, possibly "".
	 */
	public String readTraceForPid(String traceFile, String pid) {
		StringBuilder resBuilder = new StringBuilder();
		File file = new File(traceFile);

		if (file.exists()) {
			FileInputStream fileInputStream = null;
			try {
				fileInputStream = new FileInputStream(file);
				InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

				String line = "";
				// 1: looking for the pid header, 2: looking for the first thread, 3: collecting until the end marker
				int now_step = 1;
				String match_str = "pid " + pid;
				String end_str = "end " + pid;

				while ((line = bufferedReader.readLine()) != null) {
					if (line.trim().equals("")) {
						continue;
					}
					if (now_step == 1) {
						if (line.contains(match_str)) {
							now_step = 2;
						}
						continue;
					}
					if (now_step == 2) {
						if (line.trim().startsWith("\"")) {
							resBuilder.append(sectionSeparator + line + lineBreak);
							now_step = 3;
						}
						continue;
					}

					if (now_step == 3) {
						if (line.contains(end_str)) {
							break;
						}
						if (line.trim().startsWith("\"")) {
							resBuilder.append(sectionSeparator + line + lineBreak);
						} else {
							resBuilder.append(line + lineBreak);
						}
					}
				}
				fileInputStream.close();
				inputStreamReader.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException ueex) {
				ueex.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				try {
					fileInputStream.close();
				} catch (Exception closeEx) {
				}
			}
		}
		return resBuilder.toString();
	}

	public void reportAnr(String id, String longMsg, String threadDump, String anrTrace, String traceMsg) {
		AnrEvent anrEvent = new AnrEvent();

		anrEvent.anrId = id;
		anrEvent.startTime = TimeSync.getCorrectedTime();
		anrEvent.memFree = DeviceInfo.getAvailableMemory();
		anrEvent.cpuUsed = CpuMemMonitor.cpuUsage.get();

		// Example: "a<br>b<br>c" splits into "a", "b", "c", giving "a<br>b<br>"; with no "<br>"
		// the whole trace is kept.
		String[] sps = anrTrace.split(lineBreak, 3);
		anrEvent.sdCardRaw = sps.length > 1 ? sps[0] + lineBreak + sps[1] + lineBreak : anrTrace;
		anrEvent.description = "";
		anrEvent.anrLog = longMsg;
		anrEvent.anrThreads = threadDump;
		anrEvent.anrTrace = anrTrace;
		anrEvent.anrTrackRaw = traceMsg;
		anrEvent.serial = Build.SERIAL;
		anrEvent.rom = Build.VERSION.INCREMENTAL;

		Logger2.debug("[IXNODOR]", "Anr Data Info : " + anrEvent.toString());
		UploadManager.submitData(anrEvent.toString(),"nest_anr", anrEvent, 0);
		// The flush sends the event right away instead of waiting for the next scheduled upload.
		if(UploadManager.instance != null){
			UploadManager.instance.flush();
		}
	}

	/**
	 * Returns true whenever any process is not responding, even another one or with reporting
	 * disabled, which ends the caller's polling; false keeps it polling.
	 */
	public boolean processAnr(String traceFilePath) {
		ActivityManager.ProcessErrorStateInfo anrStateInfo = findAnrErrorState();
		if (anrStateInfo != null) {
			if(anrStateInfo.pid == android.os.Process.myPid()){
				if(UploadManager.config != null && UploadManager.config.anrEnabled){
					Logger2.debug("[IXNODOR]", "Anr begin...");
					String id = UuidUtils.newUuid();
					// An empty or missing message becomes null and stays null through escaping, so
					// the report below is skipped.
					String longMsg = anrStateInfo.longMsg == null || anrStateInfo.longMsg.isEmpty() ? null : anrStateInfo.longMsg.replace("\n", lineBreak);
					longMsg = escapeQuotes(longMsg);
					String dumpMsg = dumpAllThreadStacks();
					dumpMsg = escapeQuotes(dumpMsg);
					// `lastPid` holds this process's id here, because `onEvent` sets it before
					// polling starts.
					String traceMsg = readTraceForPid(traceFilePath, this.lastPid + "");
					traceMsg = escapeQuotes(traceMsg);
					// `formatTrace` gets the already escaped trace, so its escaped main-thread
					// match can succeed.
					String anrTrack = escapeQuotes(formatTrace(traceMsg, anrStateInfo.shortMsg));

					if(longMsg != null && dumpMsg != null && traceMsg != null && anrTrack != null){
						reportAnr(id, longMsg, dumpMsg, anrTrack, traceMsg);
					}
				}else {
					if(UploadManager.instance != null){
						UploadManager.instance.flush();
					}
				}
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Produces "&&name:<br>  at frame<br>…" for each thread, omitting threads whose stack is
	 * empty.
	 */
	public String dumpAllThreadStacks() {
		Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
		if (allStackTraces == null) {
			return "";
		}
		StringBuilder stringBuilder = new StringBuilder();
		for (Map.Entry<Thread, StackTraceElement[]> entry : allStackTraces.entrySet()) {
			if (entry.getValue() != null) {
				if(entry.getValue().length == 0){
					continue;
				}
				stringBuilder.append(sectionSeparator+ entry.getKey().getName() + ":" + lineBreak);
				for (StackTraceElement stackTraceElement : entry.getValue()) {
					if (!stackTraceElement.toString().trim().equals("")) {
						stringBuilder.append("  at " + stackTraceElement.toString());
						stringBuilder.append(lineBreak);
					}
				}
			}
		}
		return stringBuilder.toString();
	}

	@Override
	public void onEvent(int event, final String path) {
		Logger2.debug("[IXNODOR]", "ANR FileObserver type : " + event);
		switch (event) {
			case FileObserver.CLOSE_WRITE:
				try {
					Logger2.debug("[IXNODOR]", "ANR FileObserver CLOSE_WRITE.");
					// Allows one polling thread per process. Because `lastPid` is reset only on
					// timeout, later events start no thread once `processAnr` has returned true.
					if (this.lastPid != android.os.Process.myPid()) {
						this.lastPid = android.os.Process.myPid();
						// Polling runs off the observer's event thread, so its 50 ms sleeps do not
						// hold up event delivery.
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									String destName = anrDir + path;
									AnrObserver ao = AnrObserver.this;
									// Poll until the system reports the ANR state for a process, for up to
									// 20 s or until interrupted; then the next trace file is watched again
									long deadline = System.currentTimeMillis() + 20000L;
									while (!ao.processAnr(destName)) {
										try {
											Thread.sleep(50L);
										} catch (InterruptedException ex) {
											// A zero deadline makes the check below end the loop
											// at once.
											deadline = 0;
										}
										if (System.currentTimeMillis() > deadline) {
											ao.lastPid = 0;
											break;
										}
										destName = anrDir + path;
										ao = AnrObserver.this;
									}
								} catch (Exception e) {
									e.printStackTrace();
									Logger2.error("[IXNODOR]", "ANR Exception : " + e.toString());
								}
							}
						}).start();
					}
				} catch (Exception ioEx) {
				} catch (Error err) {
				}
				break;
		}
	}

	/**
	 * Leaves `context` and `activityManager` unset, and `findAnrErrorState` and `formatTrace`
	 * dereference them.
	 */
	protected AnrObserver() {
		super(new File(anrDir), FileObserver.CLOSE_WRITE);
	}

	/**
	 * Only `CLOSE_WRITE` events are requested, and as with any `FileObserver`, none arrive until
	 * `startWatching` is called.
	 */
	public AnrObserver(Context context) {
		super(new File(anrDir), FileObserver.CLOSE_WRITE);
		this.context = context;
		this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	}
}
