/*
 * Login reply holding, besides BaseResp's resultCode, the user id and a nested bean for the device
 * manager address.
 */
package com.zaldefen.ulifeplus.ulifeplusmanage.model.response;

/**
 * Login reply: the user's id and the device manager (MDS) address for the device calls.
 */
public class LoginResp extends BaseResp {
    private String userId;
    private MDSBean MDS;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public MDSBean getMDS() {
        return MDS;
    }

    public void setMDS(MDSBean MDS) {
        this.MDS = MDS;
    }

    /**
     * Device manager address; both IP and Port are kept as Strings, so a numeric port must be
     * converted by whoever uses it.
     */
    public static class MDSBean {
        private String IP;
        private String Port;

        public String getIP() {
            return IP;
        }

        public void setIP(String IP) {
            this.IP = IP;
        }

        public String getPort() {
            return Port;
        }

        public void setPort(String Port) {
            this.Port = Port;
        }
    }
}
