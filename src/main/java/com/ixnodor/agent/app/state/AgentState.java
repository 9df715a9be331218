/*
 * Holds the agent's process-wide state in static fields: the user, clock and upload configs,
 * atomic syncing and enabled flags (starting false and true), and a list of pending event strings.
 */
package com.ixnodor.agent.app.state;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

public class AgentState extends Thread {

	public static UserConfig userConfig = new UserConfig();
	public static ClockConfig clockConfig = new ClockConfig();
	public static UploadConfig uploadConfig = new UploadConfig();

	public static AtomicBoolean syncing = new AtomicBoolean(false);
	public static AtomicBoolean enabled = new AtomicBoolean(true);

	private static XPath xpathReader = XPathFactory.newInstance().newXPath();

	private static boolean paused = false;
	public static List<String> pendingEvents = new ArrayList<String>();
}
