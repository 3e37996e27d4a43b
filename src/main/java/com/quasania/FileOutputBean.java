/*
 * Mutable bean with a public no-argument constructor and a getter and setter for each of its four
 * fields; the ints default to 0 and status to null until set.
 */
package com.quasania;

/**
 * One output of a file run, a row of ai_file_output.
 */
public class FileOutputBean {

	private int id;
	private int fileid;
	private int oid;
	private String status;

	public FileOutputBean() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getFileid() {
		return fileid;
	}

	public void setFileid(int fileid) {
		this.fileid = fileid;
	}

	public int getOid() {
		return oid;
	}

	public void setOid(int oid) {
		this.oid = oid;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
