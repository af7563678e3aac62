/*
 * Holds the fixed header fields that server replies carry and maps them to and from JSON keys.
 * getPropertyClass builds a ResourceClass that maps each JSON key to an IntProperty or
 * StringProperty, which reads or writes one field of a Head; its createInstance supplies the empty
 * Head to fill. NameProvider names the root object "Head" for ObjectBodyParser. toString goes the
 * other way and writes an outgoing header fragment, but it takes user id, nick name and session id
 * from JocApplication rather than from these fields.
 */
package com.evsarix.model;

import com.evsarix.common.JocApplication;
import com.evsarix.http.binding.IntProperty;
import com.evsarix.http.binding.Resource;
import com.evsarix.http.binding.ResourceClass;
import com.evsarix.http.binding.StringProperty;
import com.evsarix.http.parse.ObjectBodyParser;
import com.evsarix.model.resources.BaseProperty;

import java.util.HashMap;

/**
 * @ClassName: Head
 * @Description: [应用描述]:name Head.java,head 消息头，服务端接口返回的固定字段
 */
public class Head extends BaseProperty {

    private static final long serialVersionUID = 4324234324532L;
	
	/**
	 * These numeric fields start at -1, so an unset value differs from a real 0 such as
	 * Result.RES_CODE_SUCCESS; serverId and reqCode have no property entry, so parsing never
	 * changes them.
	 */
	public int serverId = -1;
	public int netId = -1;
	public int resCode = -1;
	public long reqCode = -1L;
	
	/**
	 * resMsg starts empty while the other strings start null.
	 */
	public String resMsg = "";
	public String userId;
	public String acceptId;
	public String nickName;
	public String platFrom;
	public String sendTime;
	public String sessionId;

	public Head() {
	}
	
	/**
	 * netId and acceptId are the only fields that toString reads from the instance.
	 */
	public Head(int netId ,String acceptId) {
		this.netId = netId ;
		this.acceptId = acceptId ;
	}

    /*************************json parse *****************************************/
    public static class NameProvider extends ObjectBodyParser {

        @Override
        protected String getRootKlassName() {
            // The root key "Head" matches the key that toString writes.
            return Head.class.getSimpleName();
        }
    }

    /**
     * JSON key names differ from field names: "Code" fills resCode and "Msg" fills resMsg.
     */
    private static final String NET_ID = "NetId";
    private static final String RES_CODE = "Code";
    private static final String RES_MSG = "Msg";
    private static final String USER_ID= "UserId";
    private static final String ACCEPT_ID = "AcceptId";
    private static final String NICK_NAME = "NickName";
    private static final String PLAT_FROM = "PlatFrom";
    private static final String SEND_TIME = "SendTime";
    private static final String SESSION_ID = "SessionId";

    /**
     * Each call builds a fresh ResourceClass and property map; keys not put here are not bound to
     * any field.
     */
    public static final ResourceClass getPropertyClass() {
        ResourceClass pClass = new ResourceClass(Head.class, Head.class.getSimpleName()) {

            @Override
            public Resource createInstance() {
                return new Head();
            }
        };

        // The map is keyed by JSON name, so a second put with the same key would replace the
        // first.
        HashMap property = pClass.properties;
        // Every accessor casts its resource to Head, so it must only be given instances from
        // createInstance; any other type throws ClassCastException.
        property.put(NET_ID, new IntProperty(NET_ID) {

            @Override
            public void setInt(Resource resource, int value) {
                ((Head) resource).netId = value;
            }

            @Override
            public int getInt(Resource resource) {
                return ((Head) resource).netId;
            }
        });

        property.put(RES_CODE, new IntProperty(RES_CODE) {

            @Override
            public void setInt(Resource resource, int value) {
                ((Head) resource).resCode = value;
            }

            @Override
            public int getInt(Resource resource) {
                return ((Head) resource).resCode;
            }
        });

        property.put(RES_MSG, new StringProperty(RES_MSG) {

            @Override
            public void setString(Resource resource, String value) {
                ((Head) resource).resMsg = value;

            }

            @Override
            public String getString(Resource resource) {
                return ((Head) resource).resMsg;
            }
        });

        property.put(USER_ID, new StringProperty(USER_ID) {

            @Override
            public void setString(Resource resource, String value) {
                ((Head) resource).userId = value;

            }

            @Override
            public String getString(Resource resource) {
                return ((Head) resource).userId;
            }
        });

        property.put(ACCEPT_ID, new StringProperty(ACCEPT_ID) {

            @Override
            public void setString(Resource resource, String value) {
                ((Head) resource).acceptId = value;

            }

            @Override
            public String getString(Resource resource) {
                return ((Head) resource).acceptId;
            }
        });

        property.put(NICK_NAME, new StringProperty(NICK_NAME) {

            @Override
            public void setString(Resource resource, String value) {
                ((Head) resource).nickName = value;

            }

            @Override
            public String getString(Resource resource) {
                return ((Head) resource).nickName;
            }
        });

        property.put(PLAT_FROM, new StringProperty(PLAT_FROM) {

            @Override
            public void setString(Resource resource, String value) {
                ((Head) resource).platFrom = value;

            }

            @Override
            public String getString(Resource resource) {
                return ((Head) resource).platFrom;
            }
        });

        property.put(SEND_TIME, new StringProperty(SEND_TIME) {

            @Override
            public void setString(Resource resource, String value) {
                ((Head) resource).sendTime = value;

            }

            @Override
            public String getString(Resource resource) {
                return ((Head) resource).sendTime;
            }
        });

        property.put(SESSION_ID, new StringProperty(SESSION_ID) {

            @Override
            public void setString(Resource resource, String value) {
                ((Head) resource).sessionId = value;

            }

            @Override
            public String getString(Resource resource) {
                return ((Head) resource).sessionId;
            }
        });
        return pClass;
    }

    /*************************json parse *****************************************/

    @Override
    public String toString() {
        // Example with netId 5 and acceptId null: the output is
        // {"Head":{"NetId":"5","UserId":<id>,"AcceptId":0,"NickName":"<nick>","PlatFrom":2,"SendTime":"…","SessionId":"<sid>"},
        // with the first brace left open.
        StringBuffer sbf = new StringBuffer("");
        sbf.append("{");

        sbf.append("\"").append("Head").append("\"").append(":");
        sbf.append("{");
        //设置head头
        sbf.append("\"").append(NET_ID).append("\"").append(":").append("\"").append(netId).append("\",");//netid
		// UserId is written unquoted from JocApplication, and the userId field is ignored.
		sbf.append("\"").append(USER_ID).append("\"").append(":").append(JocApplication.getUserId()).append(",");
        // AcceptId is written unquoted, and a null or empty value becomes 0.
        sbf.append("\"").append(ACCEPT_ID).append("\"").append(":").append((acceptId != null && !acceptId.equals("")  ? acceptId : 0)).append(",");
        sbf.append("\"").append(NICK_NAME).append("\"").append(":").append("\"").append(JocApplication.getNickName()).append("\",");
        // PlatFrom is always the literal 2, whatever platFrom holds.
        sbf.append("\"").append(PLAT_FROM).append("\"").append(":").append(2).append(",");
        // SendTime is a fixed literal, not the sendTime field.
        sbf.append("\"").append(SEND_TIME).append("\"").append(":").append("\"").append("2012-05-31 12:13:14").append("\",");
       sbf.append("\"").append(SESSION_ID).append("\"").append(":").append("\"").append(JocApplication.getSessionId()).append("\"");
        // This closes only the inner object and leaves a trailing comma; the outer brace opened
        // earlier stays open, so the caller must append further members and close it.
        sbf.append("},");

		return sbf.toString();
	}
}
