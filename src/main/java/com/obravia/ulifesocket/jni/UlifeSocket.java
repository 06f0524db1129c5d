/*
 * Loads the native UlifeSocket library when the class initializes and shares one lazily created
 * instance, whose connectServer hands address, port, timeout, command string and an int array to
 * native code and returns its string.
 */
package com.obravia.ulifesocket.jni;

	public class UlifeSocket {
	    static {
	        System.loadLibrary("UlifeSocket");
	    }
		
	    private static UlifeSocket sUlifeSocket;

	    private UlifeSocket() {
	    }

	    public static UlifeSocket getInstance() {
	        if (sUlifeSocket == null) {
	        	// The second null check inside the lock stops two threads that both saw null from
	        	// each creating an instance.
	        	synchronized (UlifeSocket.class) {
	        		if (sUlifeSocket == null) {
	        			sUlifeSocket = new UlifeSocket();
	        		}
				}
	        }
	        return sUlifeSocket;
	    }
	    
	    
	    public native String NativeUlifeConnect(String ip, String port, int timeout, String cmdBuf, int[] errCode);
	    
	    public String connectServer(String ip, String port, int timeout, String cmdBuf, int[] errCode) {
	    	return NativeUlifeConnect(ip, port, timeout, cmdBuf, errCode);
	    }
	}
