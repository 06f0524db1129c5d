/** Stand-in for the camera maker's ANC account API: only its callback types remain, nothing sends ANC requests any more. */
package android.goscam.anc;

import android.goscam.anc.json.CommonRespParser;

public final class AncApi {

    private AncApi() {
    }

    public interface IAncApiCallback {
        void onAncApiCallback(AncApi.EAncApi api, CommonRespParser resp);
    }

    public enum EAncApi {
        Unknown(-1),
        Login(1),
        Bind(2),
        ForgetGetCode(3),
        ForgetPasswd(4);

        public final int CODE;

        EAncApi(int code) {
            CODE = code;
        }
    }
}
