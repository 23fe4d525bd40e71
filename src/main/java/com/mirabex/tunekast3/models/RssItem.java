/*
 * Plain Serializable holder for one headline: its title, publication Date, link and the url of the
 * feed it came from. Every field is null until set, and toString leaves rssUrl out.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.Date;

/**
 * One headline of a ticker feed (rssUrl is the feed it came from).
 */
public class RssItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String rssUrl;
	private String title;
	/**
	 * The getter returns the same Date object that was set, so changing that object changes this
	 * item as well.
	 */
	private Date pubDate;
	private String link;

	public String getRssUrl() {
		return rssUrl;
	}

	public void setRssUrl(String rssUrl) {
		this.rssUrl = rssUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Date getPubDate() {
		return pubDate;
	}

	public void setPubDate(Date pubDate) {
		this.pubDate = pubDate;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	@Override
	public String toString() {
		return "RssItem [title=" + title + ", pubDate=" + pubDate + ", link=" + link + "]";
	}
}
