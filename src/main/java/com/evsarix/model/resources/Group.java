/*
 * Wraps the group operations of the GroupHandler.ashx endpoint and describes how a server record
 * becomes a Group. Each static method builds a one-off anonymous HttpGetRequest and starts it with
 * execute(). The request has a fixed path, a params map whose OpType names the operation plus its
 * arguments, and a parser that turns the reply into results for the caller's listener.
 * getPropertyClass() maps server field names onto Group fields. GroupResult parses list replies
 * under Group's simple name, the same name that mapping is registered under, and the key constants
 * serve both as request parameter names and as response field names.
 */
package com.evsarix.model.resources;

import com.evsarix.http.HttpGetRequest;
import com.evsarix.http.binding.IntProperty;
import com.evsarix.http.binding.Resource;
import com.evsarix.http.binding.ResourceClass;
import com.evsarix.http.binding.StringProperty;
import com.evsarix.http.parse.ListBodyParser;
import com.evsarix.http.parse.ResponseParser;
import com.evsarix.net.listener.OnCallbackListener;

import java.util.HashMap;
import java.util.Map;

/**
 * 群组管理
 *
 */
public class Group extends BaseProperty {
    /**
     * Fixed so serialized objects keep matching across field changes; GroupClass, Login and
     * PairsInfo carry the same value.
     */
    private static final long serialVersionUID = 258768767575L;

    /**
     * Values for the type field read by query(); they are sent as decimal text, so TYPE_FUZZY goes
     * out as "2".
     */
    public static final int TYPE_PRECISE = 1; // 精确
    public static final int TYPE_FUZZY = 2; // 模糊

    /**
     * type and key are request-only: query() sends them, but getPropertyClass() maps neither, so
     * parsed Groups keep type at 0 and key null.
     */
    public int type; // 请求类型
    public String key; // 关键字

    /**
     * Filled from the GroupID field of a reply; the request methods here take group ids as
     * separate arguments rather than from this field.
     */
    public String groupId; // 群标识
    public String name; // 名称, 群名
    public String icon; // 图标
    public String remark; // 备注, 说明
    public String notice;
    public String note;
    /**
     * Held as a string in both directions: add() sends it as text and the mapping stores the
     * reply's text unchanged.
     */
    public String joinVerify; // 加入时是否需要验证
    public String bigClassId; // 大分类标识
    public String classId; // 小分类标识
    public String bigClassName; // 大分类名称
    public String smallClassName; // 小分类名称
    public String creatorId; // 群主标识
    public String creatorName; // 群主
    /**
     * The only field filled through an IntProperty; every other mapped field is a string.
     */
    public int memberCount; // 群成员数
    public String dateCreated; // 创建日期

    // GROUP对应
    private static final String GROUP_ID = "GroupID";
    /**
     * Each name is a key in the properties map built by getPropertyClass(), and several are also
     * request parameter names, so editing one changes both what is sent and what is read back.
     */
    private static final String NAME = "Name";
    private static final String ICON = "Icon";
    private static final String REMARK = "Remark";
    private static final String NOTICE = "Notice";
    private static final String NOTE = "Note";
    private static final String JOIN_VERIFY = "JoinVerify";
    private static final String BIG_CLASS_ID = "BigClassId";
    private static final String CLASS_ID = "ClassId";
    private static final String BIG_CLASS_NAME = "BigClassName";
    private static final String SMALL_CLASS_NAME = "SmallClassName";
    /**
     * The wire name is Creator: addGroupUser sends the owner's id under it, and the mapping reads
     * creatorId from it.
     */
    private static final String CREATOR_ID = "Creator";
    private static final String CREATOR_NAME = "CreatorName";
    private static final String MEMBER_COUNT = "MemberCount";
    private static final String DATE_CREATED = "DateCreated";

    /**
     * 获取群组列表
     *
     * @param callbackListener 回调函数
     */
    public static void list(final OnCallbackListener callbackListener) {
        // Requests the group list; only OpType is sent, with no filter or id, and GroupResult
        // parses the reply before the listener gets it.
        new HttpGetRequest(callbackListener) {
            @Override
            public String getPath() {
                // Every method in this class targets this same handler path, so OpType alone tells
                // the operations apart.
                return "HttpHandler/GroupHandler.ashx";
            }

            @Override
            public Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("OpType", "GetGroup");
                return params;
            }

            @Override
            public ResponseParser createParser() {
                return new GroupResult();
            }
        }.execute();
    }

    /**
     * 查询
     *
     * @param group            群条件
     * @param callbackListener 回调函数
     */
    public static void query(final Group group, final OnCallbackListener callbackListener) {
        // Searches groups using criteria read from group: type, key, bigClassId and classId; its
        // other fields are not read.
        new HttpGetRequest(callbackListener) {
            @Override
            public String getPath() {
                return "HttpHandler/GroupHandler.ashx";
            }

            @Override
            public Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("OpType", "SearchGroup");
                // An int turned into decimal text, e.g. TYPE_PRECISE becomes "1".
                params.put("Type", group.type + "");
                params.put("Key", group.key);
                // BigClassId and ClassId are also the names the mapping uses to read these fields
                // back from replies.
                params.put(BIG_CLASS_ID, group.bigClassId);
                params.put(CLASS_ID, group.classId);
                return params;
            }

            @Override
            public ResponseParser createParser() {
                return new GroupResult();
            }
        }.execute();
    }

    /**
     * 注册群
     * 
     * @param group 注册参数
     * @param callbackListener 回调函数
     */
    public static void add(final Group group, final OnCallbackListener callbackListener) {
        // Registers a new group from name, the two class ids, notice, note and joinVerify on the
        // given group; the reply is parsed as a Group list like the read operations.
        new HttpGetRequest(callbackListener) {
            @Override
            public String getPath() {
                return "HttpHandler/GroupHandler.ashx";
            }

            @Override
            public Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("OpType", "RegisterGroup");
                // Only these six values are sent; groupId, icon and creator fields on the argument
                // are not read.
                params.put(NAME, group.name); // 群名称
                params.put(BIG_CLASS_ID, group.bigClassId);
                params.put(CLASS_ID, group.classId);
                params.put(NOTICE, group.notice);
                params.put(NOTE, group.note);
                params.put(JOIN_VERIFY, group.joinVerify + "");
                return params;
            }

            @Override
            public ResponseParser createParser() {
                return new GroupResult();
            }
        }.execute();
    }

    /**
     * 申请加入群
     *
     * @param groupId          群标识
     * @param msg              申请理由
     * @param creator          群主标识
     * @param callbackListener 回调函数
     */
    public static void addGroupUser(final String groupId, final String msg, final String creator,
                                    final OnCallbackListener callbackListener) {
        // Sends a request to join groupId, with the owner's id under Creator and the reason text
        // under MsgStr; the result arrives through GroupResult.
        new HttpGetRequest(callbackListener) {
            @Override
            public String getPath() {
                return "HttpHandler/GroupHandler.ashx";
            }

            @Override
            public Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("OpType", "AddGroup");
                params.put(GROUP_ID, groupId);
                params.put(CREATOR_ID, creator);
                params.put("MsgStr", msg);
                return params;
            }

            @Override
            public ResponseParser createParser() {
                return new GroupResult();
            }
        }.execute();
    }

    /**
     * 接受某人加入群
     *
     * @param groupId          群标识
     * @param userId           用户标识
     * @param callbackListener 回调函数
     */
    public static void acceptGroupUser(final String groupId, final String userId,
                                       final OnCallbackListener callbackListener) {
        // Approves userId for groupId; this differs from rejectGroupUser only in its OpType.
        new HttpGetRequest(callbackListener) {
            @Override
            public String getPath() {
                return "HttpHandler/GroupHandler.ashx";
            }

            @Override
            public Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("OpType", "AcceptGroup");
                params.put(GROUP_ID, groupId);
                params.put("UserId", userId);
                return params;
            }

            @Override
            public ResponseParser createParser() {
                return new GroupResult();
            }
        }.execute();
    }

    /**
     * 拒绝加入群
     *
     * @param groupId          群标识
     * @param userId           用户标识
     * @param callbackListener 回调函数
     */
    public static void rejectGroupUser(final String groupId, final String userId,
                                       final OnCallbackListener callbackListener) {
        // Declines userId for groupId; this differs from acceptGroupUser only in its OpType.
        new HttpGetRequest(callbackListener) {
            @Override
            public String getPath() {
                return "HttpHandler/GroupHandler.ashx";
            }

            @Override
            public Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("OpType", "RejectGroup");
                params.put(GROUP_ID, groupId);
                params.put("UserId", userId);
                return params;
            }

            @Override
            public ResponseParser createParser() {
                return new GroupResult();
            }
        }.execute();
    }

    /**
     * 查看所有群成员
     *
     * @param groupId          群标识
     * @param callbackListener 回调函数
     */
    public static void getGroupUser(final String groupId, final OnCallbackListener callbackListener) {
        // Lists a group's members, and unlike every other method here, parses the reply with
        // User.FriendSearchHandler, so the listener receives User records rather than Groups.
        new HttpGetRequest(callbackListener) {
            @Override
            public String getPath() {
                return "HttpHandler/GroupHandler.ashx";
            }

            @Override
            public Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("OpType", "GetGroupUser");
                // Sent under the literal GroupId, not GROUP_ID, whose text is GroupID; swapping
                // one for the other changes the parameter name the server receives.
                params.put("GroupId", groupId);
                return params;
            }

            @Override
            public ResponseParser createParser() {
                return new User.FriendSearchHandler();
            }
        }.execute();
    }

    /**
     * 属性名与字段的映射
     *
     * @return ResourceClass
     */
    public static ResourceClass getPropertyClass() {
        // Builds the binding a parser needs to make and fill Groups: createInstance gives an empty
        // Group, and each entry in properties pairs a server field name with a setter and getter
        // on that Group.
        ResourceClass rclass = new ResourceClass(Group.class, Group.class.getSimpleName()) {
            @Override
            public Resource createInstance() {
                return new Group();
            }
        };
        // Entries go into the map owned by rclass, so they are reachable through the returned
        // object; putting the same key twice would replace the earlier entry.
        HashMap map = rclass.properties;
        // Every property casts the instance to Group, so these bindings only work on Group objects
        // such as those from createInstance.
        map.put(GROUP_ID, new StringProperty(GROUP_ID) {
            @Override
            public void setString(Resource instance, String value) {
                ((Group) instance).groupId = value;
            }

            @Override
            public String getString(Resource instance) {
                return ((Group) instance).groupId;
            }
        });
        map.put(NAME, new StringProperty(NAME) {
            @Override
            public void setString(Resource instance, String value) {
                ((Group) instance).name = value;
            }

            @Override
            public String getString(Resource instance) {
                return ((Group) instance).name;
            }
        });
        map.put(ICON, new StringProperty(ICON) {
            @Override
            public void setString(Resource instance, String value) {
                ((Group) instance).icon = value;
            }

            @Override
            public String getString(Resource instance) {
                return ((Group) instance).icon;
            }
        });
        map.put(REMARK, new StringProperty(REMARK) {
            @Override
            public void setString(Resource instance, String value) {
                ((Group) instance).remark = value;
            }

            @Override
            public String getString(Resource instance) {
                return ((Group) instance).remark;
            }
        });
        map.put(NOTICE, new StringProperty(NOTICE) {
            @Override
            public void setString(Resource instance, String value) {
                ((Group) instance).notice = value;
            }

            @Override
            public String getString(Resource instance) {
                return ((Group) instance).notice;
            }
        });
        map.put(NOTE, new StringProperty(NOTE) {
            @Override
            public void setString(Resource instance, String value) {
                ((Group) instance).note = value;
            }

            @Override
            public String getString(Resource instance) {
                return ((Group) instance).note;
            }
        });
        map.put(JOIN_VERIFY, new StringProperty(JOIN_VERIFY) {
            @Override
            public void setString(Resource instance, String value) {
                ((Group) instance).joinVerify = value;
            }

            @Override
            public String getString(Resource instance) {
                return ((Group) instance).joinVerify;
            }
        });
        map.put(BIG_CLASS_ID, new StringProperty(BIG_CLASS_ID) {
            @Override
            public void setString(Resource instance, String value) {
                ((Group) instance).bigClassId = value;
            }

            @Override
            public String getString(Resource instance) {
                return ((Group) instance).bigClassId;
            }
        });
        map.put(CLASS_ID, new StringProperty(CLASS_ID) {
            @Override
            public void setString(Resource instance, String value) {
                ((Group) instance).classId = value;
            }

            @Override
            public String getString(Resource instance) {
                return ((Group) instance).classId;
            }
        });
        map.put(BIG_CLASS_NAME, new StringProperty(BIG_CLASS_NAME) {
            @Override
            public void setString(Resource instance, String value) {
                ((Group) instance).bigClassName = value;
            }

            @Override
            public String getString(Resource instance) {
                return ((Group) instance).bigClassName;
            }
        });
        map.put(SMALL_CLASS_NAME, new StringProperty(SMALL_CLASS_NAME) {
            @Override
            public void setString(Resource instance, String value) {
                ((Group) instance).smallClassName = value;
            }

            @Override
            public String getString(Resource instance) {
                return ((Group) instance).smallClassName;
            }
        });
        // setInt receives the value already as an int; the conversion from reply text happens
        // outside this class.
        map.put(MEMBER_COUNT, new IntProperty(MEMBER_COUNT) {
            @Override
            public void setInt(Resource instance, int value) {
                ((Group) instance).memberCount = value;
            }

            @Override
            public int getInt(Resource instance) {
                return ((Group) instance).memberCount;
            }
        });
        // Reads the reply's Creator field into creatorId, while CreatorName below fills
        // creatorName separately.
        map.put(CREATOR_ID, new StringProperty(CREATOR_ID) {
            @Override
            public void setString(Resource instance, String value) {
                ((Group) instance).creatorId = value;
            }

            @Override
            public String getString(Resource instance) {
                return ((Group) instance).creatorId;
            }
        });
        map.put(CREATOR_NAME, new StringProperty(CREATOR_NAME) {
            @Override
            public void setString(Resource instance, String value) {
                ((Group) instance).creatorName = value;
            }

            @Override
            public String getString(Resource instance) {
                return ((Group) instance).creatorName;
            }
        });
        // The creation date is kept as the text the server sent; nothing here parses it.
        map.put(DATE_CREATED, new StringProperty(DATE_CREATED) {
            @Override
            public void setString(Resource instance, String value) {
                ((Group) instance).dateCreated = value;
            }

            @Override
            public String getString(Resource instance) {
                return ((Group) instance).dateCreated;
            }
        });
        // A new ResourceClass is built on every call, so callers that need one shared instance
        // must keep it themselves.
        return rclass;
    }

    /**
     * Parses list-shaped replies rooted at Group's simple name, the same call used for the
     * ResourceClass name, so renaming the class keeps the two in step.
     */
    private static class GroupResult extends ListBodyParser {
        @Override
        protected String getRootKlassName() {
            return Group.class.getSimpleName();
        }
    }
}
