/*
 * Keeps the client's process-wide state in one lazily created instance: the locale that picks
 * between the two server endpoints and device-ID domains, the logged-in user, the device list, and
 * the device-manager address. The locale is captured from Locale.getDefault() when the instance is
 * first built and can be replaced with setLocale; getReqUrl, getIpaddrsss, getPort and getDevSuf
 * all branch on it. UlifePlusApiSocImp reads the user info to decide whether a device request may
 * run, and it sends account requests to getIpaddrsss/getPort and device requests to
 * getDevManagerIp/getDevManagerPort.
 */
package com.zaldefen.ulifeplus.ulifeplusmanage;

import com.zaldefen.ulifeplus.ulifeplusmanage.model.UlifeplusDevice;
import com.zaldefen.ulifeplus.ulifeplusmanage.model.UlifeplusUserInfo;

import java.util.List;
import java.util.Locale;

public class DevAndUserManager {
    /**
     * Appended after the domain code in getDevSuf to form the prefix put in front of device IDs
     * sent to the server.
     */
    private  static final  String DEV_SUF="0000";
    private  static final  String URL_CHINA="http://203.0.113.10";
    private  static final  String AAA_DOMAIN_CHINA="010101";
    private  static final  String AAA_DOMAIN_ABROAD="900101";
    private  static final  String URL_ABROAD="http://203.0.113.20";


    /**
     * The codes run contiguously from 0 to 18, one value per outcome.
     */
    public static final int ULIFE20_SUCCESS = 0;//成功
    public static final int ULIFE20_RETRY = 1;//重试
    public static final int ULIFE20_USER_NOT_EXIST = 2;//用户不存在
    public static final int ULIFE20_USERNAME_IS_USED = 3;//用户名已被注册
    public static final int ULIFE20_USERNAME_AT_FIRST_LOGIN_STATE = 4;//首次登录
    public static final int ULIFE20_USER_EMAIL_ADDR_INVALID = 5;//邮箱格式错误,不合法
    public static final int ULIFE20_USER_EMAIL_SEND_FAIL = 6;//邮箱发送失败
    public static final int ULIFE20_PSWD_ERR = 7;//密码错误
    public static final int ULIFE20_CHECKCODE_ERR = 8;//验证码错误
    public static final int ULIFE20_CHECKCODE_TIMEOUT = 9;//验证码过期
    public static final int ULIFE20_CHECKCODE_MAIL_SEND_FAIL = 10;//验证码邮箱发送失败
    public static final int ULIFE20_DEVICE_BINDED_BY_SELF = 11;//用户已绑定该设备
    public static final int ULIFE20_DEVICE_OWNER_OTHER = 12;//设备已被别人绑定为管理员
    public static final int ULIFE20_DEVICE_NO_OWNER = 13;//设备没有管理员
    public static final int ULIFE20_DEVICE_NOT_FOND = 14;//设备没有找到
    public static final int ULIFE20_DEVICE_NOT_BINDED_BY_SELF = 15;//用户 没有绑定该设备
    public static final int ULIFE20_DB_ERR = 16;//数据库操作失败
    public static final int ULIFE20_DOMAIN_ERR = 17;//业务域错误
    public static final int ULIFE20_JSON_FIELD_ERR = 18;//请求JSON字符中字段不正确



    /**
     * volatile so that the double-checked locking in getInstance never hands another thread a
     * partly constructed instance.
     */
    private static volatile DevAndUserManager sDevAndUserManager;
    private UlifeplusUserInfo mUserInfo;
    private List<UlifeplusDevice> mUlifeplusDevices;
    /**
     * Static and shared. A null value makes isChinese false, so the abroad endpoint is chosen and
     * getDevSuf returns null.
     */
    private  static Locale mLocale;
    private DevAndUserManager(){};
    /**
     * 获取单例对象
     * @return
     */
    public static DevAndUserManager getInstance(){
        if(sDevAndUserManager==null){
            synchronized (DevAndUserManager.class){
                if(sDevAndUserManager==null){
                    // The locale is captured once per instance creation, so after clearConfig the
                    // next getInstance starts again from the system default locale.
                    mLocale=Locale.getDefault();
                    sDevAndUserManager=new DevAndUserManager();
                }
            }
        }
        return sDevAndUserManager;
    }

    /**
     * 是否是中文
     * @param locale
     * @return
     */
    public static  boolean isChinese(Locale locale){
        // Only the language is compared, so any region, such as zh_CN or zh_TW, counts as Chinese.
        return locale!=null&&locale.getLanguage()!=null&&locale.getLanguage().equals("zh");
    }

    /**
     * 获取请求url
     * @return
     */
    public String getReqUrl(){
        String url;
        // With a Chinese locale this yields URL_CHINA + ":" + getPort(); the port defaults to
        // 20003.
        if(isChinese(mLocale)){
            url= URL_CHINA+":"+getPort();
        }else {
            url= URL_ABROAD+":"+getPort();
        }
        return url;
    }

    /**
     * This also nulls the singleton, so later getInstance calls build a fresh instance, while
     * references already held keep pointing at the cleared object.
     */
    public void clearConfig(){
        mLocale=null;
        mUserInfo=null;
        if(mUlifeplusDevices!=null)mUlifeplusDevices.clear();
        mUlifeplusDevices=null;
        sDevAndUserManager=null;
    }

    public   void setLocale(Locale locale){
        mLocale=locale;
    }
    public  UlifeplusUserInfo getUserInfo(){
        return mUserInfo;
    }
    public void setUserInfo(UlifeplusUserInfo userInfo){
        mUserInfo=userInfo;
    }
    public List<UlifeplusDevice> getUlifeplusDevices(){return mUlifeplusDevices;}
    public void setUlifeplusDevices(List<UlifeplusDevice> ulifeplusDevices) {
        mUlifeplusDevices=ulifeplusDevices;
    }

    /**
     * 获取设备ID前缀(业务域+固定后缀)
     * @return
     */
    public String getDevSuf(){
        // With a Chinese locale the prefix is "010101" + "0000" = "0101010000", so device "ABC" is
        // sent as "0101010000ABC". A null locale yields null, and callers then send the bare ID.
        return mLocale==null?null:(isChinese(mLocale)?AAA_DOMAIN_CHINA+DEV_SUF:AAA_DOMAIN_ABROAD+DEV_SUF);
    }
    /*DevManagerUrl*/
    private String mDevManagerUrl;

    public String getDevManagerUrl() {
        return mDevManagerUrl;
    }

    public void setDevManagerUrl(String devManagerUrl) {
        this.mDevManagerUrl = "http://"+devManagerUrl;
    }
    private static final  String IP_CHINA="203.0.113.10";
    private static final  String IP_ABROAD="203.0.113.20";
    private static final int PORT_CHINA=20003;
    private static final int PORT_ABROAD=20003;
    public String getIpaddrsss(){
        // When the JVM system property ulife.server.ip is set, it overrides the locale-based
        // default.
        return System.getProperty("ulife.server.ip", isChinese(mLocale)?IP_CHINA:IP_ABROAD);
    }
    public int getPort(){
        // Integer.getInteger reads ulife.server.port; a missing or non-numeric value falls back to
        // 20003, which both branches share.
        return Integer.getInteger("ulife.server.port", isChinese(mLocale)?PORT_CHINA:PORT_ABROAD);
    }
    private String mDevManagerIp;

    public String getDevManagerIp() {
        return mDevManagerIp;
    }

    public void setDevManagerIp(String devManagerIp) {
        mDevManagerIp = devManagerIp;
    }

    public int getDevManagerPort() {
        return mDevManagerPort;
    }

    public void setDevManagerPort(int devManagerPort) {
        mDevManagerPort = devManagerPort;
    }

    /**
     * Stays 0 until setDevManagerPort is called; device requests use it as-is.
     */
    private int mDevManagerPort;

}
