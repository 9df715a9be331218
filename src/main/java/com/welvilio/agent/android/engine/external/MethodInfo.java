package com.welvilio.agent.android.engine.external;

import android.view.View;

import com.welvilio.agent.method.MethodTrackData;
import com.welvilio.agent.method.MethodTrackDispatcher;
import com.welvilio.agent.util.StringUtils;

/**
 * Click hooks: each enter/end pair brackets an onClick or onItemClick body and becomes a click
 * (MethodTrackData of type 5, phase 0 enter, 1 end) handed to the agent's method listeners.
 */
public final class MethodInfo {

	private static final int TYPE_CLICK = 5;
	private static final ThreadLocal<MethodTrackData> entered = new ThreadLocal<MethodTrackData>();

	private MethodInfo() {
	}

	public static void onClickEventEnter(View view, Class<?> owner) {
		enter("onClick", owner, view, view != null ? idName(view) : null);
	}

	public static void onClickEventEnd() {
		end();
	}

	public static void onItemClickEnter(View view, int position, Class<?> owner) {
		enter("onItemClick", owner, view, String.valueOf(position));
	}

	public static void onItemClickEnd() {
		end();
	}

	private static void enter(String method, Class<?> owner, View view, String targetId) {
		try {
			MethodTrackData click = new MethodTrackData(owner.getName(), method, TYPE_CLICK, 0);
			click.setTarget(StringUtils.getShortName(owner.getName()), view != null ? view.getClass().getSimpleName() : null, targetId);
			entered.set(click);
			MethodTrackDispatcher.getInstance().dispatch(click);
		} catch (Throwable t) {
			// a hook never breaks the click it is called from
		}
	}

	private static void end() {
		MethodTrackData click = entered.get();
		entered.remove();
		if (click == null) {
			return;
		}
		try {
			MethodTrackData end = new MethodTrackData(click.getClassName(), click.getMethodName(), TYPE_CLICK, 1);
			end.setTarget(click.getOwnerName(), click.getTargetName(), click.getTargetId());
			MethodTrackDispatcher.getInstance().dispatch(end);
		} catch (Throwable t) {
			// a hook never breaks the click it is called from
		}
	}

	/** The view's id as its resource entry name ("btn_ok"), its number, or null without an id. */
	private static String idName(View view) {
		int id = view.getId();
		if (id == View.NO_ID) {
			return null;
		}
		try {
			return view.getResources().getResourceEntryName(id);
		} catch (Exception e) {
			return String.valueOf(id);
		}
	}
}
