/*
 * Loads the SDK's UI resources by name: layouts from the app's layout resources and PNG images
 * from its assets. A reflective entry point reaches these helpers by method name.
 */
package com.pelbedor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;

import com.pelbedor.utils.PluginUtils;

import java.io.InputStream;

/**
 * Calls the SDK's view helpers below by name.
 */
public class AssetLoader {

	/**
	 * Calls the public method methodName of this class with types and args, on target; the
	 * helpers are static, so target does not change them. Returns null when the call fails.
	 */
	public static Object execute(Object target, String methodName, Class<?>[] types, Object[] args) {
		try {
			// getMethod finds only public methods. A wrong name, wrong types, or an exception
			// thrown inside the helper all end in the catch, which returns null.
			return AssetLoader.class.getMethod(methodName, types).invoke(target, args);
		} catch (Exception e) {
			PluginUtils.println("AssetLoader.execute " + methodName + " : " + e);
			return null;
		}
	}

	/**
	 * Inflates the SDK layout of that file name, e.g. "i_vy_ad_sales.xml".
	 */
	public static View getAssetLayout(Context context, String name) {
		// ".xml" is stripped only where it occurs; a name without it is looked up as is.
		int id = context.getResources().getIdentifier(name.replace(".xml", ""), "layout", context.getPackageName());
		return LayoutInflater.from(context).inflate(id, null);
	}

	/**
	 * Decodes the SDK image of that name from assets/NAME.png.
	 */
	public static Bitmap getAssetImg(Context context, String name) throws Exception {
		InputStream in = context.getAssets().open(name + ".png");
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
	}
}
