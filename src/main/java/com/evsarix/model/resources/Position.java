/*
 * Position holds a place as an address, a text Point value and a float latitude and longitude.
 * getPropertyClass binds only the Address and Point keys, so a parsed reply fills just those two
 * fields. The coordinates are set separately through setLatitudeAndLongitude. PositionParser reads
 * a single object whose root name is Position.
 */
package com.evsarix.model.resources;

import com.evsarix.http.binding.Resource;
import com.evsarix.http.binding.ResourceClass;
import com.evsarix.http.binding.StringProperty;
import com.evsarix.http.parse.ObjectBodyParser;

import java.util.HashMap;

public class Position extends BaseProperty {
	private static final long serialVersionUID = 258768767575L;

	/**
	 * These fields have no key binding and default to 0 until setLatitudeAndLongitude assigns
	 * them.
	 */
	public float latitude;
	public float longitude;
	public String address;
	public String point;

	private static final String ADDRESS = "Address";
	private static final String POINT = "Point";

	/**
	 * Returns a new table on each call. The accessors cast the resource to Position, so any other
	 * Resource type throws ClassCastException.
	 */
	public static ResourceClass getPropertyClass() {
		ResourceClass position = new ResourceClass(Position.class, Position.class.getSimpleName()) {
			@Override
			public Resource createInstance() {
				return new Position();
			}
		};
		HashMap properties = position.properties;
		properties.put(ADDRESS, new StringProperty(ADDRESS) {

			@Override
			public void setString(Resource resource, String value) {
				Position aoi = (Position) resource;
				aoi.address = value;
			}

			@Override
			public String getString(Resource resource) {
				Position aoi = (Position) resource;
				return aoi.address;
			}
		});

		properties.put(POINT, new StringProperty(POINT) {

			@Override
			public void setString(Resource resource, String value) {
				Position aoi = (Position) resource;
				aoi.point = value;
			}

			@Override
			public String getString(Resource resource) {
				Position aoi = (Position) resource;
				return aoi.point;
			}
		});

		return position;
	}

	/**
	 * 解析“经度,纬度”格式的坐标字符串（逗号分开，经度在前纬度在后），不足两项时置为 0
	 */
	public void setLatitudeAndLongitude(String value) {
		// For example, "116.4,39.9" gives longitude 116.4 and latitude 39.9, and any items after
		// the second are ignored. Both items are parsed before either field is set, so an item
		// that does not parse leaves both fields unchanged, and the exception is only printed.
		try {
			// A null value returns at once and leaves both fields as they were. A one-item string
			// such as "116.4" instead resets both fields to 0.
			if (value == null)
				return;
			String[] str = value.split(",");
			if (str.length >= 2) {
				float lat = Float.valueOf(str[1]);
				longitude = Float.valueOf(str[0]);
				latitude = lat;
			} else {
				latitude = 0.0F;
				longitude = 0.0F;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static class PositionParser extends ObjectBodyParser {
		@Override
		protected String getRootKlassName() {
			// getSimpleName gives "Position", so renaming the class changes the root name the
			// parser expects.
			return Position.class.getSimpleName();
		}
	}

}
