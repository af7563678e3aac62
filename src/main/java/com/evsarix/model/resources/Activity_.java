/*
 * Client-side model of an activity record, plus the requests that act on it. Each static request
 * method builds an anonymous HttpGetRequest against the same ActivityHandler.ashx path. It
 * supplies an OpType and parameters taken from its captured arguments, picks a list or
 * single-object parser, then calls execute. Replies become Activity_ objects through
 * getPropertyClass, whose ResourceClass maps server field names onto the public fields; the
 * parsers name that mapping by the class's simple name. listToString flattens id lists into the
 * comma-joined text that invite and delete send.
 */
package com.evsarix.model.resources;

import com.evsarix.http.HttpGetRequest;
import com.evsarix.http.binding.BooleanProperty;
import com.evsarix.http.binding.DateProperty;
import com.evsarix.http.binding.IntProperty;
import com.evsarix.http.binding.Resource;
import com.evsarix.http.binding.ResourceClass;
import com.evsarix.http.binding.StringProperty;
import com.evsarix.http.parse.ListBodyParser;
import com.evsarix.http.parse.ObjectBodyParser;
import com.evsarix.http.parse.ResponseParser;
import com.evsarix.net.listener.OnCallbackListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extending BaseProperty makes an Activity_ a Resource the binding layer can fill, and also
 * Serializable. Its fields are public so the accessors built in getPropertyClass can read and
 * write them directly.
 */
public class Activity_ extends BaseProperty {

	/**
	 * list and delete put their type argument into the Type parameter unchanged, so a string from
	 * here reaches the server exactly as written, case included.
	 */
	public static final String Join_Un_Expired = "JoinUnExpired";
	
	public static final String Join_Expired = "JoinExpired";
	
	public static final String Receive_Un_Expired = "ReceiveUnExpired";
	
	public static final String Receive_Expired = "ReceiveExpired";
	
	public static final String Favorite_Un_Expired = "FavoriteUnExpired";
	
	public static final String Favorite_Expired = "FavoriteExpired";
	
	public static final String Register_Un_Expired = "RegisterUnExpired";
	
	public static final String Register_Expired = "RegisterExpired";
	
	/**
	 * delete sends its type argument as Type with no check in this class, so the value passed is
	 * the value the server sees.
	 */
	public static final String DEL_JOIN = "Join";
	
	public static final String DEL_REGISTER = "Register";
	
	public static final String DEL_FAVORITE = "Favorite";
	
	public static final String DEL_RECEIVE = "Receive";
	
	/**
	 * Three response keys, Id, ActivityId and ActivityID, are all bound to this one field, so a
	 * reply using any of them fills it.
	 */
	public String activityId;
	
	/**
	 * Bound to the UserID key; no request in this class sends it.
	 */
	public String userId; 
	
	public String title;
	
	/**
	 * add sends this field under ClassID and query under ClassId; each request uses its own
	 * spelling exactly as written.
	 */
	public String classId; 
	
	/**
	 * add sends this field as DapartureProvince, while query sends it as ProvinceCode, so a search
	 * passes the departure province, not the destination one.
	 */
	public String dapartureProvince;
	
	/**
	 * add sends this field as DapartureCity, while query sends it as CityCode next to the
	 * departure province.
	 */
	public String dapartureCity;
	
	public String daparture;
	
	public String destinationProvince; 
	
	public String destinationCity; 
	
	public String destination; 
	
	/**
	 * Times are kept as strings and sent unchanged, with no parsing or format check here. query
	 * sends this one under the key BegienTime, add under BeginTime.
	 */
	public String beginTime; 
	
	public String endTime; 
	
	public String signUpTime; 
	
	/**
	 * add sends it as decimal text, so 120 becomes "120". Replies fill it back through an
	 * IntProperty.
	 */
	public int charge; 
	
	public String gatheringTime; 
	
	public String gatheringPlace; 
	
	/**
	 * add sends this under Content, but query sends it under Key, so in a search it carries the
	 * search text.
	 */
	public String content;
	
	/**
	 * add sends it as decimal text, so a value never set goes out as "0".
	 */
	public int limitNumber;
	
	/**
	 * add encodes it as "1" or "0" under ISVerified, the same key the binding reads back from
	 * replies.
	 */
	public boolean isVerified;
	
	/**
	 * Only filled from replies; invite takes its own isPublic argument rather than reading this
	 * field.
	 */
	public boolean isPublic; 
	
	public boolean isRecycle; 
	
	public boolean isTop;
	
	public boolean isAudit;
	
	public int clickNum;
	
	/**
	 * Bound through a DateProperty under Addtime, which makes it the only time held as a Date;
	 * every other time here stays a string.
	 */
	public Date addtime;
	
	/**
	 * Not bound in getPropertyClass, so replies never set it. Only query reads it, sending "1" or
	 * "0" as ShowOver.
	 */
	public boolean showOver;
	
	/**
	 * This field and the *Name fields below are only filled from replies; no request here sends
	 * them.
	 */
	public String userName;
	
	public String className;
	
	public String dapartureProvinceName;
	
	public String dapartureCityName;
	
	public String dapartureName;
	
	public String destinationProvinceName;
	
	public String destinationCityName;
	
	public String destinationName;

	/**
	 * Held fixed so serialized Activity_ objects stay readable across compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = 258768767575L;
	
	/**
	 * Fetches activities of one type with OpType GetActivity. The reply goes through
	 * ActivityListResponse, so it yields several records rather than one.
	 */
	public static void list(final String type,OnCallbackListener listener){
		// The anonymous subclass captures type, which is why it is final. getParams builds a new
		// map each time it runs.
		new HttpGetRequest(listener){
			@Override
			public String getPath() {
				return "HttpHandler/ActivityHandler.ashx";
			}

			@Override
			public Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("OpType", "GetActivity");
				map.put("Type", type);
				return map;
			}

			@Override
			public ResponseParser createParser() {
				return new ActivityListResponse();
			}
		}.execute();
	}
	
	/**
	 * Searches with OpType SearchActivity, using an Activity_ only as a holder for filter values.
	 * Just title, content, the two times, the departure province and city, classId and showOver
	 * are read from it.
	 */
	public static void query(final Activity_ activity,OnCallbackListener listener){
		new HttpGetRequest(listener){
			@Override
			public String getPath() {
				return "HttpHandler/ActivityHandler.ashx";
			}

			@Override
			public Map<String, String> getParams() {
				// The fields are read when getParams runs, not when query is called, so any change
				// made to activity before then reaches the request.
				Map<String, String> map = new HashMap<String, String>();
				map.put("OpType", "SearchActivity");
				map.put("Title", activity.title);
				map.put("Key", activity.content);
				map.put("BegienTime", activity.beginTime);
				map.put("EndTime", activity.endTime);
				map.put("ProvinceCode", activity.dapartureProvince);
				map.put("CityCode", activity.dapartureCity);
				map.put("ClassId", activity.classId);
				// A boolean is sent as "1" or "0"; showOver true, for example, sends ShowOver=1.
				map.put("ShowOver", activity.showOver?"1":"0");
				return map;
			}

			@Override
			public ResponseParser createParser() {
				return new ActivityListResponse();
			}
		}.execute();
	}
	
	/**
	 * Creates an activity with OpType RegisterActivity, sending every field a user fills in. The
	 * reply is parsed as a single Activity_ by ActivityResponse.
	 */
	public static void add(final Activity_ activity,OnCallbackListener listener){
		new HttpGetRequest(listener){
			@Override
			public String getMethod() {
				return "POST";
			}
			@Override
			public String getPath() {
				return "HttpHandler/ActivityHandler.ashx";
			}

			@Override
			public Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				// As in query, the fields are read from activity when getParams runs, not when add
				// is called.
				map.put("OpType", "RegisterActivity");
				map.put("Title", activity.title);
				map.put("ClassID", activity.classId);
				map.put("DapartureProvince", activity.dapartureProvince);
				map.put("DapartureCity", activity.dapartureCity);
				map.put("Daparture", activity.daparture);
				map.put("DestinationProvince", activity.destinationProvince);
				map.put("DestinationCity", activity.destinationCity);
				map.put("Destination", activity.destination);
				map.put("BeginTime", activity.beginTime);
				map.put("EndTime", activity.endTime);
				map.put("SignUpTime", activity.signUpTime);
				map.put("Content", activity.content);
				// Appending an empty string turns the int into its decimal text, so charge 0 is
				// sent as "0".
				map.put("Charge", activity.charge+"");
				map.put("GatheringTime", activity.gatheringTime);
				map.put("GatheringPlace", activity.gatheringPlace);
				map.put("LimitNumber", activity.limitNumber+"");
				map.put("ISVerified", activity.isVerified?"1":"0");
				return map;
			}
			@Override
			public ResponseParser createParser() {
				return new ActivityResponse();
			}
		}.execute();
	}
	
	/**
	 * Sends an activity invitation with OpType ActivityInvite. Both id lists go through
	 * listToString, so [u1, u2] is sent as u1,u2, and a null or empty list is sent as an empty
	 * string.
	 */
	public static void invite(final String activityId,final ArrayList<String> acceptIds,final ArrayList<String> groupIds,final boolean isPublic,OnCallbackListener listener){
		new HttpGetRequest(listener){
			@Override
			public String getMethod() {
				return "GET";
			}
			@Override
			public String getPath() {
				return "HttpHandler/ActivityHandler.ashx";
			}

			@Override
			public Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				// The reply comes back through ActivityResponse, as in every request below, so it
				// is read as one Activity_ object.
				map.put("OpType", "ActivityInvite");
				map.put("ActivityID", activityId);
				map.put("AcceptUserIdList", listToString(acceptIds));
				map.put("GroupIdList", listToString(groupIds));
				map.put("IsPublic", isPublic?"1":"0");
				return map;
			}
			@Override
			public ResponseParser createParser() {
				return new ActivityResponse();
			}
		}.execute();
	}
	
	/**
	 * Sends the given ids comma-joined under Ids with OpType DeleteActivity, together with type. A
	 * null ids list sends Ids as an empty string.
	 */
	public static void delete(final ArrayList<String> ids,final String type,OnCallbackListener listener){
		new HttpGetRequest(listener){
			@Override
			public String getMethod() {
				return "GET";
			}
			@Override
			public String getPath() {
				return "HttpHandler/ActivityHandler.ashx";
			}

			@Override
			public Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("OpType", "DeleteActivity");
				map.put("Ids", listToString(ids));
				map.put("Type", type);
				return map;
			}
			@Override
			public ResponseParser createParser() {
				return new ActivityResponse();
			}
		}.execute();
	}
	
	/**
	 * Sends OpType FavoriteActivity with the single ActivityId parameter and parses the reply as
	 * one Activity_.
	 */
	public static void favorite(final String activityId,OnCallbackListener listener){
		new HttpGetRequest(listener){
			@Override
			public String getMethod() {
				return "GET";
			}
			@Override
			public String getPath() {
				return "HttpHandler/ActivityHandler.ashx";
			}

			@Override
			public Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("OpType", "FavoriteActivity");
				map.put("ActivityId", activityId);
				return map;
			}
			@Override
			public ResponseParser createParser() {
				return new ActivityResponse();
			}
		}.execute();
	}
	
	/**
	 * Identical to favorite apart from its OpType, JoinActivity.
	 */
	public static void join(final String activityId,OnCallbackListener listener){
		new HttpGetRequest(listener){
			@Override
			public String getMethod() {
				return "GET";
			}
			@Override
			public String getPath() {
				return "HttpHandler/ActivityHandler.ashx";
			}

			@Override
			public Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("OpType", "JoinActivity");
				map.put("ActivityId", activityId);
				return map;
			}
			@Override
			public ResponseParser createParser() {
				return new ActivityResponse();
			}
		}.execute();
	}
	
	/**
	 * Identical to join apart from its OpType, ExitActivity.
	 */
	public static void exit(final String activityId,OnCallbackListener listener){
		new HttpGetRequest(listener){
			@Override
			public String getMethod() {
				return "GET";
			}
			@Override
			public String getPath() {
				return "HttpHandler/ActivityHandler.ashx";
			}

			@Override
			public Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("OpType", "ExitActivity");
				map.put("ActivityId", activityId);
				return map;
			}
			@Override
			public ResponseParser createParser() {
				return new ActivityResponse();
			}
		}.execute();
	}
	
	// Joins the list items with commas; null or empty gives "".
	public static String listToString(List list){
		 // StringBuffer.append(Object) writes each item's string value, so items that are not
		 // strings, such as Integers, are joined by their text.
		 StringBuffer sb = new StringBuffer("");
		 // A null or empty list skips the loop and returns the empty buffer, so callers may pass
		 // either.
		 if (list != null&&list.size()>0) {
			 int size = list.size();
			 for (int i = 0;i<size;i++) {
				sb.append(list.get(i));
				// The comma is left out after the last index. So ["a","b","c"] gives a,b,c with no
				// trailing comma, and a one-item list gives just that item.
				if(i!=size-1){
					sb.append(",");
				}
			}
		 }
		 return sb.toString();
	}
	
	/**
	 * Parses a reply whose root holds several Activity_ records; only list and query use it.
	 */
	private static class ActivityListResponse extends ListBodyParser{
		@Override
		protected String getRootKlassName() {
			// Returns "Activity_", the same name given to the ResourceClass in getPropertyClass.
			// Both names come from getSimpleName, so renaming the class keeps them equal.
			return Activity_.class.getSimpleName();
		}
	}
	
	/**
	 * Parses a reply holding one Activity_. Unlike the list parser it is public, so code outside
	 * this class can use it.
	 */
	public static class ActivityResponse extends ObjectBodyParser{
		@Override
		protected String getRootKlassName() {
			return Activity_.class.getSimpleName();
		}
	}
	
	/**
	 * Server field names used as keys in getPropertyClass. HashMap keys are case-sensitive, so
	 * ActivityId and ActivityID are distinct entries, and each key must match the reply exactly.
	 */
	private static final String ID = "Id";
	
	private static final String ACTIVITY_ID = "ActivityId";
	
	private static final String ACTIVITY_ID_ = "ActivityID";
	
	private static final String USER_ID = "UserID"; 
	
	private static final String TITLE = "Title";
	
	private static final String CLASS_ID = "ClassID"; 
	
	private static final String DAPARTURE_PROVINCE = "DapartureProvince"; 
	
	private static final String DAPARTURE_CITY = "DapartureCity";
	
	private static final String DAPARTURE = "Daparture";
	
	private static final String DESTINATION_PROVINCE = "DestinationProvince"; 
	
	private static final String DESTINATION_CITY = "DestinationCity";
	
	private static final String DESTINATION = "Destination";
	
	private static final String BEGIN_TIME = "BeginTime"; 
	
	private static final String END_TIME = "EndTime";
	
	private static final String SIGN_UP_TIME = "SignUpTime";
	
	private static final String CHARGE = "Charge";
	
	private static final String GATHERING_TIME = "GatheringTime";
	
	private static final String GATHERING_PLACE = "GatheringPlace";
	
	private static final String CONTENT = "Content";
	
	private static final String LIMIT_NUMBER = "LimitNumber";
	
	private static final String IS_VERIFIED = "ISVerified";
	
	private static final String IS_PUBLIC = "IsPublic";
	
	private static final String CLICK_NUM = "ClickNum";
	
	private static final String IS_RECYCLE = "IsRecycle";
	
	private static final String IS_TOP = "IsTop";
	
	private static final String IS_AUDIT = "IsAudit";
	
	private static final String ADD_TIME = "Addtime";
	
	private static final String USER_NAME = "UserName";
	
	private static final String CLASS_NAME = "ClassName";
	
	private static final String DAPARTURE_PROVINCE_NAME = "DapartureProvinceName";
	
	private static final String DAPARTURE_CITY_NAME = "DapartureCityName";
	
	private static final String DAPARTURE_NAME = "DapartureName";
	
	private static final String DESTINATION_PROVINCE_NAME = "DestinationProvinceName";
	
	private static final String DESTINATION_CITY_NAME = "DestinationCityName";
	
	private static final String DESTINATION_NAME = "DestinationName";
	

	// Maps the server's field names to the fields of this class.
	public static ResourceClass getPropertyClass() {
		// The anonymous subclass supplies createInstance, which gives the binding a fresh
		// Activity_ to fill; the second argument names the class "Activity_".
		final ResourceClass resourceClass = new ResourceClass(Activity_.class,Activity_.class.getSimpleName()) {
			@Override
			public Resource createInstance() {
				return new Activity_();
			}
		};
		// This is the ResourceClass's own raw map, filled in place. Each entry pairs one server
		// key with an accessor that casts the Resource to Activity_, so the entries work only on
		// instances of this class.
		HashMap properties = resourceClass.properties;
		
		// This entry and the next two, Id, ActivityId and ActivityID, all read and write
		// activityId. Whichever key a reply uses, the same field is filled, and all three return
		// the same value.
		properties.put(ID, new StringProperty(ID) {
			@Override
			public String getString(Resource resource) {
				return ((Activity_) resource).activityId;
			}
			@Override
			public void setString(Resource resource, String value) {
				((Activity_) resource).activityId = value;
			}
		});
		
		properties.put(ACTIVITY_ID, new StringProperty(ACTIVITY_ID) {
			@Override
			public String getString(Resource resource) {
				return ((Activity_) resource).activityId;
			}
			@Override
			public void setString(Resource resource, String value) {
				((Activity_) resource).activityId = value;
			}
		});
		
		properties.put(ACTIVITY_ID_, new StringProperty(ACTIVITY_ID_) {
			@Override
			public String getString(Resource resource) {
				return ((Activity_) resource).activityId;
			}
			@Override
			public void setString(Resource resource, String value) {
				((Activity_) resource).activityId = value;
			}
		});
		
		properties.put(USER_ID, new StringProperty(USER_ID) {
			@Override
			public String getString(Resource resource) {
				return ((Activity_) resource).userId;
			}
			@Override
			public void setString(Resource resource, String value) {
				((Activity_) resource).userId = value;
			}
		});
		
		properties.put(TITLE, new StringProperty(TITLE) {
			@Override
			public String getString(Resource resource) {
				return ((Activity_) resource).title;
			}
			@Override
			public void setString(Resource resource, String value) {
				((Activity_) resource).title = value;
			}
		});
		
		// Content is one key shared by both directions: add sends it, and this binding reads it
		// back into content.
		properties.put(CONTENT, new StringProperty(CONTENT) {
			@Override
			public String getString(Resource resource) {
				return ((Activity_) resource).content;
			}
			@Override
			public void setString(Resource resource, String value) {
				((Activity_) resource).content = value;
			}
		});
		
		properties.put(CLASS_ID, new StringProperty(CLASS_ID) {
			@Override
			public String getString(Resource resource) {
				return ((Activity_) resource).classId;
			}
			@Override
			public void setString(Resource resource, String value) {
				((Activity_) resource).classId = value;
			}
		});
		
		properties.put(DAPARTURE_PROVINCE, new StringProperty(DAPARTURE_PROVINCE) {
			@Override
			public String getString(Resource resource) {
				return ((Activity_) resource).dapartureProvince;
			}
			@Override
			public void setString(Resource resource, String value) {
				((Activity_) resource).dapartureProvince = value;
			}
		});
		
		properties.put(DAPARTURE_CITY, new StringProperty(DAPARTURE_CITY) {
			@Override
			public String getString(Resource resource) {
				return ((Activity_) resource).dapartureCity;
			}
			@Override
			public void setString(Resource resource, String value) {
				((Activity_) resource).dapartureCity = value;
			}
		});
		
		properties.put(DAPARTURE, new StringProperty(DAPARTURE) {
			@Override
			public String getString(Resource resource) {
				return ((Activity_) resource).daparture;
			}
			@Override
			public void setString(Resource resource, String value) {
				((Activity_) resource).daparture = value;
			}
		});
		
		properties.put(DESTINATION_PROVINCE, new StringProperty(DESTINATION_PROVINCE) {
			@Override
			public String getString(Resource resource) {
				return ((Activity_) resource).destinationProvince;
			}
			@Override
			public void setString(Resource resource, String value) {
				((Activity_) resource).destinationProvince = value;
			}
		});
		
		properties.put(DESTINATION_CITY, new StringProperty(DESTINATION_CITY) {
			@Override
			public String getString(Resource resource) {
				return ((Activity_) resource).destinationCity;
			}
			@Override
			public void setString(Resource resource, String value) {
				((Activity_) resource).destinationCity = value;
			}
		});
		
		properties.put(DESTINATION, new StringProperty(DESTINATION) {
			@Override
			public String getString(Resource resource) {
				return ((Activity_) resource).destination;
			}
			@Override
			public void setString(Resource resource, String value) {
				((Activity_) resource).destination = value;
			}
		});
		
		properties.put(BEGIN_TIME, new StringProperty(BEGIN_TIME) {
			@Override
			public String getString(Resource resource) {
				return ((Activity_) resource).beginTime;
			}
			@Override
			public void setString(Resource resource, String value) {
				((Activity_) resource).beginTime = value;
			}
		});
		
		properties.put(END_TIME, new StringProperty(END_TIME) {
			@Override
			public String getString(Resource resource) {
				return ((Activity_) resource).endTime;
			}
			@Override
			public void setString(Resource resource, String value) {
				((Activity_) resource).endTime = value;
			}
		});
		
		properties.put(SIGN_UP_TIME, new StringProperty(SIGN_UP_TIME) {
			@Override
			public String getString(Resource resource) {
				return ((Activity_) resource).signUpTime;
			}
			@Override
			public void setString(Resource resource, String value) {
				((Activity_) resource).signUpTime = value;
			}
		});
		
		properties.put(GATHERING_TIME, new StringProperty(GATHERING_TIME) {
			@Override
			public String getString(Resource resource) {
				return ((Activity_) resource).gatheringTime;
			}
			@Override
			public void setString(Resource resource, String value) {
				((Activity_) resource).gatheringTime = value;
			}
		});
		
		properties.put(GATHERING_PLACE, new StringProperty(GATHERING_PLACE) {
			@Override
			public String getString(Resource resource) {
				return ((Activity_) resource).gatheringPlace;
			}
			@Override
			public void setString(Resource resource, String value) {
				((Activity_) resource).gatheringPlace = value;
			}
		});
		
		// The numeric fields use IntProperty, which leaves the conversion between reply values and
		// int to that class.
		properties.put(LIMIT_NUMBER, new IntProperty(LIMIT_NUMBER) {
			@Override
			public int getInt(Resource resource) {
				return ((Activity_) resource).limitNumber;
			}
			@Override
			public void setInt(Resource resource, int value) {
				((Activity_) resource).limitNumber = value;
			}
		});
		
		properties.put(CHARGE, new IntProperty(CHARGE) {
			@Override
			public int getInt(Resource resource) {
				return ((Activity_) resource).charge;
			}
			@Override
			public void setInt(Resource resource, int value) {
				((Activity_) resource).charge = value;
			}
		});
		
		properties.put(CLICK_NUM, new IntProperty(CLICK_NUM) {
			@Override
			public int getInt(Resource resource) {
				return ((Activity_) resource).clickNum;
			}
			@Override
			public void setInt(Resource resource, int value) {
				((Activity_) resource).clickNum = value;
			}
		});
		
		// The BooleanProperty bindings start here. ISVerified is the key add sends as "1" or "0",
		// and it is read back here.
		properties.put(IS_VERIFIED, new BooleanProperty(IS_VERIFIED) {
			@Override
			public boolean getBoolean(Resource resource) {
				return ((Activity_) resource).isVerified;
			}
			@Override
			public void setBoolean(Resource resource, boolean value) {
				((Activity_) resource).isVerified = value;
			}
		});
		
		properties.put(IS_PUBLIC, new BooleanProperty(IS_PUBLIC) {
			@Override
			public boolean getBoolean(Resource resource) {
				return ((Activity_) resource).isPublic;
			}
			@Override
			public void setBoolean(Resource resource, boolean value) {
				((Activity_) resource).isPublic = value;
			}
		});
		
		properties.put(IS_RECYCLE, new BooleanProperty(IS_RECYCLE) {
			@Override
			public boolean getBoolean(Resource resource) {
				return ((Activity_) resource).isRecycle;
			}
			@Override
			public void setBoolean(Resource resource, boolean value) {
				((Activity_) resource).isRecycle = value;
			}
		});
		
		properties.put(IS_AUDIT, new BooleanProperty(IS_AUDIT) {
			@Override
			public boolean getBoolean(Resource resource) {
				return ((Activity_) resource).isAudit;
			}
			@Override
			public void setBoolean(Resource resource, boolean value) {
				((Activity_) resource).isAudit = value;
			}
		});
		
		properties.put(IS_TOP, new BooleanProperty(IS_TOP) {
			@Override
			public boolean getBoolean(Resource resource) {
				return ((Activity_) resource).isTop;
			}
			@Override
			public void setBoolean(Resource resource, boolean value) {
				((Activity_) resource).isTop = value;
			}
		});
		
		// The only binding that yields a Date; every other time field in this class stays a
		// string.
		properties.put(ADD_TIME, new DateProperty(ADD_TIME) {
			@Override
			public Date getDate(Resource resource) {
				return ((Activity_) resource).addtime;
			}
			@Override
			public void setDate(Resource resource, Date value) {
				((Activity_) resource).addtime = value;
			}
		});
		
		// Display names from here to the end have no request counterpart and are only filled from
		// replies.
		properties.put(USER_NAME, new StringProperty(USER_NAME) {
			@Override
			public String getString(Resource resource) {
				return ((Activity_) resource).userName;
			}
			@Override
			public void setString(Resource resource, String value) {
				((Activity_) resource).userName = value;
			}
		});
		
		properties.put(CLASS_NAME, new StringProperty(CLASS_NAME) {
			@Override
			public String getString(Resource resource) {
				return ((Activity_) resource).className;
			}
			@Override
			public void setString(Resource resource, String value) {
				((Activity_) resource).className = value;
			}
		});
		
		properties.put(DAPARTURE_PROVINCE_NAME, new StringProperty(DAPARTURE_PROVINCE_NAME) {
			@Override
			public String getString(Resource resource) {
				return ((Activity_) resource).dapartureProvinceName;
			}
			@Override
			public void setString(Resource resource, String value) {
				((Activity_) resource).dapartureProvinceName = value;
			}
		});
		
		properties.put(DAPARTURE_CITY_NAME, new StringProperty(DAPARTURE_CITY_NAME) {
			@Override
			public String getString(Resource resource) {
				return ((Activity_) resource).dapartureCityName;
			}
			@Override
			public void setString(Resource resource, String value) {
				((Activity_) resource).dapartureCityName = value;
			}
		});
		
		properties.put(DAPARTURE_NAME, new StringProperty(DAPARTURE_NAME) {
			@Override
			public String getString(Resource resource) {
				return ((Activity_) resource).dapartureName;
			}
			@Override
			public void setString(Resource resource, String value) {
				((Activity_) resource).dapartureName = value;
			}
		});
		
		properties.put(DESTINATION_PROVINCE_NAME, new StringProperty(DESTINATION_PROVINCE_NAME) {
			@Override
			public String getString(Resource resource) {
				return ((Activity_) resource).destinationProvinceName;
			}
			@Override
			public void setString(Resource resource, String value) {
				((Activity_) resource).destinationProvinceName = value;
			}
		});
		
		properties.put(DESTINATION_CITY_NAME, new StringProperty(DESTINATION_CITY_NAME) {
			@Override
			public String getString(Resource resource) {
				return ((Activity_) resource).destinationCityName;
			}
			@Override
			public void setString(Resource resource, String value) {
				((Activity_) resource).destinationCityName = value;
			}
		});
		
		properties.put(DESTINATION_NAME, new StringProperty(DESTINATION_NAME) {
			@Override
			public String getString(Resource resource) {
				return ((Activity_) resource).destinationName;
			}
			@Override
			public void setString(Resource resource, String value) {
				((Activity_) resource).destinationName = value;
			}
		});
		
		// Each call builds a new ResourceClass with a new set of accessors; nothing is cached
		// here.
		return resourceClass;
	}

}
