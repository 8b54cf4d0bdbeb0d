package com.torletra.VMAXHD_Flex;

import java.io.Serializable;

/**
 * One row of the sites table, passed to the viewers as the "site" extra.
 */
public class Site implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String name;
	public String address;
	public int port;
	public boolean autoLogin;
	public String username;
	public String password;
	public boolean pushnotification;
}
