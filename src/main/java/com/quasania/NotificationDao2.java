package com.quasania;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Storage contract for notifications, their recipients and messages. What each int result means is
 * left to the implementation.
 */
public interface NotificationDao2 {
    /***
     * Insert Notification
     * @param bean
     * @return
     */
    public int insertNotification(NotificationBean bean);
    
    /***
     * Delete Notification
     * @param id
     * @return
     */
    public int deleteNotification(int id);
    
    /***
     * Insert Notification Recipients
     * @param username
     * @param messageId
     * @param grpUserIds
     * @return
     */ 
    public int insertRecipients(String username,String messageId,List<Integer> grpUserIds);
    
    /***
     * Update Notification records
     * @param bean
     * @return
     */
    public int updateNotification(NotificationBean bean);
    
    /***
     * Get Notification among the recipients
     * @param username
     * @param orderBy
     * @param sortDir
     * @param rows
     * @return
     */
    public List<NotificationBean> findNotifications(String username,String orderBy,String sortDir,String rows);
    
    /***
     * 
     * @param id
     * @return
     */
    public Map<String, Object> getNotificationMap(int id);
    
    /***
     * Get a particular notification details
     * @param id
     * @param username
     * @return
     */
    public NotificationBean findNotificationByKey(int id,String username);
    
    /***
     * 
     * @param status
     * @return
     */
    public int countNotifications(int status);
    
    /***
     * 
     * @param username
     * @param lastLogOnDate
     * @return
     */
     public int countUnreadMessages(String username,String lastLogOnDate);
     
     /***
      * 
      * @param messageId
      * @param user
      * @return
      */
      public String getMessageText(String messageId,String user);
     
     /***
      * 
      * @param id
      * @param userType
      * @return
      */
      public Map<String, Object> getMessageDetails(String id,String userType);
      
      /***
       * 
       * @param username
       * @param messageId
       * @param grpUserIds
       * @return
       */
      public int insertNotificationRecipients(String username,String messageId,List<Integer> grpUserIds);
      
      
      public int countByStatus(String user,int type);
      
      public int countSince(Date day);
      
      /**
       * The label is chosen per locale, passed as a string.
       */
      public String getStatusLabel(int status,String locale);
      
      public int insertMessage(Map<String,Object> data);
      
      public int updateMessage(Map<String,Object> data);
      
      public MessageComments findMessageComments(int id);
      
      public int removeMessage(int id);
      
      public int markAsRead(int id);
      
      public int markAsUnread(int id);
      
      public int archiveMessage(int id);
}
