/*
 * Mutable holder for one machine's license record: machine id and name, license file name, two
 * integer counters, three dates, status, primary flag and token. Jackson writes the three dates
 * through DateSerializer2, so their JSON form is set there and not by the default Date handling.
 */
package com.quasania;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;

public class LicenseBean {
	
	private String machine_id;
	private String machine_name;
	private String license_filename;
	private int cpuoruser;
	private int ulimit;
	/**
	 * The annotation applies to each of the three Date fields on its own, so every one needs its
	 * own copy.
	 */
	@JsonSerialize(using = DateSerializer2.class)
	private Date created_on;
	@JsonSerialize(using = DateSerializer2.class)
	private Date expiry_date;
	@JsonSerialize(using = DateSerializer2.class)
	private Date last_used;
	private String status;
	/**
	 * Kept as an int, not a boolean; the class places no limit on its value.
	 */
	private int is_primary;
	private String token;
	
	
	public LicenseBean() {
		
	}


	/**
	 * Sets all eleven fields. The Date arguments are stored as the same objects, not copies, so
	 * later changes to them show through the getters.
	 */
	public LicenseBean(String machine_id, String machine_name, String license_filename, int cpuoruser, int ulimit,
			Date created_on, Date expiry_date, Date last_used, String status, int is_primary,String token) {
		
		this.machine_id = machine_id;
		this.machine_name = machine_name;
		this.license_filename = license_filename;
		this.cpuoruser = cpuoruser;
		// Goes through the setter while the other fields are assigned directly; the setter only
		// stores the value, so the result is the same.
		this.setUlimit(ulimit);
		this.created_on = created_on;
		this.expiry_date = expiry_date;
		this.last_used = last_used;
		this.status = status;
		this.is_primary = is_primary;
		this.token = token;
	}


	public String getMachine_id() {
		return machine_id;
	}


	public void setMachine_id(String machine_id) {
		this.machine_id = machine_id;
	}


	public String getMachine_name() {
		return machine_name;
	}


	public void setMachine_name(String machine_name) {
		this.machine_name = machine_name;
	}


	public String getLicense_filename() {
		return license_filename;
	}


	public void setLicense_filename(String license_filename) {
		this.license_filename = license_filename;
	}


	public Date getCreated_on() {
		return created_on;
	}


	public void setCreated_on(Date created_on) {
		this.created_on = created_on;
	}


	public Date getLast_used() {
		return last_used;
	}


	public void setLast_used(Date last_used) {
		this.last_used = last_used;
	}


	public String getStatus() {
		return status;
	}


	public void setStatus(String status) {
		this.status = status;
	}


	public int getIs_primary() {
		return is_primary;
	}


	public int getCpuoruser() {
		return cpuoruser;
	}


	public void setCpuoruser(int cpuoruser) {
		this.cpuoruser = cpuoruser;
	}


	public Date getExpiry_date() {
		return expiry_date;
	}


	public void setExpiry_date(Date expiry_date) {
		this.expiry_date = expiry_date;
	}


	public void setIs_primary(int is_primary) {
		this.is_primary = is_primary;
	}


	public String getToken() {
		return token;
	}


	public void setToken(String token) {
		this.token = token;
	}


	public int getUlimit() {
		return ulimit;
	}


	public void setUlimit(int ulimit) {
		this.ulimit = ulimit;
	}
	
	

}
