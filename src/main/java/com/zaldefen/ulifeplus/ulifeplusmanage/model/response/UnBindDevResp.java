/*
 * Server reply to unbinding a device; carries only the resultCode.
 */
package com.zaldefen.ulifeplus.ulifeplusmanage.model.response;

public class UnBindDevResp extends BaseResp {
}
