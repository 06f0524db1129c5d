/*
 * Server reply to binding a device; carries only the resultCode.
 */
package com.zaldefen.ulifeplus.ulifeplusmanage.model.response;

public class BindDevResp extends BaseResp {
}
