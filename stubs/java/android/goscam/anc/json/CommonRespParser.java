/** Stand-in for the camera maker's ANC reply parser: carries the reply's result code (data type). */
package android.goscam.anc.json;

public class CommonRespParser {
    private final int mDataType;

    public CommonRespParser(int dataType) {
        mDataType = dataType;
    }

    public int getDataType() {
        return mDataType;
    }

    @Override
    public String toString() {
        return "CommonRespParser{dataType=" + mDataType + "}";
    }
}
