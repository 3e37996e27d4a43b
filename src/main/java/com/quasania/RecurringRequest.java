/*
 * Carries one recurring schedule that points back to a request through requestId. It records who
 * owns the schedule, its pattern and time of day, its start and end dates, its status, and the
 * outcome of its latest run. It holds no logic: values go in through the constructors or setters
 * and come out through getters, the shape Jackson reads when writing it as JSON. Each Date field
 * names a custom serializer, so Jackson writes it through that class rather than in its default
 * form.
 */
package com.quasania;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;

public class RecurringRequest {
    private int id;
    private int requestId;
    private String userName;
    private String description;
    private String schedulePattern;
    
    /**
     * Uses TimeSerializer while every other Date field here uses DateSerializer2, so this one
     * value is written by a different class. Jackson ties the annotation to the property named
     * scheduleTime, so the field and getScheduleTime/setScheduleTime must keep matching names.
     */
    @JsonSerialize(using = TimeSerializer.class)
    private Date scheduleTime;

    @JsonSerialize(using = DateSerializer2.class)
    private Date startDate;

    @JsonSerialize(using = DateSerializer2.class)
    private Date endDate;
    
    private String status;
    
    @JsonSerialize(using = DateSerializer2.class)
    private Date nextRuntime;
    
    @JsonSerialize(using = DateSerializer2.class)
    private Date lastRunTime;
    /**
     * lastRunStatus, lastRunOutputId and lastRunError are set by neither constructor, so they read
     * null, 0 and null until their setters run; id is likewise left at 0.
     */
    private String lastRunStatus;
    private int lastRunOutputId;
    private String lastRunError;

    public RecurringRequest() {
    }

    /**
     * Takes ten values in a fixed order, five of them Dates, so putting scheduleTime, startDate,
     * endDate, nextRuntime or lastRunTime in the wrong slot still compiles and stores the wrong
     * date.
     */
    public RecurringRequest(int requestId, String userName, String description, String schedulePattern, Date scheduleTime,
            Date startDate, Date endDate, String status, Date nextRuntime, Date lastRunTime) {
        this.requestId = requestId;
        this.userName = userName;
        this.description = description;
        this.schedulePattern = schedulePattern;
        this.scheduleTime = scheduleTime;
        this.startDate = startDate;
        this.endDate = endDate;
        this.status = status;
        this.nextRuntime = nextRuntime;
        this.lastRunTime = lastRunTime;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSchedulePattern() {
        return schedulePattern;
    }

    public void setSchedulePattern(String schedulePattern) {
        this.schedulePattern = schedulePattern;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getNextRuntime() {
        return nextRuntime;
    }

    public void setNextRuntime(Date nextRuntime) {
        this.nextRuntime = nextRuntime;
    }

    /**
     * Returns the stored Date instance itself, not a copy, so a caller that mutates it changes
     * this object too; every Date getter and setter here behaves the same way.
     */
    public Date getLastRunTime() {
        return lastRunTime;
    }

    public void setLastRunTime(Date lastRunTime) {
        this.lastRunTime = lastRunTime;
    }

    public Date getScheduleTime() {
        return scheduleTime;
    }

    public void setScheduleTime(Date scheduleTime) {
        this.scheduleTime = scheduleTime;
    }
    
    
    
    public String getLastRunStatus() {
        return lastRunStatus;
    }

    public void setLastRunStatus(String lastRunStatus) {
        this.lastRunStatus = lastRunStatus;
    }

    public int getLastRunOutputId() {
        return lastRunOutputId;
    }

    public void setLastRunOutputId(int lastRunOutputId) {
        this.lastRunOutputId = lastRunOutputId;
    }

    public String getLastRunError() {
        return lastRunError;
    }

    public void setLastRunError(String lastRunError) {
        this.lastRunError = lastRunError;
    }

}
