/** Stand-in for the camera SDK's frame cache: a list that drops its oldest frame when full. */
package android.goscam.media;

import java.util.LinkedList;

public class AVFrameLinkedList<E> extends LinkedList<E> {

    private final int mCapacity;

    public AVFrameLinkedList(int capacity) {
        mCapacity = capacity;
    }

    @Override
    public boolean add(E e) {
        while (size() >= mCapacity && !isEmpty()) {
            removeFirst();
        }
        return super.add(e);
    }
}
