/*
 * Defines the user record for the friend and account features, plus static helpers that each send
 * one request to a server handler and pass the reply to a parser. Each helper builds an anonymous
 * HttpGetRequest bound to the caller's listener. It overrides the path, the parameter map and the
 * parser, then calls execute at once, so the caller sees the outcome only through that listener.
 * The OpType parameter picks the operation inside FriendHandler.ashx or UserHandler.ashx.
 * getPropertyClass maps reply field names onto the public fields, and the two nested parsers name
 * User as their root type, which ties replies back to that mapping.
 */
package com.evsarix.model.resources;

import com.evsarix.http.HttpGetRequest;
import com.evsarix.http.binding.BooleanProperty;
import com.evsarix.http.binding.IntProperty;
import com.evsarix.http.binding.Resource;
import com.evsarix.http.binding.ResourceClass;
import com.evsarix.http.binding.StringProperty;
import com.evsarix.http.parse.ListBodyParser;
import com.evsarix.http.parse.ObjectBodyParser;
import com.evsarix.http.parse.ResponseParser;
import com.evsarix.net.listener.OnCallbackListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Plain holder with public, mutable fields. One class serves both as the input bean for query,
 * register and updateUserInfo and as the object filled from server replies. Fields used only as
 * request input, namely passWord, verifyCode, type and key, have no entry in getPropertyClass, so
 * replies cannot fill them through that map.
 */
public class User extends BaseProperty {

    /**
     * Fixed value used by Java serialization to check that a stored User matches this class
     * layout. Changing it makes earlier serialized forms incompatible.
     */
    private static final long serialVersionUID = 258768767575L;

    // 搜索类型：精确
    public static final int TYPE_PRECISE = 1;
    // 搜索类型：模糊
    public static final int TYPE_FUZZY = 2;

    /**
     * Filled from the UserId reply field. None of the helpers here sends it; getUserDetail and
     * settingShare take their id as a separate argument.
     */
    public String userId;
    public String nickName;
    /**
     * Read only by register. It has no property mapping, so a User parsed from a reply leaves it
     * null.
     */
    public String passWord;
    public String iconCode;
    public String userIcon;
    public String signature;
    /**
     * Stored as int and sent as decimal text, so an unset value goes out as "0" in register, query
     * and updateUserInfo.
     */
    public int sex;
    public int age;
    public String provinceCode;
    public String cityCode;
    /**
     * Reply field UserStatus fills this, and query's fuzzy branch sends it under the same key.
     */
    public int status;
    /**
     * Filled from the SessionId reply field. No helper in this class sends it back.
     */
    public String sessionId;
    // 分组ID
    public String friendTypeId;
    // 分组名称
    public String friendTypeName;
    // 设备
    public int platForm;
    // 备注
    public String remark;
    // 手机号
    public String mobile;
    public String email;
    /**
     * Used only as register input. The code itself comes from the caller.
     */
    public String verifyCode;
    // 查看对方是否共享位置信息
    public boolean isShare;
    // 查看对方共享位置信息过期时间
    public String shareTime;
    // 对方查看本人是否共享位置信息
    public boolean myIsShare;
    // 对方查看本人共享位置信息过期时间
    public String myShareTime;
    // 生日
    public String birthday;
    // 车龄ID
    public String carServiceId;
    // 车型ID
    public String carTypeId;
    // 文化程度ID
    public String educationCode;
    // 职业ID
    public String professionCode;
    // 搜索类型
    public int type;
    // 搜索关键字
    public String key;

    /**
     * Each constant is a wire name used two ways: as a request parameter key in the helpers and as
     * the reply field key in getPropertyClass. Editing one string changes both directions at once.
     */
    private static final String USER_ID = "UserId";
    private static final String NICK_NAME = "NickName";
    private static final String PASS_WORD = "PassWord";
    private static final String ICON_CODE = "IconCode";
    /**
     * The wire name differs from the field name: a reply's FullUserIcon value lands in userIcon,
     * while iconCode has its own IconCode entry.
     */
    private static final String USER_ICON = "FullUserIcon";
    private static final String SIGNATURE = "Signature";
    private static final String SEX = "Sex";
    private static final String AGE = "Age";
    private static final String PROVINCE_CODE = "ProvinceCode";
    private static final String CITY_CODE = "CityCode";
    private static final String USER_STATUS = "UserStatus";
    private static final String SESSION_ID = "SessionId";
    private static final String FRIEND_TYPE_ID = "FriendTypeId";
    private static final String FRIEND_TYPE_NAME = "FriendTypeName";
    private static final String PLAT_FORM = "Platform";
    private static final String REMARK = "Remark";
    private static final String MOBILE = "Mobile";
    private static final String EMAIL = "Email";
    private static final String VERIFY_CODE = "VerifyCode";
    private static final String IS_SHARE = "IsShare";
    private static final String SHARE_TIME = "ShareTime";
    /**
     * The suffixed names IsShare1 and ShareTime1 carry the second share direction. Without the
     * suffix they would collide with IsShare and ShareTime in the property map, and one entry
     * would overwrite the other.
     */
    private static final String MY_IS_SHARE = "IsShare1";
    private static final String MY_SHARE_TIME = "ShareTime1";
    private static final String BIRTHDAY = "Birthday";
    private static final String CAR_SERVICE_ID = "CarServiceId";
    private static final String CAR_TYPE_ID = "CarTypeId";
    private static final String EDUCATION_CODE = "EducationCode";
    private static final String PROFESSION_CODE = "ProfessionCode";

    /**
     * Sends only OpType GetFriend. The reply is parsed as a list by FriendSearchHandler, the same
     * parser query uses, so both deliver their results in the same shape.
     */
    public static void list(OnCallbackListener callback) {
        new HttpGetRequest(callback) {

            @Override
            public String getPath() {
                return "HttpHandler/FriendHandler.ashx";
            }

            @Override
            public Map<String, String> getParams() {
                // Each call builds a fresh map, so parameters from one request never leak into
                // another. HashMap accepts null values, so unset arguments are not rejected here.
                Map<String, String> params = new HashMap<String, String>();
                params.put("OpType", "GetFriend");
                return params;
            }

            @Override
            public ResponseParser createParser() {
                return new FriendSearchHandler();
            }
        }.execute();
    }

    /**
     * 查询用户信息
     *
     * @param info     精确或模糊查询的参数bean
     * @param callback
     */
    public static void query(final User info, OnCallbackListener callback) {
        // Reads info's fields inside getParams, that is, when the request collects its parameters
        // rather than when query is entered. The caller should not change info while the request
        // is pending.
        new HttpGetRequest(callback) {

            @Override
            public String getPath() {
                return "HttpHandler/FriendHandler.ashx";
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("OpType", "SearchFriend");
                // Type always goes out as decimal text: TYPE_PRECISE gives "1", TYPE_FUZZY gives
                // "2".
                params.put("Type", info.type + "");
                // Only a type of exactly 1 takes the precise branch. TYPE_FUZZY, the default 0 and
                // any other value all fall to the fuzzy branch.
                if (info.type == TYPE_PRECISE) {
                    // The precise branch sends only OpType, Type and Key. Sex, age, region and
                    // status on info are ignored here.
                    params.put("Key", info.key);
                } else {
                    // The fuzzy branch always sends all five criteria. Default ints appear as "0",
                    // and unset province or city codes are passed as null without any check here.
                    params.put("Sex", info.sex + "");
                    params.put("Age", info.age + "");
                    params.put(PROVINCE_CODE, info.provinceCode);
                    params.put(CITY_CODE, info.cityCode);
                    params.put(USER_STATUS, info.status + "");
                }
                return params;
            }

            @Override
            public ResponseParser createParser() {
                return new FriendSearchHandler();
            }
        }.execute();
    }

    /**
     * Sends the fields needed to create an account and parses the reply as a single User through
     * UserOperationHandler. The verify code is whatever the caller put into info; getVerifyCode is
     * the helper here that sends SendSmsCode for a mobile number.
     */
    public static void register(final User info, OnCallbackListener callback) {
        new HttpGetRequest(callback) {
            // The password goes in the request body, not in the address.
            @Override
            public String getMethod() {
                return "POST";
            }

            @Override
            public String getPath() {
                return "HttpHandler/UserHandler.ashx";
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("OpType", "Register");
                // The Mobile key is shared with getVerifyCode and bindMobile, so the three
                // requests name the number the same way.
                params.put(MOBILE, info.mobile);
                params.put(NICK_NAME, info.nickName);
                params.put(PASS_WORD, info.passWord);
                params.put(SEX, info.sex + "");
                params.put(VERIFY_CODE, info.verifyCode);
                return params;
            }

            @Override
            public ResponseParser createParser() {
                return new UserOperationHandler();
            }
        }.execute();
    }

    /**
     * 修改密码
     *
     * @param oldPassWord
     * @param newPassWord
     * @param callback
     */
    public static void updatePassWord(final String oldPassWord, final String newPassWord,
                                      OnCallbackListener callback) {
        // The old password travels under the same PassWord key register uses, and the new one
        // under NewPassWord. Swapping the two arguments would send them under each other's keys,
        // and nothing here would notice.
        new HttpGetRequest(callback) {
            // The password goes in the request body, not in the address.
            @Override
            public String getMethod() {
                return "POST";
            }

            @Override
            public String getPath() {
                return "HttpHandler/UserHandler.ashx";
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("OpType", "UpdatePassWord");
                params.put(PASS_WORD, oldPassWord);
                params.put("NewPassWord", newPassWord);
                return params;
            }

            @Override
            public ResponseParser createParser() {
                return new UserOperationHandler();
            }
        }.execute();
    }

    /**
     * 修改安全密码
     *
     * @param oldPassWord
     * @param newPassWord
     * @param callback
     */
    public static void updateSecurityPassWord(final String oldPassWord,
                                              final String newPassWord, OnCallbackListener callback) {
        // Identical to updatePassWord except for the OpType, so the same two keys carry the old
        // and new values.
        new HttpGetRequest(callback) {
            // The password goes in the request body, not in the address.
            @Override
            public String getMethod() {
                return "POST";
            }

            @Override
            public String getPath() {
                return "HttpHandler/UserHandler.ashx";
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("OpType", "UpdateSecurityPassWord");
                params.put(PASS_WORD, oldPassWord);
                params.put("NewPassWord", newPassWord);
                return params;
            }

            @Override
            public ResponseParser createParser() {
                return new UserOperationHandler();
            }
        }.execute();
    }

    /**
     * The server selects the user by the Id parameter. The reply is parsed as one object rooted at
     * User, so its fields fill a fresh User through the property map.
     */
    public static void getUserDetail(final String id, OnCallbackListener callback) {
        new HttpGetRequest(callback) {

            @Override
            public String getPath() {
                return "HttpHandler/UserHandler.ashx";
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("OpType", "GetUserDetail");
                params.put("Id", id);
                return params;
            }

            @Override
            public ResponseParser createParser() {
                return new UserOperationHandler();
            }
        }.execute();
    }

    /**
     * 更新个人资料
     *
     * @param user
     * @param callback
     */
    public static void updateUserInfo(final User user, OnCallbackListener callback) {
        // Sends the nine profile fields below on every call, whether or not the caller set them.
        // To change one field, the caller must fill in the current values of the others first.
        // Nickname, age and mobile are not part of this request.
        new HttpGetRequest(callback) {

            @Override
            public String getPath() {
                return "HttpHandler/UserHandler.ashx";
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("OpType", "UpdateInfo");
                params.put(BIRTHDAY, user.birthday);
                params.put(CAR_SERVICE_ID, user.carServiceId);
                params.put(CAR_TYPE_ID, user.carTypeId);
                params.put(EDUCATION_CODE, user.educationCode);
                params.put(PROFESSION_CODE, user.professionCode);
                params.put(PROVINCE_CODE, user.provinceCode);
                params.put(CITY_CODE, user.cityCode);
                params.put(SIGNATURE, user.signature);
                // Sex is sent even when unset, as "0", because int fields have no empty state.
                params.put(SEX, user.sex + "");
                return params;
            }

            @Override
            public ResponseParser createParser() {
                return new UserOperationHandler();
            }
        }.execute();
    }

    /**
     * 获取验证码
     *
     * @param mobile
     * @param callback
     */
    public static void getVerifyCode(final String mobile, OnCallbackListener callback) {
        // Sends only the mobile number with OpType SendSmsCode. The code it triggers is what
        // register and bindMobile later expect in their VerifyCode parameter.
        new HttpGetRequest(callback) {

            @Override
            public String getPath() {
                return "HttpHandler/UserHandler.ashx";
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("OpType", "SendSmsCode");
                params.put(MOBILE, mobile);
                return params;
            }

            @Override
            public ResponseParser createParser() {
                return new UserOperationHandler();
            }
        }.execute();
    }

    /**
     * 绑定手机
     *
     * @param mobile
     * @param verifyCode
     * @param callback
     */
    public static void bindMobile(final String mobile, final String verifyCode,
                                  OnCallbackListener callback) {
        // Pairs the number with the verify code from the caller. Both keys are the same constants
        // register uses.
        new HttpGetRequest(callback) {

            @Override
            public String getPath() {
                return "HttpHandler/UserHandler.ashx";
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("OpType", "BindMobile");
                params.put(MOBILE, mobile);
                params.put(VERIFY_CODE, verifyCode);
                return params;
            }

            @Override
            public ResponseParser createParser() {
                return new UserOperationHandler();
            }
        }.execute();
    }

    /**
     * 添加好友
     *
     * @param friendId
     * @param friendTypeId
     * @param msgStr
     * @param remark
     * @param callback
     */
    public static void addFriend(final String friendId, final String friendTypeId, final String msgStr,
                                 final String remark, OnCallbackListener callback) {
        // FriendId names the target user, FriendTypeId the group it is filed under, and Remark the
        // caller's label for it. MsgStr carries the caller's text unchanged.
        new HttpGetRequest(callback) {

            @Override
            public String getPath() {
                return "HttpHandler/FriendHandler.ashx";
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("OpType", "AddFriend");
                params.put("FriendId", friendId);
                params.put(FRIEND_TYPE_ID, friendTypeId);
                params.put("MsgStr", msgStr);
                params.put(REMARK, remark);
                return params;
            }

            @Override
            public ResponseParser createParser() {
                return new UserOperationHandler();
            }
        }.execute();
    }

    /**
     * 接受添加好友
     *
     * @param friendId
     * @param friendTypeId
     * @param remark
     * @param callback
     */
    public static void accept(final String friendId, final String friendTypeId, final String remark,
                              OnCallbackListener callback) {
        // Same keys as addFriend minus MsgStr, with OpType AcceptFriend. The parser is
        // UserOperationHandler, as for every helper here other than list and query.
        new HttpGetRequest(callback) {

            @Override
            public String getPath() {
                return "HttpHandler/FriendHandler.ashx";
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("OpType", "AcceptFriend");
                params.put("FriendId", friendId);
                params.put(FRIEND_TYPE_ID, friendTypeId);
                params.put(REMARK, remark);
                return params;
            }

            @Override
            public ResponseParser createParser() {
                return new UserOperationHandler();
            }
        }.execute();
    }

    /**
     * 删除好友
     *
     * @param friendId
     * @param callback
     */
    public static void deleteFriend(final String friendId, OnCallbackListener callback) {
        // Only FriendId is sent. The parsed reply object reaches the listener like the other
        // operations.
        new HttpGetRequest(callback) {

            @Override
            public String getPath() {
                return "HttpHandler/FriendHandler.ashx";
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("OpType", "DeleteFriend");
                params.put("FriendId", friendId);
                return params;
            }

            @Override
            public ResponseParser createParser() {
                return new UserOperationHandler();
            }
        }.execute();
    }

    /**
     * 修改好友的信息
     *
     * @param friendId
     * @param remark   好友昵称
     * @param callback
     */
    public static void updateFriendInfo(final String friendId, final String remark, OnCallbackListener callback) {
        // Only FriendId and Remark are sent, so the friend's group and other data stay untouched
        // by this request.
        new HttpGetRequest(callback) {

            @Override
            public String getPath() {
                return "HttpHandler/FriendHandler.ashx";
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("OpType", "UpdateRemark");
                params.put("FriendId", friendId);
                params.put(REMARK, remark);
                return params;
            }

            @Override
            public ResponseParser createParser() {
                return new UserOperationHandler();
            }
        }.execute();
    }

    /**
     * 拒绝添加好友
     *
     * @param friendId
     * @param callback
     */
    public static void reject(final String friendId, OnCallbackListener callback) {
        // Sends just FriendId with OpType RejectFriend to the friend handler.
        new HttpGetRequest(callback) {

            @Override
            public String getPath() {
                return "HttpHandler/FriendHandler.ashx";
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("OpType", "RejectFriend");
                params.put("FriendId", friendId);
                return params;
            }

            @Override
            public ResponseParser createParser() {
                return new UserOperationHandler();
            }
        }.execute();
    }

    /**
     * One helper serves both switching sharing on and off. The boolean picks the OpType and the
     * int picks the audience.
     */
    public static void settingShare(final String id, final boolean isOpenShare, final int type,
                                    OnCallbackListener callback) {
        new HttpGetRequest(callback) {

            @Override
            public String getPath() {
                return "HttpHandler/UserHandler.ashx";
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // true sends SetShare and false sends CloseShare. Id and Type are sent in both
                // cases.
                params.put("OpType", isOpenShare ? "SetShare" : "CloseShare");
                params.put("Id", id);
                // Type maps as follows: 0 sends "Friend", 1 sends "Group", and any other value
                // falls to "Public", for example 2 or -1.
                params.put("Type", type == 0 ? "Friend" : type == 1 ? "Group" : "Public");
                return params;
            }

            @Override
            public ResponseParser createParser() {
                return new UserOperationHandler();
            }
        }.execute();
    }

    /**
     * Builds a new ResourceClass on every call, named by the simple class name "User".
     * createInstance hands out blank User objects, and the property entries below then read and
     * write their fields by wire name.
     */
    public static ResourceClass getPropertyClass() {
        ResourceClass cls = new ResourceClass(User.class, User.class.getSimpleName()) {

            @Override
            public Resource createInstance() {
                return new User();
            }
        };
        // The ResourceClass's own map is used directly, so each put below registers an accessor on
        // cls itself. The key passed to put always equals the name given to the property's
        // constructor.
        HashMap properties = cls.properties;

        // Each StringProperty casts the Resource to User and reads or writes one field. Handing it
        // any other Resource type would throw ClassCastException.
        properties.put(USER_ID, new StringProperty(USER_ID) {

            @Override
            public void setString(Resource object, String value) {
                ((User) object).userId = value;
            }

            @Override
            public String getString(Resource object) {
                return ((User) object).userId;
            }
        });
        properties.put(NICK_NAME, new StringProperty(NICK_NAME) {

            @Override
            public void setString(Resource object, String value) {
                ((User) object).nickName = value;
            }

            @Override
            public String getString(Resource object) {
                return ((User) object).nickName;
            }
        });
        properties.put(ICON_CODE, new StringProperty(ICON_CODE) {

            @Override
            public void setString(Resource object, String value) {
                ((User) object).iconCode = value;
            }

            @Override
            public String getString(Resource object) {
                return ((User) object).iconCode;
            }
        });
        // The key is FullUserIcon, yet the accessor writes userIcon.
        properties.put(USER_ICON, new StringProperty(USER_ICON) {

            @Override
            public void setString(Resource object, String value) {
                ((User) object).userIcon = value;
            }

            @Override
            public String getString(Resource object) {
                return ((User) object).userIcon;
            }
        });
        properties.put(SIGNATURE, new StringProperty(SIGNATURE) {

            @Override
            public void setString(Resource object, String value) {
                ((User) object).signature = value;
            }

            @Override
            public String getString(Resource object) {
                return ((User) object).signature;
            }
        });
        // Registered as IntProperty, so Sex is handled as an int rather than text, matching the
        // int field and the sex + "" conversion in the request helpers.
        properties.put(SEX, new IntProperty(SEX) {

            @Override
            public void setInt(Resource object, int value) {
                ((User) object).sex = value;
            }

            @Override
            public int getInt(Resource object) {
                return ((User) object).sex;
            }
        });
        properties.put(AGE, new IntProperty(AGE) {

            @Override
            public void setInt(Resource object, int value) {
                ((User) object).age = value;
            }

            @Override
            public int getInt(Resource object) {
                return ((User) object).age;
            }
        });
        properties.put(PROVINCE_CODE, new StringProperty(PROVINCE_CODE) {

            @Override
            public void setString(Resource object, String value) {
                ((User) object).provinceCode = value;
            }

            @Override
            public String getString(Resource object) {
                return ((User) object).provinceCode;
            }
        });
        properties.put(CITY_CODE, new StringProperty(CITY_CODE) {

            @Override
            public void setString(Resource object, String value) {
                ((User) object).cityCode = value;
            }

            @Override
            public String getString(Resource object) {
                return ((User) object).cityCode;
            }
        });
        // The UserStatus name maps to the status field, the same key query's fuzzy branch sends.
        properties.put(USER_STATUS, new IntProperty(USER_STATUS) {

            @Override
            public void setInt(Resource object, int value) {
                ((User) object).status = value;
            }

            @Override
            public int getInt(Resource object) {
                return ((User) object).status;
            }
        });
        properties.put(SESSION_ID, new StringProperty(SESSION_ID) {

            @Override
            public void setString(Resource object, String value) {
                ((User) object).sessionId = value;
            }

            @Override
            public String getString(Resource object) {
                return ((User) object).sessionId;
            }
        });
        properties.put(FRIEND_TYPE_ID, new StringProperty(FRIEND_TYPE_ID) {

            @Override
            public void setString(Resource object, String value) {
                ((User) object).friendTypeId = value;
            }

            @Override
            public String getString(Resource object) {
                return ((User) object).friendTypeId;
            }
        });
        properties.put(FRIEND_TYPE_NAME, new StringProperty(FRIEND_TYPE_NAME) {

            @Override
            public void setString(Resource object, String value) {
                ((User) object).friendTypeName = value;
            }

            @Override
            public String getString(Resource object) {
                return ((User) object).friendTypeName;
            }
        });
        // The Platform name is read into the int field platForm. No request helper here sends it.
        properties.put(PLAT_FORM, new IntProperty(PLAT_FORM) {

            @Override
            public void setInt(Resource object, int value) {
                ((User) object).platForm = value;
            }

            @Override
            public int getInt(Resource object) {
                return ((User) object).platForm;
            }
        });
        properties.put(REMARK, new StringProperty(REMARK) {
            @Override
            public void setString(Resource object, String value) {
                ((User) object).remark = value;
            }

            @Override
            public String getString(Resource object) {
                return ((User) object).remark;
            }
        });
        properties.put(MOBILE, new StringProperty(MOBILE) {
            @Override
            public void setString(Resource object, String value) {
                ((User) object).mobile = value;
            }

            @Override
            public String getString(Resource object) {
                return ((User) object).mobile;
            }
        });
        properties.put(EMAIL, new StringProperty(EMAIL) {
            @Override
            public void setString(Resource object, String value) {
                ((User) object).email = value;
            }

            @Override
            public String getString(Resource object) {
                return ((User) object).email;
            }
        });
        // BooleanProperty for IsShare fills isShare. The entry for IsShare1 below fills the
        // separate myIsShare flag.
        properties.put(IS_SHARE, new BooleanProperty(IS_SHARE) {
            @Override
            public void setBoolean(Resource object, boolean value) {
                ((User) object).isShare = value;
            }

            @Override
            public boolean getBoolean(Resource object) {
                return ((User) object).isShare;
            }
        });
        // ShareTime is kept as a String and not parsed into a time value here.
        properties.put(SHARE_TIME, new StringProperty(SHARE_TIME) {
            @Override
            public void setString(Resource object, String value) {
                ((User) object).shareTime = value;
            }

            @Override
            public String getString(Resource object) {
                return ((User) object).shareTime;
            }
        });
        // IsShare1 writes myIsShare, the second share flag, kept apart from isShare.
        properties.put(MY_IS_SHARE, new BooleanProperty(MY_IS_SHARE) {
            @Override
            public void setBoolean(Resource object, boolean value) {
                ((User) object).myIsShare = value;
            }

            @Override
            public boolean getBoolean(Resource object) {
                return ((User) object).myIsShare;
            }
        });
        properties.put(MY_SHARE_TIME, new StringProperty(MY_SHARE_TIME) {
            @Override
            public void setString(Resource object, String value) {
                ((User) object).myShareTime = value;
            }

            @Override
            public String getString(Resource object) {
                return ((User) object).myShareTime;
            }
        });
        // Birthday is stored as received. updateUserInfo sends this same string back under the
        // same key.
        properties.put(BIRTHDAY, new StringProperty(BIRTHDAY) {
            @Override
            public void setString(Resource object, String value) {
                ((User) object).birthday = value;
            }

            @Override
            public String getString(Resource object) {
                return ((User) object).birthday;
            }
        });
        properties.put(CAR_SERVICE_ID, new StringProperty(CAR_SERVICE_ID) {
            @Override
            public void setString(Resource object, String value) {
                ((User) object).carServiceId = value;
            }

            @Override
            public String getString(Resource object) {
                return ((User) object).carServiceId;
            }
        });
        properties.put(CAR_TYPE_ID, new StringProperty(CAR_TYPE_ID) {
            @Override
            public void setString(Resource object, String value) {
                ((User) object).carTypeId = value;
            }

            @Override
            public String getString(Resource object) {
                return ((User) object).carTypeId;
            }
        });
        properties.put(EDUCATION_CODE, new StringProperty(EDUCATION_CODE) {
            @Override
            public void setString(Resource object, String value) {
                ((User) object).educationCode = value;
            }

            @Override
            public String getString(Resource object) {
                return ((User) object).educationCode;
            }
        });
        properties.put(PROFESSION_CODE, new StringProperty(PROFESSION_CODE) {
            @Override
            public void setString(Resource object, String value) {
                ((User) object).professionCode = value;
            }

            @Override
            public String getString(Resource object) {
                return ((User) object).professionCode;
            }
        });
        // Returned with all the entries registered above. Entries exist only for the listed names,
        // so passWord, verifyCode, type and key stay outside this mapping.
        return cls;
    }

    /**
     * List parser used by list and query. Its root name "User" equals the name the ResourceClass
     * from getPropertyClass is created with, so both refer to this class.
     */
    public static class FriendSearchHandler extends ListBodyParser {
        @Override
        protected String getRootKlassName() {
            return User.class.getSimpleName();
        }
    }

    /**
     * Single-object parser shared by every helper except list and query. It reports the same root
     * name "User" as FriendSearchHandler.
     */
    public static class UserOperationHandler extends ObjectBodyParser {

        @Override
        protected String getRootKlassName() {
            return User.class.getSimpleName();
        }
    }
}
