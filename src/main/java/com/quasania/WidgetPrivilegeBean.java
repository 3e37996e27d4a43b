/*
 * Holds one widget privilege row: dashboard and widget ids, a user role name, a privilege type and
 * value, an owner, and a numeric id. Getter and setter names keep the underscores, so the bean's
 * properties are named dashboard_id, widget_id, user_role_name and so on.
 */
package com.quasania;

public class WidgetPrivilegeBean {
	private int id;
	private String dashboard_id;
	private String widget_id;
	private String user_role_name;
	private String privilege_type;
	private String owner;
	private String privilege_value;
	
	/**
	 * Leaves every string null and id 0, so fields can be filled afterwards through the setters.
	 */
	public WidgetPrivilegeBean() {
		
	}
	
	/**
	 * Takes no id, which stays 0 until setId is called. owner comes before privilege_value in the
	 * argument order, unlike the field order.
	 */
	public WidgetPrivilegeBean(String dashboard_id,String widget_id,String user_role_name,String privilege_type,String owner, String privilege_value) {
		this.dashboard_id=dashboard_id;
		this.widget_id=widget_id;
		this.user_role_name=user_role_name;
		this.privilege_type=privilege_type;
		this.privilege_value=privilege_value;
		this.owner=owner;
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	
	public String getDashboard_id() {
		return dashboard_id;
	}
	public void setDashboard_id(String dashboard_id) {
		this.dashboard_id = dashboard_id;
	}
	
	public String getWidget_id() {
		return widget_id;
	}
	public void setWidget_id(String widget_id) {
		this.widget_id = widget_id;
	}
	
	public String getUser_role_name() {
		return user_role_name;
	}
	public void setUser_role_name(String user_role_name) {
		this.user_role_name = user_role_name;
	}
	
	public String getPrivilege_type() {
		return privilege_type;
	}
	public void setPrivilege_type(String privilege_type) {
		this.privilege_type = privilege_type;
	}
	
	public String getOwner() {
		return owner;
	}
	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getPrivilege_value() {
		return privilege_value;
	}

	public void setPrivilege_value(String privilege_value) {
		this.privilege_value = privilege_value;
	}

	@Override
	public String toString() {
		// Lists every field, id included, in declaration order.
		return "WidgetPrivilegeBean [id=" + id + ", dashboard_id=" + dashboard_id + ", widget_id=" + widget_id
				+ ", user_role_name=" + user_role_name + ", privilege_type=" + privilege_type + ", owner=" + owner
				+ ", privilege_value=" + privilege_value + "]";
	}
}
