/*
 * Password-recovery screen; all of its behaviour comes from FindPasswdActivityBase.
 */
package com.zaldefen.ulifeplus.activity.um;

public class FindPasswdActivity extends FindPasswdActivityBase {
}
