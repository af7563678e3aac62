/*
 * Point is one point record that travels both ways over HTTP. Each static request method builds an
 * anonymous HttpGetRequest aimed at the same handler path, fills a parameter map with an OpType
 * and its inputs, and starts it with execute, with the caller's listener passed to the request.
 * list and query read their replies with PointListParser. add, share, delete and favorite use
 * PointOpParser. Both parsers name the root as Point. getPropertyClass supplies the binding table
 * that maps each reply key to one field, so a parser can create Point instances and fill them key
 * by key.
 */
package com.evsarix.model.resources;

import com.evsarix.http.HttpGetRequest;
import com.evsarix.http.binding.BooleanProperty;
import com.evsarix.http.binding.Resource;
import com.evsarix.http.binding.ResourceClass;
import com.evsarix.http.binding.StringProperty;
import com.evsarix.http.parse.ListBodyParser;
import com.evsarix.http.parse.ObjectBodyParser;
import com.evsarix.http.parse.ResponseParser;
import com.evsarix.net.listener.OnCallbackListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Point extends BaseProperty {
	/**
	 * Position uses the same value. Java serialization checks stored data against it, so changing
	 * it makes Point objects serialized earlier fail to load.
	 */
	private static final long serialVersionUID = 258768767575L;

	/**
	 * Filled from any of the Id, PointId or PointID keys in a reply, because getPropertyClass
	 * binds all three of them to this field.
	 */
	public String pointId;
	public String title;
	public String classId;
	public String cityName;
	public String address;
	/**
	 * Longitude and latitude are kept as text and are sent unparsed by query and add, so their
	 * format is whatever the caller or the server supplies.
	 */
	public String lng;
	public String lat;
	public String locationName;
	public String content;
	public String clickNum;
	/**
	 * isPublic, isRecycle and isAudit are bound through BooleanProperty rather than
	 * StringProperty. add sends isPublic as "1" or "0".
	 */
	public boolean isPublic;
	public boolean isRecycle;
	public boolean isAudit;
	public String distance;
	public String addTime;
	public String favoriteCount;// 点被收藏的数量
	public String className;// 点类别名称
	public String userId;// 点所属用户
	public String userName;// 点所属用户名

	public static final String RECEIVE_POINT = "ReceivePoint";
	public static final String FAVORITE_POINT = "FavoritePoint";
	public static final String REGISTER_POINT = "RegisterPoint";

	public static final String DEL_RECEIVE = "Receive";
	public static final String DEL_FAVORITE = "Favorite";
	public static final String DEL_REGISTER = "Register";

	/**
	 * Each key must match the reply key exactly as spelled. HashMap lookups are case sensitive, so
	 * POINT_ID and POINT_ID_ each need their own entry even though they differ only in the case of
	 * one letter. DISTANCE is the only key in lower case.
	 */
	private static final String ID = "Id";
	private static final String POINT_ID = "PointId";
	private static final String POINT_ID_ = "PointID";
	private static final String TITLE = "Title";
	private static final String CLASS_ID = "ClassID";
	private static final String CITY_NAME = "CityName";
	private static final String ADDRESS = "Address";
	private static final String LNG = "Lng";
	private static final String LAT = "Lat";
	private static final String LOCATION_NAME = "LocationName";
	private static final String CONTENT = "Content";
	private static final String CLICK_NUM = "ClickNum";
	public static final String IS_PUBLIC = "IsPublic";
	private static final String ADD_TIME = "AddTime";
	private static final String IS_RECYCLE = "IsRecycle";
	private static final String IS_AUDIT = "IsAudit";
	private static final String DISTANCE = "distance";
	private static final String FAVORITE_COUNT = "FavoriteCount";
	private static final String USER_NAME = "UserName";
	private static final String CLASS_NAME = "ClassName";

	/**
	 * type goes out unchanged as the Type parameter. No getMethod override is given here, so the
	 * request uses the default method of HttpGetRequest.
	 */
	public static void list(final String type, OnCallbackListener listener) {
		HttpGetRequest task = new HttpGetRequest(listener) {
			@Override
			public String getPath() {
				return "HttpHandler/PointHandler.ashx";
			}

			@Override
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("OpType", "GetPoint");
				params.put("Type", type);
				return params;
			}

			@Override
			public ResponseParser createParser() {
				// Each call returns a new parser, so two requests never share parse state.
				return new PointListParser();
			}
		};
		// The method returns nothing, so the outcome reaches the caller only through listener.
		task.execute();
	}

	/**
	 * The point fields are read when getParams runs, not when query is called, so changing point
	 * before the request builds its parameters changes what is sent.
	 */
	public static void query(final Point point, OnCallbackListener listener) {
		HttpGetRequest task = new HttpGetRequest(listener) {
			@Override
			public String getPath() {
				return "HttpHandler/PointHandler.ashx";
			}

			@Override
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("OpType", "SearchMobilePoint");
				// HashMap accepts null values, so a field left unset is stored as null. How a null
				// parameter is sent depends on HttpGetRequest.
				params.put(CLASS_ID, point.classId);
				params.put(TITLE, point.title);
				params.put(LNG, point.lng);
				params.put(LAT, point.lat);
				return params;
			}

			@Override
			public ResponseParser createParser() {
				return new PointListParser();
			}
		};
		task.execute();
	}

	/**
	 * Sends the fields of point to register it, and the reply is parsed as a single object.
	 */
	public static void add(final Point point, OnCallbackListener listener) {
		HttpGetRequest task = new HttpGetRequest(listener) {
			@Override
			public String getMethod() {
				// add overrides the method to POST. list and query keep the default, and share,
				// delete and favorite set GET explicitly.
				return "POST";
			}

			@Override
			public String getPath() {
				return "HttpHandler/PointHandler.ashx";
			}

			@Override
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("OpType", "RegisterPoint");
				params.put("ClassId", point.classId);
				params.put(TITLE, point.title);
				params.put(CITY_NAME, point.cityName);
				params.put(ADDRESS, point.address);
				params.put(CONTENT, point.content);
				params.put(LNG, point.lng);
				params.put(LAT, point.lat);
				params.put(LOCATION_NAME, point.locationName);
				// For example, isPublic true sends "1" and false sends "0". The server receives no
				// other values for this key.
				params.put(IS_PUBLIC, point.isPublic ? "1" : "0");
				return params;
			}

			@Override
			public ResponseParser createParser() {
				return new PointOpParser();
			}
		};
		task.execute();
	}

	/**
	 * Invites users and groups to one point. Each id list is passed through Activity_.listToString
	 * to become a single parameter value, and the point id is sent under the PointID spelling.
	 */
	public static void share(final String pointId, final ArrayList<String> userIds, final ArrayList<String> groupIds,
			final boolean isPublic, OnCallbackListener listener) {
		HttpGetRequest task = new HttpGetRequest(listener) {
			@Override
			public String getMethod() {
				return "GET";
			}

			@Override
			public String getPath() {
				return "HttpHandler/PointHandler.ashx";
			}

			@Override
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("OpType", "PointInvite");
				params.put(POINT_ID_, pointId);
				params.put("AcceptUserIdList", Activity_.listToString(userIds));
				params.put("GroupIdList", Activity_.listToString(groupIds));
				// The literal "IsPublic" is the same string as IS_PUBLIC and is encoded the same
				// way as in add, with "1" or "0".
				params.put("IsPublic", isPublic ? "1" : "0");
				return params;
			}

			@Override
			public ResponseParser createParser() {
				return new PointOpParser();
			}
		};
		task.execute();
	}

	/**
	 * Several points are deleted in one request. The whole id list is joined into the single Ids
	 * value, and type is sent unchanged as Type.
	 */
	public static void delete(final ArrayList<String> pointId, final String type, OnCallbackListener listener) {
		HttpGetRequest task = new HttpGetRequest(listener) {
			@Override
			public String getMethod() {
				return "GET";
			}

			@Override
			public String getPath() {
				return "HttpHandler/PointHandler.ashx";
			}

			@Override
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("OpType", "DeletePoint");
				params.put("Ids", Activity_.listToString(pointId));
				params.put("Type", type);
				return params;
			}

			@Override
			public ResponseParser createParser() {
				return new PointOpParser();
			}
		};
		task.execute();
	}

	public static void favorite(final String pointId, OnCallbackListener listener) {
		HttpGetRequest task = new HttpGetRequest(listener) {
			@Override
			public String getMethod() {
				return "GET";
			}

			@Override
			public String getPath() {
				return "HttpHandler/PointHandler.ashx";
			}

			@Override
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("OpType", "FavoritePoint");
				// favorite sends the id under the PointId spelling, whereas share uses PointID.
				// The two keys differ only in case.
				params.put(POINT_ID, pointId);
				return params;
			}

			@Override
			public ResponseParser createParser() {
				return new PointOpParser();
			}
		};
		task.execute();
	}

	/**
	 * Reads a reply that holds a single object. This class is public, so code outside Point can
	 * parse the same replies, while PointListParser stays private.
	 */
	public static class PointOpParser extends ObjectBodyParser {

		@Override
		protected String getRootKlassName() {
			// getSimpleName yields "Point", so renaming the class would change the root name that
			// both parsers look for.
			return Point.class.getSimpleName();
		}
	}

	/**
	 * Reads a reply that holds a list of Point objects. It is used only by list and query.
	 */
	private static class PointListParser extends ListBodyParser {
		@Override
		protected String getRootKlassName() {
			return Point.class.getSimpleName();
		}
	}

	/**
	 * Builds a new ResourceClass on each call. createInstance supplies empty Point objects, and
	 * each property's setter writes one field while its getter reads the same field back. Every
	 * accessor casts the resource to Point, so passing any other Resource throws
	 * ClassCastException.
	 */
	public static ResourceClass getPropertyClass() {
		ResourceClass point = new ResourceClass(Point.class, Point.class.getSimpleName()) {
			@Override
			public Resource createInstance() {
				return new Point();
			}
		};
		// The map is keyed by reply key. A second put with the same key would replace the earlier
		// binding.
		HashMap properties = point.properties;
		// Id, PointId and PointID all write pointId, so whichever of them a reply carries ends up
		// in that field. If a reply carried more than one, the value applied last would remain.
		properties.put(ID, new StringProperty(ID) {

			@Override
			public void setString(Resource resource, String value) {
				Point aoi = (Point) resource;
				aoi.pointId = value;
			}

			@Override
			public String getString(Resource resource) {
				Point aoi = (Point) resource;
				return aoi.pointId;
			}
		});

		properties.put(POINT_ID, new StringProperty(POINT_ID) {

			@Override
			public void setString(Resource resource, String value) {
				Point aoi = (Point) resource;
				aoi.pointId = value;
			}

			@Override
			public String getString(Resource resource) {
				Point aoi = (Point) resource;
				return aoi.pointId;
			}
		});

		properties.put(POINT_ID_, new StringProperty(POINT_ID_) {

			@Override
			public void setString(Resource resource, String value) {
				Point aoi = (Point) resource;
				aoi.pointId = value;
			}

			@Override
			public String getString(Resource resource) {
				Point aoi = (Point) resource;
				return aoi.pointId;
			}
		});

		properties.put(TITLE, new StringProperty(TITLE) {

			@Override
			public void setString(Resource resource, String value) {
				Point aoi = (Point) resource;
				aoi.title = value;
			}

			@Override
			public String getString(Resource resource) {
				Point aoi = (Point) resource;
				return aoi.title;
			}
		});

		properties.put(CLASS_ID, new StringProperty(CLASS_ID) {

			@Override
			public void setString(Resource resource, String value) {
				Point aoi = (Point) resource;
				aoi.classId = value;
			}

			@Override
			public String getString(Resource resource) {
				Point aoi = (Point) resource;
				return aoi.classId;
			}
		});

		properties.put(CITY_NAME, new StringProperty(CITY_NAME) {

			@Override
			public void setString(Resource resource, String value) {
				Point aoi = (Point) resource;
				aoi.cityName = value;
			}

			@Override
			public String getString(Resource resource) {
				Point aoi = (Point) resource;
				return aoi.cityName;
			}
		});

		properties.put(ADDRESS, new StringProperty(ADDRESS) {
			@Override
			public void setString(Resource resource, String value) {
				Point aoi = (Point) resource;
				aoi.address = value;
			}

			@Override
			public String getString(Resource resource) {
				Point aoi = (Point) resource;
				return aoi.address;
			}
		});

		properties.put(LNG, new StringProperty(LNG) {
			@Override
			public void setString(Resource resource, String value) {
				Point aoi = (Point) resource;
				aoi.lng = value;
			}

			@Override
			public String getString(Resource resource) {
				Point aoi = (Point) resource;
				return aoi.lng;
			}
		});

		properties.put(LAT, new StringProperty(LAT) {
			@Override
			public void setString(Resource resource, String value) {
				Point aoi = (Point) resource;
				aoi.lat = value;
			}

			@Override
			public String getString(Resource resource) {
				Point aoi = (Point) resource;
				return aoi.lat;
			}
		});

		properties.put(LOCATION_NAME, new StringProperty(LOCATION_NAME) {
			@Override
			public void setString(Resource resource, String value) {
				Point aoi = (Point) resource;
				aoi.locationName = value;
			}

			@Override
			public String getString(Resource resource) {
				Point aoi = (Point) resource;
				return aoi.locationName;
			}
		});

		properties.put(CONTENT, new StringProperty(CONTENT) {
			@Override
			public void setString(Resource resource, String value) {
				Point aoi = (Point) resource;
				aoi.content = value;
			}

			@Override
			public String getString(Resource resource) {
				Point aoi = (Point) resource;
				return aoi.content;
			}
		});

		properties.put(CLICK_NUM, new StringProperty(CLICK_NUM) {

			@Override
			public void setString(Resource resource, String value) {
				Point aoi = (Point) resource;
				aoi.clickNum = value;
			}

			@Override
			public String getString(Resource resource) {
				Point aoi = (Point) resource;
				return aoi.clickNum;
			}
		});

		// BooleanProperty hands the setter a boolean. Converting the reply value to a boolean is
		// left to that class.
		properties.put(IS_PUBLIC, new BooleanProperty(IS_PUBLIC) {
			@Override
			public void setBoolean(Resource resource, boolean value) {
				Point aoi = (Point) resource;
				aoi.isPublic = value;
			}

			@Override
			public boolean getBoolean(Resource resource) {
				Point aoi = (Point) resource;
				return aoi.isPublic;
			}
		});

		properties.put(IS_RECYCLE, new BooleanProperty(IS_RECYCLE) {
			@Override
			public void setBoolean(Resource resource, boolean value) {
				Point aoi = (Point) resource;
				aoi.isRecycle = value;
			}

			@Override
			public boolean getBoolean(Resource resource) {
				Point aoi = (Point) resource;
				return aoi.isRecycle;
			}
		});

		properties.put(IS_AUDIT, new BooleanProperty(IS_AUDIT) {
			@Override
			public void setBoolean(Resource resource, boolean value) {
				Point aoi = (Point) resource;
				aoi.isAudit = value;
			}

			@Override
			public boolean getBoolean(Resource resource) {
				Point aoi = (Point) resource;
				return aoi.isAudit;
			}
		});

		// The only lower-case key, so a reply must spell it exactly as "distance" for the field to
		// be set.
		properties.put(DISTANCE, new StringProperty(DISTANCE) {

			@Override
			public void setString(Resource resource, String value) {
				Point aoi = (Point) resource;
				aoi.distance = value;
			}

			@Override
			public String getString(Resource resource) {
				Point aoi = (Point) resource;
				return aoi.distance;
			}
		});

		properties.put(ADD_TIME, new StringProperty(ADD_TIME) {

			@Override
			public void setString(Resource resource, String value) {
				Point aoi = (Point) resource;
				aoi.addTime = value;
			}

			@Override
			public String getString(Resource resource) {
				Point aoi = (Point) resource;
				return aoi.addTime;
			}
		});

		properties.put(FAVORITE_COUNT, new StringProperty(FAVORITE_COUNT) {

			@Override
			public void setString(Resource resource, String value) {
				Point aoi = (Point) resource;
				aoi.favoriteCount = value;
			}

			@Override
			public String getString(Resource resource) {
				Point aoi = (Point) resource;
				return aoi.favoriteCount;
			}
		});

		properties.put(USER_NAME, new StringProperty(USER_NAME) {

			@Override
			public void setString(Resource resource, String value) {
				Point aoi = (Point) resource;
				aoi.userName = value;
			}

			@Override
			public String getString(Resource resource) {
				Point aoi = (Point) resource;
				return aoi.userName;
			}
		});

		properties.put(CLASS_NAME, new StringProperty(CLASS_NAME) {

			@Override
			public void setString(Resource resource, String value) {
				Point aoi = (Point) resource;
				aoi.className = value;
			}

			@Override
			public String getString(Resource resource) {
				Point aoi = (Point) resource;
				return aoi.className;
			}
		});

		return point;
	}

}
