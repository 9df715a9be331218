/*
 * Hooks that stand in for BitmapFactory decode calls and forward each one unchanged, so callers
 * get the platform's Bitmap, or null when it cannot decode, as before.
 */
package com.welvilio.agent.android.engine.external;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.InputStream;

/** Pass-through hooks for BitmapFactory: the same Options object reaches the platform. */
public final class BitmapFactoryInstrumentation {

	private BitmapFactoryInstrumentation() {
	}

	/**
	 * opts is passed on as the same object, so sizes written into it under inJustDecodeBounds
	 * reach the caller.
	 */
	public static Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options opts) {
		return BitmapFactory.decodeStream(is, outPadding, opts);
	}

	public static Bitmap decodeFile(String pathName, BitmapFactory.Options opts) {
		return BitmapFactory.decodeFile(pathName, opts);
	}

	public static Bitmap decodeByteArray(byte[] data, int offset, int length) {
		return BitmapFactory.decodeByteArray(data, offset, length);
	}
}
