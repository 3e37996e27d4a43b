/*
 * Declares embed operations: insert with department and vdc, single lookups as maps by id or by
 * key, filtered and full listing, update, and deletion of a set of ids.
 */
package com.quasania;

import java.util.List;
import java.util.Map;

public interface EmbedDao4 {
	
	public int insertEmbed(EmbedBean embed,String department,String vdc);
	public Map<String,Object> findEmbedMap(String E_Id,String userName);
	public int updateEmbed(Map<String, Object> updateMap,String vdc,String department,String timezone);
	public Map<String,Object> findEmbedMapByKey(String Id,String userName);
	public List<EmbedBean> findEmbedsByFilter(Map<String, Object> filterData, String userName);
	public List<EmbedBean> findAllEmbeds();
	public int deleteEmbeds(Map<String,Object> embedIds,String utcTime);

}
