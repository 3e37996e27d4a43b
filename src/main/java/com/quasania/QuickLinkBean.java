/*
 * Holds one quick link as a mutable bean with a no-argument constructor and a getter and setter
 * per field, which lets addQuickLink hand it to Jackson to build a column map.
 */
package com.quasania;

/**
 * A quick link, a row of ai_quicklink, and the body of /quickLink/add.
 */
public class QuickLinkBean {

	/**
	 * Zero or below means a new link: addQuickLink inserts it then, and otherwise updates the
	 * existing row.
	 */
	private int id;
	private String name;
	private String link;
	private String path;
	/**
	 * May be null, and addQuickLink then skips its check for a key the owner already uses.
	 */
	private String shortcutKey;
	/**
	 * addQuickLink overwrites this with the caller before saving, so the body's value is never
	 * kept.
	 */
	private String owner;

	public QuickLinkBean() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getShortcutKey() {
		return shortcutKey;
	}

	public void setShortcutKey(String shortcutKey) {
		this.shortcutKey = shortcutKey;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}
}
