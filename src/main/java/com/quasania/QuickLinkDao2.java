/*
 * Declares the quick-link data operations: a single link is added, deleted, upserted from a column
 * map, or found by user and id or by user and shortcut key, and a user's whole set is listed,
 * reassigned, deleted or copied to another user.
 */
package com.quasania;

import java.util.List;
import java.util.Map;

/**
 * Quick links (ai_quicklink), each owned by one user.
 */
public interface QuickLinkDao2 {

	public int insertQuickLink(QuickLinkBean link);

	public int deleteQuickLink(int linkId);

	public int upsertQuickLink(Map<String, Object> params);

	public List<QuickLinkBean> getQuickLinksByUser(String user);

	public QuickLinkBean getQuickLink(String user, int linkId);

	public QuickLinkBean findQuickLink(String user, String shortcutKey);

	public int setQuickLinkValue(String oldUser, String newUser);

	public int deleteQuickLinksByUser(String owner);

	public int copyQuickLinks(String fromUser, String toUser);

}
