package com.zalsalin.indoors.candidates;

import java.util.List;

/**
 * The account, venue and levels the engine loads, and the server it loads them from.
 */
public class SiteIdentifier
{
	/** Account user of the bundle server. */
	public final String			user;
	/** Account password of the bundle server. */
	public final String			password;
	/** Venue whose levels are loaded; also the level name of each location. */
	public final String			venueId;
	public final List<Integer>	levelIds;
	public final String			baseUrl;

	public SiteIdentifier(String user, String password, String venueId, List<Integer> levelIds, String baseUrl)
	{
		this.user = user;
		this.password = password;
		this.venueId = venueId;
		this.levelIds = levelIds;
		this.baseUrl = baseUrl;
	}
}
