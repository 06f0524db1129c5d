/*
 * Server reply listing a user's devices; devs stays null unless the reply sets it.
 */
package com.zaldefen.ulifeplus.ulifeplusmanage.model.response;

import com.zaldefen.ulifeplus.ulifeplusmanage.model.UlifeplusDevice;

import java.util.List;

public class GetDevListResp extends BaseResp {
    private List<UlifeplusDevice> devs;

    public List<UlifeplusDevice> getDevs() {
        return devs;
    }

    public void setDevs(List<UlifeplusDevice> devs) {
        this.devs = devs;
    }
}
