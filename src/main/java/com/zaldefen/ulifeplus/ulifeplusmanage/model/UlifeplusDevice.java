/*
 * Holds one device's identity, stream credentials, display name and access level as a plain
 * mutable value object, serializable so it can be passed or stored as a whole. Fields are set
 * through the constructors or setters and read back unchanged by the getters.
 */
package com.zaldefen.ulifeplus.ulifeplusmanage.model;

import java.io.Serializable;

public class UlifeplusDevice implements Serializable{
	private String devId;
	private String streamName;
	private String streamPwd;
	private String devName;
	private int userRight;
	
	/**
	 * Leaves every string field null and userRight at 0 until the setters fill them.
	 */
	public UlifeplusDevice() {
		
	}
	
	public UlifeplusDevice(String devId, String streamName, String streamPwd,
			String devName, int userRight) {
		this.devId = devId;
		this.streamName = streamName;
		this.streamPwd = streamPwd;
		this.devName = devName;
		this.userRight = userRight;
	}
	
	/**
	 * Leaves userRight at the int default of 0, unlike the five-argument constructor.
	 */
	public UlifeplusDevice(String devId, String streamName, String streamPwd,
			String devName) {
		this.devId = devId;
		this.streamName = streamName;
		this.streamPwd = streamPwd;
		this.devName = devName;
	}
	public String getDevId() {
		return devId;
	}
	public void setDevId(String devId) {
		this.devId = devId;
	}
	public String getStreamName() {
		return streamName;
	}
	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}
	public String getStreamPwd() {
		return streamPwd;
	}
	public void setStreamPwd(String streamPwd) {
		this.streamPwd = streamPwd;
	}
	public String getDevName() {
		return devName;
	}
	public void setDevName(String devName) {
		this.devName = devName;
	}
	public int getUserRight() {
		return userRight;
	}
	public void setUserRight(int userRight) {
		this.userRight = userRight;
	}
}
