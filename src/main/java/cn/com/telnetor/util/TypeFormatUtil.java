/*
 * Holds static lookup tables from string keys to display text, units and image resources for
 * device types, sensor readings and light modes. init fills every table from the given Context's
 * resources and must run before any getter; until then every lookup returns null. The getters are
 * plain map reads, so an unknown key gives null, except in getTypeImageByKey, whose int return
 * needs the key to exist. Calling init again overwrites the same keys with fresh strings, which
 * picks up a changed locale.
 */
package cn.com.telnetor.util;

import android.content.Context;

import cn.com.telnetor.R;

import java.util.HashMap;
import java.util.Map;

public class TypeFormatUtil
{
	/**
	 * Maps reading types "1" to "14" to localized titles. unitMap and imageMap use the same
	 * fourteen keys, so a reading's title, unit and icon line up.
	 */
	private static Map<String, String> typeMap = new HashMap<String, String>();
	private static Map<String, String> unitMap = new HashMap<String, String>();
	private static Map<String, Integer> imageMap = new HashMap<String, Integer>();
	/**
	 * Maps a device type code to a model label, followed by a space and a localized category name.
	 */
	private static Map<String, String> nameMap = new HashMap<String, String>();
	/**
	 * Uses the same device type keys as nameMap but holds only the model label, without the
	 * category.
	 */
	private static Map<String, String> nameLimitMap = new HashMap<String, String>();
	/** 开关灯带模式 **/
	private static Map<String, String> lightModeMap = new HashMap<String, String>();
	/** 定时类型：开灯 **/
	public static final int LightTiming_TurnOn = 0;
	/**
	 * Must be called with a Context before the getters are used. It only puts entries, so a second
	 * call overwrites values and leaves the set of keys unchanged.
	 */
	public static void init(Context ctx)
	{
		lightModeMap.put("1", "Mode1");
		lightModeMap.put("2", "Mode2");
		lightModeMap.put("3", "Mode3");
		// Key "4" is never registered, so Mode4 to Mode7 sit on keys "5" to "8" and a lookup of
		// "4" returns null.
		lightModeMap.put("5", "Mode4");
		lightModeMap.put("6", "Mode5");
		lightModeMap.put("7", "Mode6");
		lightModeMap.put("8", "Mode7");
		// Keys "243" and "0" share the turn-on label and "244" holds the turn-off label, so two
		// different codes display the same text.
		lightModeMap.put("243", ctx.getString(R.string.timingtype_openlight));
		lightModeMap.put("0", ctx.getString(R.string.timingtype_openlight));
		lightModeMap.put("244", ctx.getString(R.string.timingtype_closelight));
		
		nameMap.put("1", "YG-01" + " " + ctx.getResources().getString(R.string.cartegory1));
		nameMap.put("2", "YG-02"+ " " + ctx.getResources().getString(R.string.cartegory6));
		nameMap.put("5", "YG-05" + " "  + ctx.getResources().getString(R.string.cartegory7));
		// Several type codes share a category string here, and nameLimitMap repeats one model
		// label for keys "90", "91" and "92". Neither map can be inverted back to a single code.
		nameMap.put("86", "YG-56" + " "  + ctx.getResources().getString(R.string.cartegory8));
		nameMap.put("7", "YG-07" + " " + ctx.getResources().getString(R.string.cartegory8));
		nameMap.put("87", "YG-57" + " " + ctx.getResources().getString(R.string.cartegory9));
		nameMap.put("8", "YG-08" + " "  + ctx.getResources().getString(R.string.cartegory9));	
		nameMap.put("88", "YG-58" + " " + ctx.getResources().getString(R.string.cartegory10));
		nameMap.put("89", "YG-59" + " " + ctx.getResources().getString(R.string.cartegory11));
		nameMap.put("33", "YG-21" + " " + ctx.getResources().getString(R.string.cartegory3));
		nameMap.put("80", "YG-50" + " " + ctx.getResources().getString(R.string.cartegory3));
		nameMap.put("65", "YG-41" + " " + ctx.getResources().getString(R.string.cartegory4));
		nameMap.put("66", "YG-42" + " " + ctx.getResources().getString(R.string.cartegory5));
		nameMap.put("81", "YG-51" + " " + ctx.getResources().getString(R.string.cartegory4));
		nameMap.put("82", "YG-52" + " " + ctx.getResources().getString(R.string.cartegory5));
		nameMap.put("90", "YG-5A" + " " + ctx.getResources().getString(R.string.cartegory12));
		nameMap.put("91", "YG-5A" + " " + ctx.getResources().getString(R.string.cartegory15));
		nameMap.put("92", "YG-5A" + " " + ctx.getResources().getString(R.string.cartegory16));
		nameMap.put("123", "YG-S7" + " " + ctx.getResources().getString(R.string.cartegory15));
		nameMap.put("124", "YG-S7" + " " + ctx.getResources().getString(R.string.cartegory16));
		nameMap.put("139", "YG-S8" + " " + ctx.getResources().getString(R.string.cartegory15));
		nameMap.put("140", "YG-S8" + " " + ctx.getResources().getString(R.string.cartegory16));
		
		nameLimitMap.put("1", "YG-01");
		nameLimitMap.put("2", "YG-02");
		nameLimitMap.put("5", "YG-05");
		nameLimitMap.put("86", "YG-56");
		nameLimitMap.put("7", "YG-07");
		nameLimitMap.put("87", "YG-57");
		nameLimitMap.put("8", "YG-08");
		nameLimitMap.put("88", "YG-58");
		nameLimitMap.put("89", "YG-59");
		nameLimitMap.put("90", "YG-5A");
		nameLimitMap.put("33", "YG-21");
		nameLimitMap.put("80", "YG-50");
		nameLimitMap.put("65", "YG-41");
		nameLimitMap.put("66", "YG-42");
		nameLimitMap.put("81", "YG-51");
		nameLimitMap.put("82", "YG-52");
		nameLimitMap.put("91", "YG-5A");
		nameLimitMap.put("92", "YG-5A");
		nameLimitMap.put("123", "YG-S7");
		nameLimitMap.put("124", "YG-S7");
		nameLimitMap.put("139", "YG-S8");
		nameLimitMap.put("140", "YG-S8");
		
		typeMap.put("1", ctx.getResources().getString(R.string.soil_moisture_title));
		typeMap.put("2", ctx.getResources().getString(R.string.soil_temp_title));
		typeMap.put("3", ctx.getResources().getString(R.string.soil_diandao_title));
		typeMap.put("4", ctx.getResources().getString(R.string.soil_ph_title));
		typeMap.put("5", ctx.getResources().getString(R.string.soil_dan_title));
		typeMap.put("6", ctx.getResources().getString(R.string.soil_lin_title));
		typeMap.put("7", ctx.getResources().getString(R.string.soil_jia_title));
		typeMap.put("8", ctx.getResources().getString(R.string.soil_yandu_title));
		typeMap.put("9", ctx.getResources().getString(R.string.soil_tds_title));
		typeMap.put("10", ctx.getResources().getString(R.string.air_moisture_title));
		typeMap.put("11", ctx.getResources().getString(R.string.air_temp_title));
		typeMap.put("12", ctx.getResources().getString(R.string.air_light_title));
		typeMap.put("13", ctx.getResources().getString(R.string.air_ultraviolet_title));
		typeMap.put("14", ctx.getResources().getString(R.string.air_co2_title));

		unitMap.put("1", "%");
		unitMap.put("2", "℃");
		unitMap.put("3", "%");
		// Readings "4", "9" and "13" have an empty unit rather than a missing one, so callers get
		// "" and not null for them.
		unitMap.put("4", "");
		unitMap.put("5", "mg/L");
		unitMap.put("6", "mg/L");
		unitMap.put("7", "mg/L");
		unitMap.put("8", "%");
		unitMap.put("9", "");
		unitMap.put("10", "%");
		unitMap.put("11", "℃");
		unitMap.put("12", "lx");
		unitMap.put("13", "");
		unitMap.put("14", "ppm");

		// Keys "1" and "10" share one icon, as do keys "2" and "11".
		imageMap.put("1", R.mipmap.device_details_sl);
		imageMap.put("2", R.mipmap.device_details_temp);
		imageMap.put("3", R.mipmap.device_details_dd);
		imageMap.put("4", R.mipmap.device_details_ph);
		imageMap.put("5", R.mipmap.device_details_n);
		imageMap.put("6", R.mipmap.device_details_p);
		imageMap.put("7", R.mipmap.device_details_k);
		imageMap.put("8", R.mipmap.device_details_yd);
		imageMap.put("9", R.mipmap.device_details_tds);
		imageMap.put("10", R.mipmap.device_details_sl);
		imageMap.put("11", R.mipmap.device_details_temp);
		imageMap.put("12", R.mipmap.device_details_light);
		imageMap.put("13", R.mipmap.device_details_zwx);
		imageMap.put("14", R.mipmap.device_details_co2);
	}

	public static String getTypeByKey(String key)
	{
		return typeMap.get(key);
	}
	public static int getTypeImageByKey(String key)
	{
		// The map's Integer is unboxed to int, so a key outside "1" to "14", or a call before
		// init, throws NullPointerException instead of returning a default.
		return imageMap.get(key);
	}
	public static String getUnitByKey(String key)
	{
		return unitMap.get(key);
	}
	public static String getNameByType(String type)
	{
		return nameMap.get(type);
	}

	public static String getNameLimitByType(String type)
	{
		return nameLimitMap.get(type);
	}
	
	/**
	 * Keys are the light-mode codes registered in lightModeMap by init.
	 */
	public static String getLightModeByKet(String key)
	{
		return lightModeMap.get(key);
	}
}
