package com.torletra.VMAXHD_Flex;

import java.io.Serializable;

/**
 * One event of a push-enabled site, with the site's connection data so it can be opened later.
 */
public class Notification implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String name;
	public int type;
	public int channel;
	public String datetime;
	public String address;
	public int port;
	public String username;
	public String password;
}
