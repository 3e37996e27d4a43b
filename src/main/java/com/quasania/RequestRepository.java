/*
 * Declares persistence for requests with their parameters and tasks, recurring requests, events
 * with their mails, request history and report-management lookups. Rows are addressed by int ids,
 * and most lookups also take a user string that scopes the result. Counts, updates and deletes
 * return an int. Each batch operation returns an int array: inserting request parameters, updating
 * tasks, sending event mails and inserting event mails. Single-row lookups return one entity or
 * map, and list lookups return entities, id lists or column maps.
 */
package com.quasania;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface RequestRepository {

  /**
   * Returns an int, as do all the request insert, update and delete methods.
   */
  int insertRequest(Request request);

  int updateRequest(Request request);

  int[] insertRequestParameters(List<RequestParameterBean> list);

  int deleteRequest(int id);

  int deleteRequestParameters(int id);

  int deleteRequestTasks(int id);

  Request findRequestById(int id, String user);

  List<Request> findRequestsByPeriod(String user, Date startDate, Date endDate, int offset, String searchText);

  List<Integer> findRequestIdsByUser(String user, int reportId);

  /**
   * Takes user then status, while findRequestsByOwnerStatus takes status then user, so arguments
   * of the two are easily swapped.
   */
  List<Request> findRequestsByStatus(String user, String status);

  List<Request> findRequestsByOwnerStatus(String status, String user);

  List<Integer> findRequestIdsByRecurring(int id);

  String findRequestStatus(int id);
  
  Request findOwnedRequest(int id, String timezone);

  List<RequestParameterBean> findRequestParameters(int id);

  int updateRequestFields(Map<String, Object> map);

  List<Integer> findRequestTaskIds(int id);

  int countRequests();

  int countPendingTasks(int id);

  /**
   * Task methods follow; updateRequestTasks takes a whole list and returns one count per task.
   */
  int insertRequestTask(RequestTaskBean bean);

  int[] updateRequestTasks(List<RequestTaskBean> list);

  RequestTaskBean findRequestTask(int id, String user);

  int updateRequestTask(RequestTaskBean bean);

  int updateRequestTaskFields(Map<String, Object> map);

  List<RequestTaskBean> findRequestTasksByUser(String user, String type);

  List<RequestTaskBean> findRequestTasksByIds(List<Integer> list, String user);
  
  int deleteRequestsByUser(String user);
  
  int countRequestsByUser(String user);
  
  int countRequestsByStatus(String status);
  
  int deleteRequestTasksByUser(String user);
  
  int reassignRequestOwner(String oldUser, String newUser);
  
  /**
   * Takes status first and user second, the reverse of findRequestsByStatus.
   */
  int updateRequestStatus(String status, String user);
  
  int deleteRequestsByIds(List<Integer> list);
  
  int countTasksByRequest(int id, String type);
  
  int updateRequestTaskStatus(int id, String status);

  /**
   * Recurring-request methods follow, with separate pause and resume calls that each take only an
   * id.
   */
  int insertRecurringRequest(RecurringRequest recurring);

  int deleteRecurringRequest(int id);

  RecurringRequest findRecurringRequest(int id, String user);

  int updateRecurringRequest(RecurringRequest recurring);

  List<RecurringRequest> findRecurringRequestsByUser(String user, String status);

  int countRecurringRequests(String user, String status);

  int pauseRecurringRequest(int id);

  int resumeRecurringRequest(int id);

  Request findLatestRequest(int id, String user);

  List<Integer> findRequestIdsByDate(String user, Date date);

  List<Integer> findRequestIdsBeforeDate(String user, Date date);

  /**
   * Event methods follow; deleteEvent and findEvent take a user as well as the event id.
   */
  int insertEvent(EventBean event);
  
  int updateEvent(EventBean event);

  int deleteEvent(int id, String user);

  int deleteEventsByUser(String user);
  
  int countEvents(String user, String search);

  List<EventBean> findEventsByUser(String user);
  
  EventBean findEvent(int id, String user);

  EventBean findEventByKey(String name, String user);

  Map<String, Object> findEventDetails(int id);

  /**
   * Returns one count per mail, and takes the user's email address as well as the user.
   */
  int[] sendEventMails(int id, String user, String userEmail);

  int deleteEventMails(int id, String user);

  int updateEventStatus(int id, int interval, String unit);

  List<Integer> findEventIdsByRequest(int id, String user);
  
  List<Integer> findEventIdsByUser(String user, String eventName);

  List<Request> findRequestsByEvent(int id, String user);

  List<Request> findRequestsByUserAndStatus(String user, String eventName);
  
  List<Map<String, Object>> findRequestSummaries(int id);

  int archiveRequest(int id);
  
  int restoreRequest(int id);
  
  /**
   * The event id is passed separately from the list, not read from each mail.
   */
  int[] insertEventMails(List<EventMail> list, int eventId);
  
  List<EventMail> findEventMails(int id);
  
  List<EventMail> findEventMailsByUser(String user, String status);
  
  Map<String,Object> findRequestDetails(Map<String, Object> map, String user);
  
  int updateRequestDetails(Map<String, Object> map, String user);
  
  /**
   * Takes a timezone string alongside the id and user, as findOwnedRequest does.
   */
  List<Map<String,Object>> findRequestHistory(int id, String user, String timezone);
  
  int updateRequestHistory(Map<String,Object> map);
  
  ReportManagementBean findReportManagement(int id, String user);
  
}
