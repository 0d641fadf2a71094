/*
 * Holds one traceroute hop; only the hostname can change after construction. toOneLiner prints all
 * four values: for example, hostname gw, ip x, 12.5 ms and failed give [gw][x][12.5 ms][failed].
 */
package com.rallerio.android.firestorm.network;

// one hop of a traceroute: host name, address, time and whether it answered
public class TracerouteContainer {
	private String hostname;
	private String ip;
	private float ms;
	private boolean isSuccessful;

	public TracerouteContainer(String hostname, String ip, float ms, boolean isSuccessful) {
		this.hostname = hostname;
		this.ip = ip;
		this.ms = ms;
		this.isSuccessful = isSuccessful;
	}

	public String getIp() {
		return ip;
	}

	public float getMs() {
		return ms;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String toOneLiner() {
		return "[" + hostname + "][" + ip + "][" + ms + " ms][" + (isSuccessful ? "ok" : "failed") + "]";
	}
}
