/*
 * Declares the data-access contract for dynamic messages and the records tied to them: the message
 * rows, per-message privilege lists, applicable-area mappings stored as maps, and per-user detail
 * rows that carry options, comments and acknowledgements. Most child-record calls are keyed by the
 * integer message id, so privileges, areas and details are read, replaced or removed per message.
 */
package com.quasania;

import java.util.List;
import java.util.Map;

public interface DynamicMessageDao {


	int insertMessage(DynamicMessageBean dynamicMessage);	
	String getDescription(String requestData,int msgId);
	int updateMessage(Map<String ,Object> dynamicMessage);	
	int deleteMessages(List<Integer> messageIds);
	DynamicMessageBean findMessage(Map<String ,Object> content);
	List<DynamicMessageBean> findMessages(String timezone,String userName);
	List<DynamicMessageBean> findMessagesFiltered(Map<String, Object> filter);
	List<DynamicMessageBean> findActiveMessages(Map<String,Object> data);


	/**
	 * Privileges, applicable areas and details all hang off the same message id used by
	 * deleteMessages.
	 */
	List<DynamicMessagePrivilegeBean> findPrivileges(int messageId);
	int[] insertPrivileges(List<DynamicMessagePrivilegeBean> privileges);
	int deletePrivileges(int messageId);

	List<Map<String ,Object>> findMessageMaps(int messageId);
	void insertApplicableAreas(List<Map<String,Object>> listMap);
	int deleteApplicableAreas(int messageId);

	int insertDetail(Map<String,Object> detail);
	/**
	 * Both reset methods and acknowledgePrivilege identify a row by message id plus a user or role
	 * name.
	 */
	int acknowledgePrivilege(int id,String privilegeType,String userRoleName);
	List<DynamicMessageDetail> findDetails(int messageId,String userName);
	DynamicMessageDetail getDetail(int messageId,String userName,String timeZone);
	int updateDetailOption(Map<String ,Object> detail);
	int updateDetailComments(Map<String ,Object> detail);

	int resetUserCount(int msgId, String user);
	int resetOwnerCount(int msgId, String user);
    

}
