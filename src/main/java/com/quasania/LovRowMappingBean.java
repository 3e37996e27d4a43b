/*
 * Data holder linking a list id to a map id and a row number for an owner. toString prints all
 * five fields for logging.
 */
package com.quasania;

public class LovRowMappingBean {
	private int id;
	private int lovId;
	private int mapId;
	private String rowNo;
	private String owner;
	
	@Override
	public String toString() {
		
		return "LovRowMappingBean [id=" + id + ", lovId=" + lovId + ", mapId=" + mapId + ", rowNo=" + rowNo + ", owner="
				+ owner + "]";
	}
	
	
	public LovRowMappingBean() {
		
	}


	/**
	 * Leaves id at 0, so a mapping built here has no id until setId is called.
	 */
	public LovRowMappingBean( int lovId, int mapId, String rowNo, String owner) {		
		
		this.lovId = lovId; 
		this.mapId = mapId;
		this.rowNo = rowNo;
		this.owner = owner;
	}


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


	public int getMapId() {
		return mapId;
	}


	public void setMapId(int mapId) {
		this.mapId = mapId;
	}


	public String getRowNo() {
		return rowNo;
	}


	public void setRowNo(String rowNo) {
		this.rowNo = rowNo;
	}


	public String getOwner() {
		return owner;
	}


	public void setOwner(String owner) {
		this.owner = owner;
	}
	
	
}
