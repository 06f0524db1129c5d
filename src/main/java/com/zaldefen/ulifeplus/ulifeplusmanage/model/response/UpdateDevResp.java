/*
 * Server reply to updating a device; carries only the resultCode.
 */
package com.zaldefen.ulifeplus.ulifeplusmanage.model.response;

public class UpdateDevResp extends BaseResp {
}
