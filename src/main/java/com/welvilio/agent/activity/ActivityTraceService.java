package com.welvilio.agent.activity;

import com.welvilio.agent.config.AgentCore;
import com.welvilio.agent.service.BaseService;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the activity and app lifecycle events for the next upload while started (the config's
 * activity switch), and asks for an upload when an activity has paused, whatever that switch.
 */
public final class ActivityTraceService extends BaseService implements ActivityEventListener {

	private static final int MAX_EVENTS = 500;

	private final List<ActivityEvent> events = new ArrayList<ActivityEvent>();

	public ActivityTraceService(AgentCore core) {
		super(core);
	}

	@Override
	public void init() {
	}

	@Override
	public void onActivityEvent(ActivityEvent event) {
		synchronized (events) {
			if (isStarted()) {
				if (events.size() >= MAX_EVENTS) {
					events.remove(0);
				}
				events.add(event);
			}
		}
		if (ActivityEvent.ON_PAUSE.equals(event.getMethodName()) && event.getEventType() == 1) {
			agentCore.requestUpload();
		}
	}

	public List<ActivityEvent> drainEvents() {
		synchronized (events) {
			List<ActivityEvent> drained = new ArrayList<ActivityEvent>(events);
			events.clear();
			return drained;
		}
	}
}
