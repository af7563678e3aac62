/*
 * Fetches key/text lists from BaseDataHandler.ashx: provinces, cities, group categories, activity
 * categories, car services, car types and point categories. Each method sends one anonymous
 * HttpGetRequest whose path already carries OpType, and the child lookups also put ParentId in the
 * params map. PairsInfoResult parses every reply into PairsInfo records before the listener
 * receives them. getPropertyClass() maps the reply's ItemValue field into key and its ItemText
 * field into vaule.
 */
package com.evsarix.model.resources;

import com.evsarix.http.HttpGetRequest;
import com.evsarix.http.binding.Resource;
import com.evsarix.http.binding.ResourceClass;
import com.evsarix.http.binding.StringProperty;
import com.evsarix.http.parse.ArrayBodyParser;
import com.evsarix.http.parse.ResponseParser;
import com.evsarix.net.listener.OnCallbackListener;

import java.util.HashMap;
import java.util.Map;

/**
 * 键值对
 *
 */
public class PairsInfo extends BaseProperty {
    private static final long serialVersionUID = 258768767575L;

    /**
     * key holds the reply's ItemValue and vaule its ItemText, so the Java names differ from the
     * wire names.
     */
    public String key;
    public String vaule;

    // PAIRS_INFO对应
    private static final String KEY = "ItemValue";
    /**
     * The properties map is keyed by these two strings, not by the Java field names.
     */
    private static final String VAULE = "ItemText";

    /**
     * 获取省份列表
     *
     * @param callbackListener 回调函数
     */
    public static void listProvince(final OnCallbackListener callbackListener) {
        // OpType is written into the path string itself, so getParams has nothing to add and
        // returns an empty map.
        new HttpGetRequest(callbackListener) {
            @Override
            public String getPath() {
                return "HttpHandler/BaseDataHandler.ashx?OpType=Province";
            }

            @Override
            public Map<String, String> getParams() {
                return new HashMap<String, String>();
            }

            @Override
            public ResponseParser createParser() {
                return new PairsInfoResult();
            }
        }.execute();
    }

    /**
     * 根据省份id查询对应城市列表
     *
     * @param provinceId
     * @param callbackListener
     */
    public static void listCityByProvinceId(final String provinceId, final OnCallbackListener callbackListener) {
        // Asks for cities under provinceId, which is sent as ParentId alongside the OpType already
        // in the path; the id is put into the map as given, even when null.
        new HttpGetRequest(callbackListener) {
            @Override
            public String getPath() {
                return "HttpHandler/BaseDataHandler.ashx?OpType=GetCityByParentId";
            }

            @Override
            public Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("ParentId", provinceId);
                return params;
            }

            @Override
            public ResponseParser createParser() {
                return new PairsInfoResult();
            }
        }.execute();
    }

    /**
     * 获取每个大群的ID（群分类）
     *
     * @param callbackListener 回调函数
     */
    public static void listGroupClass(final OnCallbackListener callbackListener) {
        // The overload without arguments asks for top-level group categories, with an empty params
        // map.
        new HttpGetRequest(callbackListener) {
            @Override
            public String getPath() {
                return "HttpHandler/BaseDataHandler.ashx?OpType=GroupClass";
            }

            @Override
            public Map<String, String> getParams() {
                return new HashMap<String, String>();
            }

            @Override
            public ResponseParser createParser() {
                return new PairsInfoResult();
            }
        }.execute();
    }

    /**
     * 根据大群的ID获取小群的列表
     *
     * @param callbackListener
     */
    public static void listGroupClass(final String parentId, final OnCallbackListener callbackListener) {
        // The overload taking parentId asks for the categories under it, sent as ParentId.
        new HttpGetRequest(callbackListener) {
            @Override
            public String getPath() {
                return "HttpHandler/BaseDataHandler.ashx?OpType=GetGroupClassByParentId";
            }

            @Override
            public Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("ParentId", parentId);
                return params;
            }

            @Override
            public ResponseParser createParser() {
                return new PairsInfoResult();
            }
        }.execute();
    }

    /**
     * 获取活动分类列表
     *
     * @param callbackListener 回调函数
     */
    public static void listActivityClass(final OnCallbackListener callbackListener) {
        // The same shape as listProvince; only the OpType in the path differs.
        new HttpGetRequest(callbackListener) {
            @Override
            public String getPath() {
                return "HttpHandler/BaseDataHandler.ashx?OpType=ActivityClass";
            }

            @Override
            public Map<String, String> getParams() {
                return new HashMap<String, String>();
            }

            @Override
            public ResponseParser createParser() {
                return new PairsInfoResult();
            }
        }.execute();
    }

    /**
     * 获取车的服务分类（车分类）
     *
     * @param callbackListener 回调函数
     */
    public static void listCarService(final OnCallbackListener callbackListener) {
        // Lists car service categories, with no parameters beyond the OpType in the path.
        new HttpGetRequest(callbackListener) {
            @Override
            public String getPath() {
                return "HttpHandler/BaseDataHandler.ashx?OpType=CarService";
            }

            @Override
            public Map<String, String> getParams() {
                return new HashMap<String, String>();
            }

            @Override
            public ResponseParser createParser() {
                return new PairsInfoResult();
            }
        }.execute();
    }

    /**
     * 获取车详细类型（车分类）
     *
     * @param parentId         父级ID
     * @param callbackListener 回调函数
     */
    public static void listCarTypeByParentId(final String parentId, final OnCallbackListener callbackListener) {
        // Sends parentId as ParentId next to the OpType in the path; the records come back as
        // key/text pairs like every other list here.
        new HttpGetRequest(callbackListener) {
            @Override
            public String getPath() {
                return "HttpHandler/BaseDataHandler.ashx?OpType=GetCarTypeByParentId";
            }

            @Override
            public Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("ParentId", parentId);
                return params;
            }

            @Override
            public ResponseParser createParser() {
                return new PairsInfoResult();
            }
        }.execute();
    }

    /**
     * 获取每个大类的ID（点群分类）
     *
     * @param callbackListener 回调函数
     */
    public static void listPointClass(final OnCallbackListener callbackListener) {
        // The overload without arguments asks for top-level point categories.
        new HttpGetRequest(callbackListener) {
            @Override
            public String getPath() {
                return "HttpHandler/BaseDataHandler.ashx?OpType=PointClass";
            }

            @Override
            public Map<String, String> getParams() {
                return new HashMap<String, String>();
            }

            @Override
            public ResponseParser createParser() {
                return new PairsInfoResult();
            }
        }.execute();
    }

    /**
     * 获取小类的ID（点群分类）
     *
     * @param parentId
     * @param callbackListener
     */
    public static void listPointClass(final String parentId, final OnCallbackListener callbackListener) {
        // The overload taking parentId asks for point categories under it, sent as ParentId.
        new HttpGetRequest(callbackListener) {
            @Override
            public String getPath() {
                return "HttpHandler/BaseDataHandler.ashx?OpType=GetPointClassByParentId";
            }

            @Override
            public Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("ParentId", parentId);
                return params;
            }

            @Override
            public ResponseParser createParser() {
                return new PairsInfoResult();
            }
        }.execute();
    }

    /**
     * 属性名与字段的映射
     *
     * @return ResourceClass
     */
    public static ResourceClass getPropertyClass() {
        // createInstance yields an empty PairsInfo, and the two properties fill key and vaule from
        // ItemValue and ItemText.
        ResourceClass rclass = new ResourceClass(PairsInfo.class, PairsInfo.class.getSimpleName()) {
            @Override
            public Resource createInstance() {
                return new PairsInfo();
            }
        };
        HashMap map = rclass.properties;
        map.put(KEY, new StringProperty(KEY) {
            @Override
            public void setString(Resource instance, String value) {
                ((PairsInfo) instance).key = value;
            }

            @Override
            public String getString(Resource instance) {
                return ((PairsInfo) instance).key;
            }
        });
        map.put(VAULE, new StringProperty(VAULE) {
            @Override
            public void setString(Resource instance, String value) {
                ((PairsInfo) instance).vaule = value;
            }

            @Override
            public String getString(Resource instance) {
                return ((PairsInfo) instance).vaule;
            }
        });
        return rclass;
    }

    /**
     * Extends ArrayBodyParser, unlike GroupResult and GroupClassResult, and uses PairsInfo's
     * simple name as the root, the same name registered in getPropertyClass().
     */
    private static class PairsInfoResult extends ArrayBodyParser {
        @Override
        protected String getRootKlassName() {
            return PairsInfo.class.getSimpleName();
        }
    }
}
