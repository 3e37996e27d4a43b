/*
 * Manages dynamic messages: it creates, updates, reads and deletes messages together with their
 * user or role privileges and the areas they apply to. It also keeps per-recipient detail rows
 * that hold acknowledgements, comments and unread-comment counters. Each method gets its DAOs from
 * DaoFactory for the given common area and database. Creating, updating and deleting messages
 * first log the request and then need the caller's MESSAGE modify privilege, returning -1 when it
 * is denied. Request data arrives as loosely typed maps. Date strings are parsed in the caller's
 * time zone, and lookups fall back to "SYSTEM" when no zone is given.
 */
package com.quasania;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.converters.DateConverter;

public class DynamicMessageService {

    // Create dynamic message
    public int addDynamicMessage(String userName, Map<String, Object> msg, String timeZone, String commonAreaName, String dbName) throws Exception {

        // The request is logged before the privilege check, so denied attempts are logged as well.
        AppLogger.logUserAction(userName, "Requested add dynamic message", commonAreaName, dbName, "MESSAGE", null);
        FileFolderDAO fileFolder = DaoFactory.getFileFolderDao(AppConfig.DATABASE, commonAreaName, dbName);
        // Only a result of exactly 1 lets the method go on. Any other value returns -1 and nothing
        // is written.
        if (fileFolder.isActionUserPrivileged(userName, AppConfig.ACTION_MODIFY, "MESSAGE") == 1) {
            DynamicMessageDao messageDao = DaoFactory.getDynamicMessageDao(AppConfig.DATABASE, commonAreaName, dbName);

            DateConverter dc = new DateConverter(null); // a blank date stays null
            dc.setPatterns(new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "HH:mm:ss"
                , "yyyy-MM-dd HH:mm:ss z", "yyyy-MM-dd z", "HH:mm:ss z"});
            // The converter is registered with the default converters that BeanUtils uses, so it
            // affects later conversions as well as this one. It has to be registered before
            // populate so that date strings in msg can be converted.
            ConvertUtils.register(dc, Date.class);

            DynamicMessageBean message = new DynamicMessageBean();
            // populate copies every map entry whose key matches a bean property. The setters that
            // follow run afterwards, so any owner, created_on or lastupdated_on values sent in msg
            // are overwritten.
            BeanUtils.populate(message, msg);

            message.setOwner(userName);
            message.setCreated_on(Calendar.getInstance().getTime());
            message.setLastupdated_on(Calendar.getInstance().getTime());

            if (msg.containsKey("start_date") && !msg.get("start_date").toString().isEmpty()) {
                // Start and end dates are parsed again with the single full pattern in the
                // caller's time zone, replacing the value populate set. An empty string leaves the
                // populated value in place.
                message.setStart_date(ConditionUtils.parseDateInTimeZone("yyyy-MM-dd HH:mm:ss", timeZone, msg.get("start_date").toString()));
            }
            if (msg.containsKey("end_date") && !msg.get("end_date").toString().isEmpty()) {
                message.setEnd_date(ConditionUtils.parseDateInTimeZone("yyyy-MM-dd HH:mm:ss", timeZone, msg.get("end_date").toString()));
            }
            // The id returned by insertMessage links the privilege and area rows that are inserted
            // below.
            int messageId = messageDao.insertMessage(message);

            if (msg.get("privileges") != null && !((List<?>) msg.get("privileges")).isEmpty()) {
                List<DynamicMessagePrivilegeBean> privs = new ArrayList<DynamicMessagePrivilegeBean>();
                for (Map<String, Object> p : ((List<Map<String, Object>>) msg.get("privileges"))) {
                    // New privileges start with the acknowledgement flag "0". Each entry needs
                    // privilegeType and user_roleName, or toString throws a NullPointerException.
                    privs.add(new DynamicMessagePrivilegeBean(messageId, p.get("privilegeType").toString(),
                            p.get("user_roleName").toString(), "0"));
                }
                messageDao.insertPrivileges(privs);
            }
            // saving applicable areas....
            if (msg.get("applicableTo") != null && !((List<?>) msg.get("applicableTo")).isEmpty()) {
                for (Map m : ((List<Map>) msg.get("applicableTo"))) {
                    // Each area map is changed in place to carry the new dm_id, so the caller's
                    // list is modified and then handed to the DAO whole.
                    m.put("dm_id", messageId);
                }
                messageDao.insertApplicableAreas(((List<Map<String, Object>>) msg.get("applicableTo")));
            }
            return messageId;
        } else {
            return -1;
        }
    }

    // Update dynamic message
    public int updateDynamicMessage(String userName, Map<String, Object> msg, String timeZone, String commonAreaName, String dbName) {
        // msg must contain id. It is read here for logging and later cast to Integer, so an id of
        // another type throws ClassCastException.
        AppLogger.logUserAction(userName, "Requested to update dynamic message", commonAreaName, dbName, "MESSAGE", msg.get("id").toString());
        FileFolderDAO fileFolder = DaoFactory.getFileFolderDao(AppConfig.DATABASE, commonAreaName, dbName);
        if (fileFolder.isActionUserPrivileged(userName, AppConfig.ACTION_MODIFY, "MESSAGE") == 1) {
            DynamicMessageDao messageDao = DaoFactory.getDynamicMessageDao(AppConfig.DATABASE, commonAreaName, dbName);

            // The timestamp is written into msg itself because updateMessage takes the map, not a
            // bean.
            msg.put("lastupdated_on", Calendar.getInstance().getTime());
            // A parse failure is only logged. If start_date fails, end_date is not parsed either,
            // and the update goes on with any unparsed values still strings.
            try {
                if (msg.containsKey("start_date") && !msg.get("start_date").toString().isEmpty()) {
                    msg.put("start_date", ConditionUtils.parseDateInTimeZone("yyyy-MM-dd HH:mm:ss", timeZone, msg.get("start_date").toString()));
                }
                if (msg.containsKey("end_date") && !msg.get("end_date").toString().isEmpty()) {
                    msg.put("end_date", ConditionUtils.parseDateInTimeZone("yyyy-MM-dd HH:mm:ss", timeZone, msg.get("end_date").toString()));
                }
            } catch (Exception e) {
                AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, DynamicMessageService.class, e.getMessage(), e);
            }
            int messageUpdateId = messageDao.updateMessage(msg);
            // Privileges and areas are replaced wholesale: the existing rows are deleted first and
            // the submitted lists inserted again. Omitting privileges or applicableTo therefore
            // leaves the message with none.
            messageDao.deletePrivileges(((Integer) msg.get("id")).intValue());
            if (msg.get("privileges") != null && !((List<?>) msg.get("privileges")).isEmpty()) {
                List<DynamicMessagePrivilegeBean> privs = new ArrayList<DynamicMessagePrivilegeBean>();
                for (Map<String, Object> p : ((List<Map<String, Object>>) msg.get("privileges"))) {
                    // An isAcknowledged value sent back by the client is kept, so existing
                    // acknowledgements survive the delete and reinsert. Otherwise the flag resets
                    // to "0".
                    if (p.containsKey("isAcknowledged") && p.get("isAcknowledged") != null) {
                        privs.add(new DynamicMessagePrivilegeBean(((Integer) msg.get("id")).intValue(),
                                p.get("privilegeType").toString(), p.get("user_roleName").toString(),
                                p.get("isAcknowledged").toString()));
                    } else {
                        privs.add(new DynamicMessagePrivilegeBean(((Integer) msg.get("id")).intValue(),
                                p.get("privilegeType").toString(), p.get("user_roleName").toString(), "0"));
                    }
                }
                messageDao.insertPrivileges(privs);
            }
            // saving applicable areas....
            messageDao.deleteApplicableAreas(((Integer) msg.get("id")).intValue());
            if (msg.get("applicableTo") != null && !((List<?>) msg.get("applicableTo")).isEmpty()) {
                for (Map m : ((List<Map>) msg.get("applicableTo"))) {
                    // Every area map gets the existing message id as dm_id, which mutates the
                    // caller's list.
                    m.put("dm_id", ((Integer) msg.get("id")).intValue());
                }
                messageDao.insertApplicableAreas(((List<Map<String, Object>>) msg.get("applicableTo")));
            }
            // Returns the DAO's update result, not the message id.
            return messageUpdateId;
        } else {
            return -1;
        }
    }

    // Get dynamic message by Id
    public DynamicMessageBean getDynamicMessageById(int msgId, String loggedInUser, String timeZone, String commonAreaName, String dbName) {
        AppLogger.logUserAction(loggedInUser, "Requested to get dynamic message " + msgId, commonAreaName, dbName, "MESSAGE", String.valueOf(msgId));
        Map<String, Object> paramMap = new HashMap<String, Object>();
        // No privilege check is made here. The viewer and the current time go to the DAO alongside
        // the id, and the time zone falls back to "SYSTEM" when it is null.
        paramMap.put("id", msgId);
        paramMap.put("acknowledging_user", loggedInUser);
        paramMap.put("currentTime", Calendar.getInstance().getTime());
        paramMap.put("timezone", (timeZone != null) ? timeZone : "SYSTEM");

        DynamicMessageDao messageDao = DaoFactory.getDynamicMessageDao(AppConfig.DATABASE, commonAreaName, dbName);
        return messageDao.findMessage(paramMap);
    }

    // Get dynamic message for a section
    public List<DynamicMessageBean> getDynamicMessagesForSection(String loggedInUser, String userRoles, String section, String timeZone, String commonAreaName, String dbName) {
        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("userName", loggedInUser);
        if (userRoles != null) {
            // userRoles is split on commas without trimming, so "a, b" gives the roles "a" and "
            // b". A null userRoles stores a null roles entry.
            paramMap.put("roles", Arrays.asList(userRoles.split(",")));
        } else {
            paramMap.put("roles", null);
        }
        paramMap.put("section", section);
        paramMap.put("currentTime", Calendar.getInstance().getTime());
        paramMap.put("timezone", (timeZone != null) ? timeZone : "SYSTEM");

        DynamicMessageDao messageDao = DaoFactory.getDynamicMessageDao(AppConfig.DATABASE, commonAreaName, dbName);
        return messageDao.findMessagesFiltered(paramMap);
    }

    // Get dynamic message for a file
    public List<DynamicMessageBean> getDynamicMessagesForFile(String userName, String userRoles, String fileId, String timeZone, String commonAreaName, String dbName) {
        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("userName", userName);
        // Uses the same role splitting and defaults as the section lookup. Only fileId and the DAO
        // query differ.
        if (userRoles != null) {
            paramMap.put("roles", Arrays.asList(userRoles.split(",")));
        } else {
            paramMap.put("roles", null);
        }
        paramMap.put("fileId", fileId);
        paramMap.put("currentTime", Calendar.getInstance().getTime());
        paramMap.put("timezone", (timeZone != null) ? timeZone : "SYSTEM");

        DynamicMessageDao messageDao = DaoFactory.getDynamicMessageDao(AppConfig.DATABASE, commonAreaName, dbName);
        return messageDao.findActiveMessages(paramMap);
    }

    // Acknowledge message
    public int acknowledgeMessage(String loggedInUser, Map<String, Object> detailDto, String commonAreaName, String dbName) {
        AppLogger.logUserAction(loggedInUser, "Requested to acknowledge message", commonAreaName, dbName, "MESSAGE", detailDto.get("dm_id").toString());

        DynamicMessageDao messageDao = DaoFactory.getDynamicMessageDao(AppConfig.DATABASE, commonAreaName, dbName);
        // Looks up the detail row for this message and user. The first acknowledgement inserts a
        // row with both comment counters set to 0 unless the caller supplied them, and later ones
        // update the existing row. detailDto is changed in place on both paths.
        DynamicMessageDetail detail = messageDao.getDetail(
                (Integer) detailDto.get("dm_id"), loggedInUser, "SYSTEM");
        detailDto.put("acknowledging_user", loggedInUser);
        detailDto.put("datetime", Calendar.getInstance().getTime());
        int detailId = 0;
        if (detail == null) {
            if (!detailDto.containsKey("owner_count")) {
                detailDto.put("owner_count", 0);
            }
            if (!detailDto.containsKey("user_count")) {
                detailDto.put("user_count", 0);
            }
            detailId = messageDao.insertDetail(detailDto);
        } else {
            detailId = detail.getId();
            messageDao.updateDetailOption(detailDto);
        }
        // The user's privilege row is marked acknowledged whether the detail was inserted or
        // updated.
        messageDao.acknowledgePrivilege(((Integer) detailDto.get("dm_id")).intValue(), "USER", loggedInUser);
        return detailId;
    }

    // Get Message Acknowledgements Details
    public List<DynamicMessageDetail> getMessageAcknowledgements(int messageId, String acknowledgingUser, String commonAreaName, String dbName) {
        DynamicMessageDao messageDao = DaoFactory.getDynamicMessageDao(AppConfig.DATABASE, commonAreaName, dbName);
        // A null acknowledgingUser is replaced by the literal "SYSTEM" before the lookup.
        List<DynamicMessageDetail> details = messageDao.findDetails(messageId,
                (acknowledgingUser != null) ? acknowledgingUser : "SYSTEM");

        return details;
    }

    // Get created messages
    public List<DynamicMessageBean> getCreatedMessages(String userName, String timeZone, String commonAreaName, String dbName) {
        AppLogger.logUserAction(userName, "Requested for created message", commonAreaName, dbName, "MESSAGE", null);
        FileFolderDAO fileFolder = DaoFactory.getFileFolderDao(AppConfig.DATABASE, commonAreaName, dbName);
        // Stays null when the view privilege is denied, so callers get null rather than an empty
        // list.
        List<DynamicMessageBean> messages = null;
        if (fileFolder.isActionUserPrivileged(userName, AppConfig.ACTION_VIEW, "MESSAGE") == 1) {
            DynamicMessageDao dynamicMessageDao = DaoFactory.getDynamicMessageDao(AppConfig.DATABASE, commonAreaName, dbName);
            messages = dynamicMessageDao.findMessages(userName, (timeZone != null) ? timeZone : "SYSTEM");
        }
        return messages;
    }

    /**
     * Needs the view privilege. Denied callers get the literal string "Error" in place of a
     * description.
     */
    public String getCreatedMsgDescription(String userName, int MsgId, String commonAreaName, String dbName) {
        AppLogger.logUserAction(userName, "Requested message description " + MsgId, commonAreaName, dbName, "MESSAGE", String.valueOf(MsgId));
        FileFolderDAO fileFolder = DaoFactory.getFileFolderDao(AppConfig.DATABASE, commonAreaName, dbName);
        String messageDesc = null;
        if (fileFolder.isActionUserPrivileged(userName, AppConfig.ACTION_VIEW, "MESSAGE") == 1) {
            DynamicMessageDao dynamicMessageDao = DaoFactory.getDynamicMessageDao(AppConfig.DATABASE, commonAreaName, dbName);
            messageDesc = dynamicMessageDao.getDescription(userName, MsgId);
        } else {
                messageDesc = "Error";
        }
        return messageDesc;
    }


    // getMessageApplicationAreas
    public List<Map<String, Object>> getMessageApplicationAreas(int msgId, String commonAreaName, String dbName) {
        DynamicMessageDao messageDao = DaoFactory.getDynamicMessageDao(AppConfig.DATABASE, commonAreaName, dbName);
        return messageDao.findMessageMaps(msgId);
    }

    // Get Message Privileges
    public List<DynamicMessagePrivilegeBean> getMessagePrivileges(int messageId, String commonAreaName, String dbName) {
        DynamicMessageDao messageDao = DaoFactory.getDynamicMessageDao(AppConfig.DATABASE, commonAreaName, dbName);
        return messageDao.findPrivileges(messageId);
    }

    // delete selected message
    public int deleteMessages(String userName, Map<String, Object> request, String commonAreaName, String dbName) {
        AppLogger.logUserAction(userName, "Requested to delete message", commonAreaName, dbName, "MESSAGE", request.get("ids").toString());
        FileFolderDAO fileFolder = DaoFactory.getFileFolderDao(AppConfig.DATABASE, commonAreaName, dbName);
        int deleteError = -1;
        if (fileFolder.isActionUserPrivileged(userName, AppConfig.ACTION_MODIFY, "MESSAGE") == 1) {
            DynamicMessageDao messageDao = DaoFactory.getDynamicMessageDao(AppConfig.DATABASE, commonAreaName, dbName);
            // For each id, dependent area and privilege rows are deleted before the messages
            // themselves. Every id must be an Integer, or the unboxing cast throws.
            for (int m : (List<Integer>) request.get("ids")) {
                messageDao.deleteApplicableAreas(m);
                messageDao.deletePrivileges(m);
            }
            // deleteError holds the DAO's result when the caller is permitted and stays -1
            // otherwise.
            deleteError = messageDao.deleteMessages(((List<Integer>) request.get("ids")));
        }
        return deleteError;
    }

    // Add comments to a message and update the comment counters
    public synchronized void addComments(String userName, Map<String, Object> request, String commonAreaName, String dbName) {
        // The method is synchronized, which makes the read-then-write of the counters atomic only
        // for callers sharing this service instance.
        AppLogger.logUserAction(userName, "Requested to add comments to message" + request.get("dm_id"), commonAreaName, dbName, "MESSAGE", request.get("dm_id").toString());
        DynamicMessageDao messageDao = DaoFactory.getDynamicMessageDao(AppConfig.DATABASE, commonAreaName, dbName);
        // The detail row is found by message and by messageFor, the recipient this comment thread
        // belongs to.
        DynamicMessageDetail detail = messageDao.getDetail((Integer) request.get("dm_id"),
                request.get("messageFor").toString(), "SYSTEM");
        Map<String, Object> paramMap = new HashMap<String, Object>();
        if (detail == null) {
            paramMap.put("dm_id", (Integer) request.get("dm_id"));
            paramMap.put("acknowledging_user", request.get("messageFor").toString());
            paramMap.put("comments", request.get("comments").toString());
            paramMap.put("owner", request.get("owner").toString());
            // When the commenter is messageFor, commentCount goes to owner_count, otherwise to
            // user_count, and the other counter starts at 0.
            if (userName.equals(request.get("messageFor").toString())) {
                paramMap.put("owner_count", (Integer) request.get("commentCount"));
                paramMap.put("user_count", 0);
            } else {
                paramMap.put("owner_count", 0);
                paramMap.put("user_count", (Integer) request.get("commentCount"));
            }

            messageDao.insertDetail(paramMap);
        } else {
            if (detail.getComments() != null) {
                // New comments are appended to the stored text by plain concatenation, with no
                // separator added.
                paramMap.put("comments", detail.getComments() + request.get("comments").toString());
            } else {
                paramMap.put("comments", request.get("comments").toString());
            }
            paramMap.put("acknowledging_user", request.get("messageFor").toString());
            paramMap.put("dm_id", (Integer) request.get("dm_id"));
            if (userName.equals(request.get("messageFor").toString())) {
                // Adds commentCount to the counter of the other side. For example, with stored
                // counts of owner 2 and user 5, a count of 3 from someone other than messageFor
                // gives owner 2 and user 8.
                paramMap.put("owner_count", detail.getOwner_count() + ((Integer) request.get("commentCount")).intValue());
                paramMap.put("user_count", detail.getUser_count());
            } else {
                paramMap.put("owner_count", detail.getOwner_count());
                paramMap.put("user_count", detail.getUser_count() + ((Integer) request.get("commentCount")).intValue());
            }
            messageDao.updateDetailComments(paramMap);
        }
    }

    // Get all comments of a message and reset the reader's counter
    public Map<String, Object> getComments(int dm_id, String messageFor, String userName, String commonAreaName, String dbName) {
        AppLogger.logUserAction(userName, "Requested get message all comments" + dm_id, commonAreaName, dbName, "MESSAGE", String.valueOf(dm_id));
        DynamicMessageDao messageDao = DaoFactory.getDynamicMessageDao(AppConfig.DATABASE, commonAreaName, dbName);
        // The detail row is read with the "SYSTEM" zone value, the same as in the comment and
        // acknowledgement writes.
        DynamicMessageDetail detail = messageDao.getDetail(dm_id, messageFor, "SYSTEM");
        Map<String, Object> commentsMap = null;
        if (detail != null) {
            commentsMap = new HashMap<String, Object>();
            commentsMap.put("owner", detail.getOwner());
            commentsMap.put("comments", detail.getComments());
            // Reading resets the reader's own unread counter. When the reader is messageFor,
            // user_count is zeroed, which is the counter addComments raises for comments from
            // others. Otherwise owner_count is zeroed.
            if (userName.equals(messageFor)) {
                messageDao.resetUserCount(dm_id, messageFor);
            } else {
                messageDao.resetOwnerCount(dm_id, messageFor);
            }
        }
        // Null when no detail row exists, and in that case no counter is reset.
        return commentsMap;
    }

}
