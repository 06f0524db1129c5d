package com.zaldefen.ulifeplus.ulifeplusmanage;

import com.zaldefen.ulifeplus.ulifeplusmanage.model.RequestCallBack;

public interface Api {
    /** 获取设备列表
     * @param callBack
     * @throws Exception
     */
    void getDevlist(RequestCallBack callBack) throws Exception;
   /**
    * 添加设备
    * @param devId
    * @param isOwner
    * @param devName
    * @param callBack
    * @throws Exception
    */
    void addDev(String devId,boolean isOwner,String devName,RequestCallBack callBack) throws Exception;
    /**
     * 删除设备
     * @param devId
     * @param callBack
     * @throws Exception
     */
    void deleteDev(String devId,RequestCallBack callBack) throws Exception;
    /**
     * 更新设备
     * @param devId
     * @param devName
     * @param callBack
     * @throws Exception
     */
    void updateDev(String devId,String devName,RequestCallBack callBack) throws Exception;
    /**
     * 登陆
     * @param userName
     * @param pwd
     * @throws Exception
     */
    void login(String userName,String pwd,RequestCallBack callBack) throws Exception;
    /**通过旧密码修改密码
     * @param newPwd
     * @param oldPwd
     * @param callBack
     * @throws Exception
     */
    void updatePwdByOldPwd(String userName,String newPwd,String oldPwd,RequestCallBack callBack) throws Exception;
    /**获取验证码
     * @param callBack
     * @throws Exception
     */
    void getForgetPwdCheckCode(String name,int productKey,int expireTime,RequestCallBack callBack) throws Exception;

    /**
     * 通过验证码修改密码
     * @param name
     * @param newPwd
     * @param checkCode
     * @param callBack
     * @throws Exception
     */
    void updatePwdByCheckCode(String name,String newPwd,String checkCode,RequestCallBack callBack) throws Exception;

    /**
     * 注册
     * @param name
     * @param pwd
     * @param email
     * @param productKey
     * @param expiretime
     * @param callBack
     * @throws Exception
     */
    void register(String name,String pwd,String email,String productKey,int expiretime,RequestCallBack callBack) throws Exception;
    enum CMD_ENUM{
        /**获取设备列表请求*/
        GET_DEV_LIST_REQ("GetDevListReq"),
        /**获取设备列表响应*/
        GET_DEV_LIST_RESP("GetDevListResp"),
        /**添加设备请求*/
        BIND_DEV_REQ("BindDevReq"),
        /**添加设备响应*/
        BIND_DEV_RESP("BindDevResp"),
        /**删除设备请求*/
        UN_BIND_DEV_REQ("UnBindDevReq"),
        /**删除设备响应*/
        UN_BIN_DEV_RESP("UnBindDevResp"),
        /**更新设备请求*/
        UPDATE_DEV_REQ("ChangeDevAttrReq"),
        /**更新设备响应*/
        UPDATE_DEV_RESP("ChangeDevAttrResp"),
        /**登陆请求*/
        LOGIN_REQ("LoginReq"),
        /**登陆响应*/
        LOGIN_RESP("LoginResp"),
        /**通过旧密码修改密码请求*/
        UPDATE_PWD_BY_OLD_PWD_REQ("ChangePwdReq"),
        /**通过旧密码修改密码响应*/
        UPDATE_PWD_BY_OLD_PWD_RESP("ChangePwdResp"),
        /**发送验证码请求*/
        GET_CHECK_CODE_REQ("SendCheckCodeReq"),
        /**发送验证码响应*/
        GET_CHECK_CODE_RESP("SendCheckCodeResp"),
        /**通过验证码修改密码请求*/
        UPDATE_PWD_BY_CHECK_CODE_REQ("UseCheckCodeChangePwdReq"),
        /**通过验证码修改密码响应*/
        UPDATE_PWD_BY_CHECK_CODE_RESP("UseCheckCodeChangePwdResp"),
        /**注册请求*/
        REGISTER_REQ("RegisterReq"),
        /**注册响应*/
        REGISTER_RESP("RegisterResp");
        private String value;
        CMD_ENUM(String value){
            this.value=value;
        }
        public String getValue(){
            return value;
        }
    }

}
