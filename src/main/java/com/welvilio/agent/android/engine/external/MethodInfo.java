package com.welvilio.agent.android.engine.external;

import android.view.View;

/** Click hooks: each enter/end pair brackets an onClick or onItemClick body. */
public final class MethodInfo {

	private MethodInfo() {
	}

	public static void onClickEventEnter(View view, Class<?> owner) {
	}

	public static void onClickEventEnd() {
	}

	public static void onItemClickEnter(View view, int position, Class<?> owner) {
	}

	public static void onItemClickEnd() {
	}
}
