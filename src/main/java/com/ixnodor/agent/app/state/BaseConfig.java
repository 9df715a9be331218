/*
 * Gives every config subclass one shared static XPath evaluator.
 */
package com.ixnodor.agent.app.state;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

public abstract class BaseConfig {
	public static XPath xpathEvaluator = XPathFactory.newInstance().newXPath();
}
