package com.bramevik.supervpnfree.logic;

import core.vpn.common.model.GatewayVo;

/**
 * A gateway with its measured speed; the natural order puts the fastest first.
 */
public class GatewaySpeed implements Comparable<GatewaySpeed> {
	private long speed;
	private GatewayVo gatewayVo;

	public long getSpeed() {
		return speed;
	}

	public void setSpeed(long speed) {
		this.speed = speed;
	}

	public GatewayVo getGatewayVo() {
		return gatewayVo;
	}

	public void setGatewayVo(GatewayVo gatewayVo) {
		this.gatewayVo = gatewayVo;
	}

	@Override
	public int compareTo(GatewaySpeed other) {
		return Long.compare(other.speed, speed);
	}
}
