/* Stand-in for the platform's com.norvevo.rpc.entity.InterfaceRegister. */
package com.norvevo.rpc.entity;

/**
 * 远程接口注册信息：地址与端口
 */
public class InterfaceRegister {

	private final String address;

	private final int port;

	public InterfaceRegister(String address, int port) {
		this.address = address;
		this.port = port;
	}

	public String getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}
}
