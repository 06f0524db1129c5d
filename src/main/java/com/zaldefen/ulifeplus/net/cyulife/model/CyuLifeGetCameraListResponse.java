package com.zaldefen.ulifeplus.net.cyulife.model;

import java.util.ArrayList;
import java.util.List;

/**
 * eLife cloud answer to the camera list request; the list is empty when the answer has none.
 */
public class CyuLifeGetCameraListResponse extends CyuLifeBaseResponse {
    private List<CyuLifeCamera> camera_list = new ArrayList<>();

    public List<CyuLifeCamera> getCamera_list() {
        return camera_list;
    }

    public void setCamera_list(List<CyuLifeCamera> camera_list) {
        this.camera_list = camera_list;
    }
}
