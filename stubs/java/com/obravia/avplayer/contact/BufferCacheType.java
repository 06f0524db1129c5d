/** Stand-in for the recorder library's buffer kinds. */
package com.obravia.avplayer.contact;

public enum BufferCacheType {
    RecordCache
}
