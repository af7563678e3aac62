/*
 * Declares a blocking service contract for a vehicle account with an OBD device: credential
 * checks, vehicle data reads, service, trip, insurance and feedback records, remote commands and
 * push state. Most calls take a userId, and many vehicle calls also take an infomationCode that
 * selects the vehicle. Writes report success as a boolean, reads return a value object or a list,
 * and getResult is documented as giving the value returned by the last call.
 */
package com.evsarix.net.listener;

import com.nortenex.obd.vo.ControlInfo;
import com.nortenex.obd.vo.FaultInfo;
import com.nortenex.obd.vo.FeedbackInfo;
import com.nortenex.obd.vo.FeedbackReplyInfo;
import com.nortenex.obd.vo.GPSInfo;
import com.nortenex.obd.vo.InsureCompany;
import com.nortenex.obd.vo.InsureInfo;
import com.nortenex.obd.vo.InsureType;
import com.nortenex.obd.vo.PushInfo;
import com.nortenex.obd.vo.ServiceInfo;
import com.nortenex.obd.vo.ServicePhoneInfo;
import com.nortenex.obd.vo.ServiceType;
import com.nortenex.obd.vo.StatisticsInfo;
import com.nortenex.obd.vo.TravelInfo;
import com.nortenex.obd.vo.VehicleInfo;

import java.util.List;

public interface OBDReport {
    /**
     * Answers only true or false for a userId and password pair, with no detail on why a check
     * fails.
     */
    public abstract boolean validUser(String userId, String pass);

    /**
     * Both the old and the new login name are passed, so an implementation can compare the current
     * name before changing it.
     */
    public abstract boolean updateLoginName(String userId, String oldName,
                                            String newName);

    public abstract boolean updatePassword(String userId, String oldPassword,
                                           String newPassword);

    /**
     * Takes a whole VehicleInfo form, unlike the read below, which needs a userId plus
     * infomationCode.
     */
    public abstract boolean editVehicleInfo(VehicleInfo infomationForm);

    public abstract VehicleInfo getVehicleInfo(String userId,
                                               String infomationCode);

    /**
     * Raw List, so callers cast the elements themselves; the element type is not fixed by this
     * signature.
     */
    public abstract List getOBDStatisticsData(String userId);

    /**
     * Also a raw List, scoped to one vehicle by infomationCode, unlike the per-user statistics
     * call above.
     */
    public abstract List getOBDRealtimeData(String userId,
                                            String infomationCode);

    /**
     * @param userId
     * @param type(车况报告类型，设备端车况救援)
     * @return
     */
    public abstract List<StatisticsInfo> getStatisticsInfo(String userId,
                                                           String type,
                                                           String infomationCode);

    /**
     * One FaultInfo per entry for the vehicle picked by infomationCode.
     */
    public abstract List<FaultInfo> getVehicleFaultCode(String userId,
                                                        String infomationCode);

    /**
     * Time bounds are passed as Strings, so their format is whatever the implementation parses;
     * the result is a list of GPSInfo points.
     */
    public abstract List<GPSInfo> getVehicleHistory(String userId,
                                                    String startTime,
                                                    String endTime,
                                                    String infomationCode);

    /**
     * 得到维修信息包括保养、索赔。
     *
     * @param userId
     * @return
     */
    public abstract List<ServiceInfo> getVehicleService(String userId,
                                                        String infomationCode);

    /**
     * editServiceInfo:(修改维修信息). <br/>
     *
     * @param serviceForm
     */
    public abstract boolean editServiceInfo(ServiceInfo serviceForm);

    /**
     * deleteServiceInfo:(删除维修信息). <br/>
     *
     * @param serviceForm
     */
    public abstract boolean deleteServiceInfo(ServiceInfo serviceForm);

    /**
     * Uses the same String time window as getVehicleHistory but yields a single TravelInfo, not a
     * list.
     */
    public abstract TravelInfo getTravelInfo(String userId,
                                             String startTime,
                                             String endTime,
                                             String infomationCode);

    /**
     * deleteTravelInfo:(根据时间删除行程). <br/>
     *
     * @param infomationCode
     */
    public abstract boolean deleteTravelInfo(String userId,
                                             String startTime,
                                             String endTime,
                                             String infomationCode);

    /**
     * Insurance records are read per vehicle here and written one record at a time through
     * editInsureInfo.
     */
    public abstract List<InsureInfo> getVehicleInsure(String userId,
                                                      String infomationCode);

    /**
     * The command is named by a String type plus an int code, and success is only a boolean.
     */
    public abstract boolean sendCommand(String userId,
                                        String type,
                                        int commondCode);

    /**
     * Takes an int type with no vehicle code, so it applies to the user as a whole.
     */
    public abstract boolean sendBizType(String userId, int type);

    /**
     * Per-user list with no vehicle code, unlike most reads here.
     */
    public abstract List<ControlInfo> getControlInfo(String userId);

    /**
     * Takes a userId and password again, like validUser, and reports only a boolean.
     */
    public abstract boolean lastLogin(String userId,
                                      String password);

    /**
     * The codes come back as a single String, not a list.
     */
    public abstract String getVerifyCodes(String userId);

    /**
     * Takes no arguments, so the phone list does not depend on the user.
     */
    public abstract List<ServicePhoneInfo> getServicePhone();

    /**
     * feedback:(提交意见反馈信息). <br/>
     *
     * @param feedbackInfoForm
     */
    public abstract boolean addFeedback(FeedbackInfo feedbackInfoForm);

    /**
     * Feedback entries are listed by userId plus a code; replies are fetched per entry by
     * feedBackId below.
     */
    public abstract List<FeedbackInfo> getFeedbackInfoList(String userId,
                                                           String code);

    public abstract List<FeedbackReplyInfo> getFeedbackReplyInfoList(String feedBackId);

    /**
     * Returns a VehicleInfo for a scanned code, so a scan resolves straight to vehicle data.
     */
    public abstract VehicleInfo checkScan(String userId, String code);

    /**
     * Lookup lists with no arguments; their entries are the types used by ServiceInfo and
     * InsureInfo forms.
     */
    public abstract List<ServiceType> getServiceTypeList();

    public abstract List<InsureCompany> getInsureCompanyList();

    public abstract List<InsureType> getInsureTypeList();

    public abstract boolean editInsureInfo(InsureInfo insureInfo);

    /**
     * Radius is a long; syncEnclosureRadius returns a value of the same type for the same userId.
     */
    public abstract boolean setEnclosureRadius(String userId, long radius);

    public abstract long syncEnclosureRadius(String userId);

    /**
     * isSystem picks which kind of push message is listed.
     */
    public List<PushInfo> getPushInfoList(String userId, boolean isSystem);

    /**
     * Applies one int mode to every id in the list in a single call.
     */
    public boolean updatePushState(String userId, int mode, List<String> ids);

    /**
     * A second password check with the same shape as validUser, kept apart from the login
     * password.
     */
    public boolean validAFSPass(String userId,
                                String password);

    /**
     * Same old-and-new shape as updatePassword, for the password checked by validAFSPass.
     */
    public boolean updateAFSPassword(String userId,
                                     String oldPassword,
                                     String newPassword);

    /**
     * getResult:(得到最后一次返回值). <br/>
     *
     * @return
     */
    public String getResult();
}
