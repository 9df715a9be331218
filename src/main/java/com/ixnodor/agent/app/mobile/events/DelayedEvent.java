/*
 * Base of the event classes. It supplies the quote character used in hand-built JSON and a Delayed
 * implementation reporting zero delay and equal ordering.
 */
package com.ixnodor.agent.app.mobile.events;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class DelayedEvent implements Delayed {
  public String quote = "\"";
  public boolean ready = false;

  public int compareDelay(Delayed other)
  {
    return 0;
  }

  @Override
  public int compareTo(Delayed other)
  {
    return compareDelay(other);
  }

  @Override
  public long getDelay(TimeUnit unit)
  {
    return 0;
  }
}
