/*
 * Holds one report-management row: lov identifiers, a name, the id and time of a previous and of a
 * current run, an owner and comments. Most fields are public and also have getters and setters.
 * The two run times are private, so code outside the class reaches them only through their
 * accessors, and each carries a DateSerializer2 annotation that Jackson applies when writing it.
 */
package com.quasania;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;

public class ReportManagementBean {
    
    /**
     * Fills every field except id, which stays 0 until setId or a direct write to the public
     * field. Each run time follows the int id of the same run, so swapping arguments pairs an id
     * with the wrong time.
     */
    public ReportManagementBean(int lovId, int lovMappingId, String lovRowId, String name, int previousRunId,
            Date previousRunTime, int currentRunId, Date currentRunTime, String owner, String comments) {
            this.lovId = lovId;
            this.lovMappingId = lovMappingId;
            this.lovRowId = lovRowId;
            this.name = name;
            this.previousRunId = previousRunId;
            this.previousRunTime = previousRunTime;
            this.currentRunId = currentRunId;
            this.currentRunTime = currentRunTime;
            this.owner = owner;
            this.comments = comments;
    }

    public ReportManagementBean() {
    }

    /**
     * Left at 0 by both constructors.
     */
    public int id;
    public int lovId;
    public int lovMappingId;
    public String lovRowId;
    public String name;
    public int previousRunId;
    /**
     * Jackson writes this Date through DateSerializer2; getPreviousRunTime hands back the same
     * instance that was stored, so mutating it changes the bean.
     */
    @JsonSerialize(using = DateSerializer2.class)
    private Date  previousRunTime;
    public int currentRunId;
    /**
     * Same serializer and same shared-instance behaviour as previousRunTime, for the current run.
     */
    @JsonSerialize(using = DateSerializer2.class)
    private Date  currentRunTime;
    public String owner;
    public String comments;
    
    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
    public int getLovId() {
        return lovId;
    }
    public void setLovId(int lovId) {
        this.lovId = lovId;
    }
    public int getLovMappingId() {
        return lovMappingId;
    }
    public void setLovMappingId(int lovMappingId) {
        this.lovMappingId = lovMappingId;
    }
    public String getLovRowId() {
        return lovRowId;
    }
    public void setLovRowId(String lovRowId) {
        this.lovRowId = lovRowId;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public int getPreviousRunId() {
        return previousRunId;
    }
    public void setPreviousRunId(int previousRunId) {
        this.previousRunId = previousRunId;
    }
    
    public Date getPreviousRunTime() {
        return previousRunTime;
    }
    public void setPreviousRunTime(Date previousRunTime) {
        this.previousRunTime = previousRunTime;
    }
    public int getCurrentRunId() {
        return currentRunId;
    }
    public void setCurrentRunId(int currentRunId) {
        this.currentRunId = currentRunId;
    }
    
    public Date getCurrentRunTime() {
        return currentRunTime;
    }
    public void setCurrentRunTime(Date currentRunTime) {
        this.currentRunTime = currentRunTime;
    }
    public String getOwner() {
        return owner;
    }
    public void setOwner(String owner) {
        this.owner = owner;
    }
    public String getComments() {
        return comments;
    }
    public void setComments(String comments) {
        this.comments = comments;
    }
}
