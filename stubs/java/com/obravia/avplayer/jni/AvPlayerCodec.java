/** Stand-in for the recorder library's native codec binding; only its recording callback type is used. */
package com.obravia.avplayer.jni;

import com.obravia.avplayer.contact.RecEventType;

public class AvPlayerCodec {

    public interface OnRecCallBack {
        /** For RecordTime: l = seconds recorded so far (1, 2, 3, ...), l1 = 0. */
        void recCallBack(RecEventType type, long l, long l1);
    }
}
