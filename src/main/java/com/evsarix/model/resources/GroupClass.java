/*
 * Describes a group category record and fetches categories from GroupHandler.ashx. list() sends an
 * anonymous HttpGetRequest and hands the reply, parsed by GroupClassResult, to the listener.
 * getPropertyClass() tells the parser how the ClassID, ClassName and ParentID fields fill a
 * GroupClass, and both the parser and the binding name the record by GroupClass's simple name.
 */
package com.evsarix.model.resources;

import com.evsarix.http.HttpGetRequest;
import com.evsarix.http.binding.Resource;
import com.evsarix.http.binding.ResourceClass;
import com.evsarix.http.binding.StringProperty;
import com.evsarix.http.parse.ListBodyParser;
import com.evsarix.http.parse.ResponseParser;
import com.evsarix.net.listener.OnCallbackListener;

import java.util.HashMap;
import java.util.Map;

/**
 * 群组分类
 *
 */
public class GroupClass extends BaseProperty {
    private static final long serialVersionUID = 258768767575L;

    /**
     * These are filled only through the mapping below, from the fields whose wire names follow.
     */
    public String classID; // 分类标识
    public String className; // 分类名称
    public String parentID; // 父级分类标识

    // GROUPCLASS对应
    private static final String CLASS_ID = "ClassID";
    private static final String CLASS_NAME = "ClassName";
    private static final String PARENT_ID = "ParentID";

    /**
     * 获取群分类
     *
     * @param groupClass       请求参数
     * @param callbackListener 回调函数
     */
    public static void list(GroupClass groupClass, final OnCallbackListener callbackListener) {
        // The reply reaches callbackListener only after GroupClassResult has parsed it as a list
        // of GroupClass records.
        new HttpGetRequest(callbackListener) {
            @Override
            public String getPath() {
                return "HttpHandler/GroupHandler.ashx";
            }

            @Override
            public Map<String, String> getParams() {
                return new HashMap<String, String>();
            }

            @Override
            public ResponseParser createParser() {
                return new GroupClassResult();
            }
        }.execute();
    }

    /**
     * 属性名与字段的映射
     *
     * @return ResourceClass
     */
    public static ResourceClass getPropertyClass() {
        // createInstance supplies empty GroupClass objects, and the three properties then set
        // classID, className and parentID from the fields with matching wire names.
        ResourceClass rclass = new ResourceClass(GroupClass.class, GroupClass.class.getSimpleName()) {
            @Override
            public Resource createInstance() {
                return new GroupClass();
            }
        };
        HashMap map = rclass.properties;
        map.put(CLASS_ID, new StringProperty(CLASS_ID) {
            @Override
            public void setString(Resource instance, String value) {
                ((GroupClass) instance).classID = value;
            }

            @Override
            public String getString(Resource instance) {
                return ((GroupClass) instance).classID;
            }
        });
        map.put(CLASS_NAME, new StringProperty(CLASS_NAME) {
            @Override
            public void setString(Resource instance, String value) {
                ((GroupClass) instance).className = value;
            }

            @Override
            public String getString(Resource instance) {
                return ((GroupClass) instance).className;
            }
        });
        // parentID is stored as the received text; nothing here links a category to a parent
        // object.
        map.put(PARENT_ID, new StringProperty(PARENT_ID) {
            @Override
            public void setString(Resource instance, String value) {
                ((GroupClass) instance).parentID = value;
            }

            @Override
            public String getString(Resource instance) {
                return ((GroupClass) instance).parentID;
            }
        });
        return rclass;
    }

    /**
     * Uses GroupClass's simple name as the root, the same name registered in getPropertyClass().
     */
    private static class GroupClassResult extends ListBodyParser {
        @Override
        protected String getRootKlassName() {
            return GroupClass.class.getSimpleName();
        }
    }
}
