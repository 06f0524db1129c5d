/** Stand-in for the recorder library's event kinds: the once-a-second tick of a running recording. */
package com.obravia.avplayer.contact;

public enum RecEventType {
    RecordTime
}
