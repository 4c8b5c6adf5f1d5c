/*
 * Holds one channel parsed from portal data and keeps static indexes of every channel built, by
 * name and by number. fromJSON reads a live TV entry and works out the temporary-link flag, the
 * parental lock, the category title and the logo URLs. It then registers the channel in both
 * indexes and in its category. fromRadioJSON does a shorter version of this, and fromData builds a
 * channel from plain values. Entries stay in the indexes until clear is called, and a later
 * channel with the same name or number replaces the earlier one.
 */
package com.zalvetec.stalkercurve;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Channel implements Serializable {

	// The channel display name.
	protected String name;

	// The channel number.
	public String number;

	public int id;

	// Whether the channel is locked by parental control.
	protected boolean censored;

	// The channel genre, if known
	protected String category;

	// The channel genre number only
	protected String categoryNum;

	// Some text describing the channelName.
	protected String description;

	// The icon URL of the channel.
	protected String iconUrl;

	// Logo URLs
	protected String logoUrl;
	protected String posterUrl;

	/**
	 * Id of the first entry in the portal's cmds array; stays 0 when cmds is absent or cannot be
	 * read.
	 */
	private int channelLinkId;

	// Live TV stream URLs
	protected String streamUrl;
	protected String streamUrl2;
	protected String streamUrl3;
	/**
	 * True when use_http_tmp_link is 1 or the stream command contains the localhost prefix that
	 * the factories check.
	 */
	protected boolean useTmpLink;

	// Currently playing program info reported by the portal
	String curPlaying = "";

	// The last short EPG fetched for this channel; the players reuse it for five minutes.
	public ChannelEPG epg;

	public int getChCurrentProgramProgress() {
		return chCurrentProgramProgress;
	}

	public void setChCurrentProgramProgress(int chCurrentProgramProgress) {
		this.chCurrentProgramProgress = chCurrentProgramProgress;
	}

	public String getChCurrentProgramDuration() {
		return chCurrentProgramDuration;
	}

	public void setChCurrentProgramDuration(String chCurrentProgramDuration) {
		this.chCurrentProgramDuration = chCurrentProgramDuration;
	}

	public String getChCurrentProgram() {
		return chCurrentProgram;
	}

	public void setChCurrentProgram(String chCurrentProgram) {
		this.chCurrentProgram = chCurrentProgram;
	}

	public String chCurrentProgram;
	public String chCurrentProgramDuration;
	public int chCurrentProgramProgress;
	public String archive;
	public String getArchive() {
		return archive;
	}

	public void setArchive(String archive) {
		this.archive = archive;
	}

	public int getChannelLinkId() {
		return channelLinkId;
	}

	public void setChannelLinkId(int channelLinkId) {
		this.channelLinkId = channelLinkId;
	}
	public String channelName() {
		return name;
	}

	public String channelDescription() {
		return description;
	}

	public int channelId() {
		return id;
	}

	public String logoUrl() {
		return logoUrl;
	}

	public String posterUrl() {
		return posterUrl;
	}

	public String channelCategory() {
		return category;
	}

	public String categoryNumber() {
		return categoryNum;
	}

	public String streamUrl() {
		return streamUrl;
	}

	public String streamUrl2() {
		return streamUrl2;
	}

	public String streamUrl3() {
		return streamUrl3;
	}

	public String iconUrl() {
		return iconUrl;
	}

	public boolean useTmpLink() {
		return useTmpLink;
	}

	/**
	 * Indexes the new channel by name and by number, replacing any channel already stored under
	 * either key; logo, lock, archive and link fields keep their defaults.
	 */
	public static Channel fromData(int id, String streamUrl, String category, String categoryNum, String name, String number) {
		Channel channel = new Channel();
		channel.id = id;
		channel.streamUrl = streamUrl;
		channel.category = category;
		channel.categoryNum = categoryNum;
		channel.name = name;
		channel.number = number;
		channelMap.put(channel.name, channel);
		try {
			numberMap.put(channel.number, channel);
		} catch (Exception e) {

		}
		return channel;
	}

	public boolean isCensored() {
		return censored;
	}

	protected Channel() {
	}

	/**
	 * If a required key such as id, cmd, tv_genre_id, number or tv_archive_duration fails to read,
	 * the error is printed and the partly filled channel is still returned; registration comes
	 * last, so that channel is put in no index and no category.
	 */
	public static Channel fromJSON(JSONObject jsonObject, String hostname, String portalPath, String selectedCategory) {
		Channel channel = new Channel();
		try {
			channel.id = Integer.parseInt(jsonObject.getString("id"));
			channel.streamUrl = jsonObject.getString("cmd");
			channel.categoryNum = jsonObject.getString("tv_genre_id");
			channel.name = jsonObject.getString("name");
			// Only 1 turns the temporary link on, so "0" or "2" give false; a value that is not a
			// number ends parsing through the outer catch.
			int use_tmp_link = Integer.parseInt(jsonObject.getString("use_http_tmp_link"));
			if(use_tmp_link == 1){
				channel.useTmpLink = true;
			}else {
				channel.useTmpLink = false;
			}
			// A localhost stream command forces the temporary link, whatever use_http_tmp_link
			// said.
			if(channel.streamUrl().contains("http://localhost")){
				channel.useTmpLink = true;
			}
			String censored = jsonObject.getString("censored");
			if(censored.equals("1")){
				channel.censored = true;
			}else{
				channel.censored = false;
			}
			// lock is read only when censored was not "1", so either flag set to "1" locks the
			// channel; when the lock key is missing, the censored result stands.
			if(!channel.censored) {
				if (jsonObject.has("lock")) {
					censored = jsonObject.getString("lock");
					if(censored.equals("1")){
						channel.censored = true;
					}else{
						channel.censored = false;
					}
				}
			}
			Category category = null;
			// With ALL selected, the channel takes the title of the category registered under "*"
			// and is later added to that category, not to its own genre; in that path
			// channel.category stays null if no "*" category is found.
			if(selectedCategory.equalsIgnoreCase("ALL")){
				category = Category.lookupCategoryByNumber("*");
				if(category!=null) {
					channel.category = category.getTitle();
				}
			}else {
				// Outside ALL, an unknown genre number gives the title "All" and leaves the
				// channel out of every category.
				category = Category.lookupCategoryByNumber(channel.categoryNum);
				if(category!=null) {
					channel.category = category.getTitle();
				}else{
					channel.category = "All";
				}
			}
			// An adult category title locks the channel even when both portal flags were 0; the
			// match ignores case.
			if(channel.category.equalsIgnoreCase("for adults")){
				channel.censored = true;
			}
			// Build logo and poster URLs of the channel
			String iconUrl = jsonObject.getString("logo");
			if ((iconUrl == null) || iconUrl.isEmpty()) {
				channel.logoUrl = "";
				channel.posterUrl = "";
			} else {
				// A relative logo name is resolved against the portal as scheme, "://", hostname,
				// portalPath, then "/misc/logos/120/" for the logo or "/misc/logos/240/" for the
				// poster, then the name; an absolute http or https URL is used unchanged for both.
				if ((!iconUrl.startsWith("http://")) && !iconUrl.startsWith("https://")) {
					channel.logoUrl = StalkerProtocol.getPortalScheme() + "://" + hostname + portalPath + "/misc/logos/120/" + iconUrl;
					channel.posterUrl = StalkerProtocol.getPortalScheme() + "://" + hostname + portalPath + "/misc/logos/240/" + iconUrl;
				} else {
					channel.logoUrl = iconUrl;
					channel.posterUrl = iconUrl;
				}
			}
			channel.number = jsonObject.getString("number");
			// The current-program fields start as empty strings and 0 until they are set through
			// the setters.
			channel.chCurrentProgram = "";
			channel.chCurrentProgramProgress = 0;
			channel.chCurrentProgramDuration = "";
			channel.archive = jsonObject.getString("archive");
			channel.archiveDuration = Integer.parseInt(jsonObject.getString("tv_archive_duration"));
			if (jsonObject.has("cmds")) {
				try {
					// Only the first cmds entry is read; an empty array or a missing id is printed
					// and leaves channelLinkId at 0, and parsing carries on.
					channel.channelLinkId = jsonObject.getJSONArray("cmds").getJSONObject(0).getInt("id");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			channel.curPlaying = jsonObject.getString("cur_playing");
			// Portal text containing "No channel info" is stored as an empty string.
			if(channel.curPlaying.contains("No channel info")){
				channel.curPlaying = "";
			}
			try {
				channelMap.put(channel.name, channel);
			} catch (Exception e) {

			}
			try {
				numberMap.put(channel.number, channel);
			} catch (Exception e) {

			}
			if(category!=null){
				category.addChannel(channel);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return channel;
	}

	/**
	 * Static indexes shared by all three factories, keyed by channel name and by number; a HashMap
	 * keeps only the last channel for each key.
	 */
	static Map<String, Channel> channelMap = new HashMap<String, Channel>();
	static Map<String, Channel> numberMap  = new HashMap<String, Channel>();
	private static final long serialVersionUID = -2385882616451670852L;
	private int archiveDuration;

	/**
	 * Reads only id, cmd, name, use_http_tmp_link and number, with no genre, lock, logo or archive
	 * keys; categoryNum is therefore still null when passed to the category lookup, and only an
	 * adult category title can lock the channel.
	 */
	public static Channel fromRadioJSON(JSONObject jsonObject) {
		Channel channel = new Channel();
		try {
			channel.id = Integer.parseInt(jsonObject.getString("id"));
			channel.streamUrl = jsonObject.getString("cmd");
			channel.name = jsonObject.getString("name");
			int use_tmp_link = Integer.parseInt(jsonObject.getString("use_http_tmp_link"));
			if(use_tmp_link == 1){
				channel.useTmpLink = true;
			}else {
				channel.useTmpLink = false;
			}
			if(channel.streamUrl().contains("http://localhost")){
				channel.useTmpLink = true;
			}
			Category category = Category.lookupCategoryByNumber(channel.categoryNum);
			if(category!=null) {
				channel.category = category.getTitle();
			}else{
				channel.category = "All";
			}
			if(channel.category.equalsIgnoreCase("for adults")){
				channel.censored = true;
			}
			channel.number = jsonObject.getString("number");
			try {
				channelMap.put(channel.name, channel);
			} catch (Exception e) {

			}
			try {
				numberMap.put(channel.number, channel);
			} catch (Exception e) {

			}
			if(category!=null){
				category.addChannel(channel);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return channel;
	}


	public String channelNumber() {
		return number;
	}
	/**
	 * Returns the last channel indexed under this exact, case-sensitive name, or null.
	 */
	public static Channel lookupChannel(String channelName){

		return channelMap.get(channelName);
	}
	public static Channel lookupChannelByNumber(String number){

		return numberMap.get(number);
	}
	/**
	 * Empties both indexes only; channels already added to categories through addChannel stay
	 * there.
	 */
	public static void clear() {
		channelMap.clear();
		numberMap.clear();
	}

	/**
	 * Joins id and name with a space; for example, id 12 and name News give "12 News".
	 */
	@Override
	public String toString() {
		return id+" "+name;
	}

	@Override
	public boolean equals(Object o) {
		// Two channels are equal when their names are equal; id, number and stream URLs play no
		// part, which matches the name index key.
		if (o == this){
			return true;
		}else if(o instanceof Channel){
			Channel other = (Channel)o;
			return other.channelName().equals(this.channelName());
		}else{
			return false;
		}
	}
	public String getCurPlaying() {
		return curPlaying;
	}

	public String number(){
		return number;
	}

	public int getArchiveDuration() {
		return archiveDuration;
	}

	public void setArchiveDuration(int archiveDuration) {
		this.archiveDuration = archiveDuration;
	}

}
