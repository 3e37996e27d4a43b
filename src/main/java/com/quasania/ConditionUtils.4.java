package com.quasania;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunTask;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that adapt uploaded or scheduled content to the repository it is imported into or
 * run from. Only dashboard content is handled in this class; the other categories are passed on to
 * their own modify methods.
 */
public class ConditionUtils {

    /**
     * Rewrites the ids of the artifacts referenced by uploaded content (UPLOAD) or prepares
     * dashboard content for a scheduled run (SCHEDULE). Returns the modified content, or a
     * message listing what is missing or what failed.
     */
    public static String modifyContent(String content, String category, String owner, String mode, Map<String, Object> params,String fileName,String userName,String tenantName) {
        // Only DASHBOARD is handled here; MERGE, MAPPING, DATASETS and ADHOC are passed on, and
        // any other category gives null. params is keyed by widget id, or by filter name for
        // filters, and is read only in SCHEDULE mode.
        try {
        	// The request is logged before any parsing, so it is recorded even for content that
        	// later fails.
        	AppLogger.logUserAction(owner, "Requested to modify file Content "+fileName, userName, tenantName, category, null);
            JSONObject jsonObj = null;
            // Collects every problem found across all layers, widgets and filters. Before
            // appending, most branches search this buffer for the artifact name. A name already
            // present, even as part of a longer earlier message, is not reported again.
            StringBuffer strbuf = new StringBuffer();
            // Holds the id from the latest lookup or created version and is shared by every branch
            // and every widget. The generic widget branch reads it again in its trailing UPLOAD
            // block, so a type branch there must set it before that block runs.
            int temp = 0;
            if ("DASHBOARD".equals(category)) {
            
                // Non-JSON content throws here, and the outer catch returns "invalid :" with the
                // parser's message.
                jsonObj = new JSONObject(content);              
                JSONObject artifactsMapping = null;                
                // fails early when the content has no layers
                jsonObj.getJSONObject("layers");
                @SuppressWarnings("rawtypes")
                final Iterator it = jsonObj.getJSONObject("layers").keys();
                while (it.hasNext()) {
                    // Layers are visited in the order the keys iterator yields, which org.json
                    // does not tie to the order in the text.
                    final String layerName = it.next().toString();
                    // The layer is edited in place. The put at the end of the loop stores the same
                    // object again.
                    final JSONObject layer = (JSONObject) jsonObj.getJSONObject("layers").get(layerName);
                    // Created fresh for each layer. It maps the id written in the uploaded
                    // content, as a string, to the id found in this repository, also as a string.
                    // The alert, form, notebook and report management branches add entries in
                    // every mode, but the map is read only by the UPLOAD artifacts rewrite at the
                    // end of the layer.
                    artifactsMapping = new JSONObject();
                    
                    JSONObject source = null;
                    // Created lazily by the first rptdesign widget and shared by the rest of this
                    // layer.
                    BirtReportRunner reportRunner = null;
                    String escapedjson = null;
                    String filePath = null;
                    String missingAnalytics = new String();
                    if (layer.has("tabs") && (layer.getJSONArray("tabs").length() > 0)) {
                        final JSONArray widgetTabsArray = layer.getJSONArray("tabs");
                        // Tabs without a widgetList, or with an empty one, are skipped without a
                        // message.
                        for (int i = 0; i < widgetTabsArray.length(); i++) {

                            if (widgetTabsArray.getJSONObject(i).has("widgetList") && (widgetTabsArray.getJSONObject(i).getJSONArray("widgetList").length() > 0)) {
                                final JSONArray widgetsArray = widgetTabsArray.getJSONObject(i).getJSONArray("widgetList");
                                for (int j = 0; j < widgetsArray.length(); j++) {
                                    if (widgetsArray.getJSONObject(j).has("widgetType")) {
                                        // Types are matched with contains and tested in this
                                        // order. A widgetType holding several of these words takes
                                        // the first branch that matches, so reordering the
                                        // branches changes which handling a widget gets.
                                        if (widgetsArray.getJSONObject(j).getString("widgetType").contains("customVisualization")) {
                                            if (widgetsArray.getJSONObject(j).has("source") && widgetsArray.getJSONObject(j).getJSONArray("source").length() > 0) {
                                                // Only UPLOAD changes custom visualizations;
                                                // SCHEDULE leaves them as stored.
                                                if ("UPLOAD".equalsIgnoreCase(mode)) {
                                                    for (int k = 0; k < widgetsArray.getJSONObject(j).getJSONArray("source").length(); k++) {
                                                        final JSONObject sourceobj = widgetsArray.getJSONObject(j).getJSONArray("source").getJSONObject(k);
                                                        source = sourceobj;
                                                        if (sourceobj.has("sourceType") && sourceobj.has("sourceName")) {
                                                            // Only dataset sources (ds, cds) are remapped. Other
                                                            // source types inside a custom visualization are
                                                            // kept and not reported.
                                                            if (Arrays.asList("ds", "cds").contains(sourceobj.getString("sourceType"))) {
                                                                // The path defaults to "/". The type default never
                                                                // applies, since sourceType is checked above.
                                                                temp = DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getFileIdByNameOrPath("DATASETS", sourceobj.has("sourcePath") ? sourceobj.getString("sourcePath") : "/",
                                                                    sourceobj.getString("sourceName"), sourceobj.has("sourceType") ? sourceobj.getString("sourceType") : "ds", owner);
                                                                if (temp > 0) {
                                                                    artifactsMapping.put(sourceobj.getString("sourceId"), String.valueOf(temp));

                                                                    // Written as an int, replacing the id from the
                                                                    // uploaded content.
                                                                    widgetsArray.getJSONObject(j).getJSONArray("source").getJSONObject(k).put("sourceId", temp);

                                                                } else {
                                                                    AppLogger.log(0,2, ConditionUtils.class, "ModifyDashboard: Record not found in application metadata for details (Owner=" + owner + ",Category=DATASETS,Path=" + (sourceobj.has("sourcePath") ? sourceobj.getString("sourcePath") : "/") + ",Name=" + sourceobj.getString("sourceName") + ",Type=" + (sourceobj.has("sourceType") ? sourceobj.getString("sourceType") : "ds") + ") in dashboard", null);
                                                                    if (strbuf.indexOf(sourceobj.getString("sourceName")) < 0) {
                                                                        strbuf.append("missing:customVisualization-" + (sourceobj.has("sourcePath") ? sourceobj.getString("sourcePath") : "/") + sourceobj.getString("sourceName") + "." + (sourceobj.has("sourceType") ? sourceobj.getString("sourceType") : "ds"));
                                                                    }
                                                                }

                                                            }

                                                        }


                                                    }
                                                } else if ("SCHEDULE".equalsIgnoreCase(mode)) {
                                                }
                                            }
                                        } else if (widgetsArray.getJSONObject(j).getString("widgetType").contains("filter") || widgetsArray.getJSONObject(j).getString("widgetType").contains("button") || widgetsArray.getJSONObject(j).getString("widgetType").contains("imageText")) {
                                            // these widgets have no sources to remap
                                        } else if (widgetsArray.getJSONObject(j).getString("widgetType").contains("alertWidget")) {

                                            // Every alertWidget must carry alertConfig, or
                                            // getJSONObject throws and the whole call returns the
                                            // invalid message. Only widgets whose config has
                                            // alertId, alertPath and alertName are looked up.
                                            if (widgetsArray.getJSONObject(j).getJSONObject("alertConfig").has("alertId") && widgetsArray.getJSONObject(j).getJSONObject("alertConfig").has("alertPath") && widgetsArray.getJSONObject(j).getJSONObject("alertConfig").has("alertName")) {

                                                // Alerts are looked up with type "alert".
                                                temp = DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getFileIdByNameOrPath("ALERTS", (widgetsArray.getJSONObject(j).getJSONObject("alertConfig").has("alertPath") ? widgetsArray.getJSONObject(j).getJSONObject("alertConfig").getString("alertPath") 
                                                        : "/"), widgetsArray.getJSONObject(j).getJSONObject("alertConfig").getString("alertName"), "alert", owner);
                                                if (temp > 0) {
                                                    artifactsMapping.put(widgetsArray.getJSONObject(j).getJSONObject("alertConfig").getString("alertId"), String.valueOf(temp));


                                                    widgetsArray.getJSONObject(j).getJSONObject("alertConfig").put("alertId", temp);




                                                } else {
                                                    if (strbuf.indexOf("alertid "+ widgetsArray.getJSONObject(j).getJSONObject("alertConfig").getString("alertId")) < 0) {
                                                        strbuf.append("missing: Alerts- "+widgetsArray.getJSONObject(j).getJSONObject("alertConfig").getString("alertName"));
                                                    }
                                                }
                                            } else {

                                                AppLogger.log(0,2, ConditionUtils.class, "ModifyDashboard: Record not found in application metadata for details (Owner=" + owner + ",Category=ALERTS,Path=" + (widgetsArray.getJSONObject(j).getJSONObject("alertConfig").has("alertPath") ? widgetsArray.getJSONObject(j).getJSONObject("alertConfig").getString("alertPath") : "/") + ",Name=" + widgetsArray.getJSONObject(j).getJSONObject("alertConfig").getString("alertName") + ") in dashboard", null);

                                                if(strbuf.indexOf(widgetsArray.getJSONObject(j).getJSONObject("alertConfig").getString("alertName")) < 0) {
                                                    strbuf.append("missing: AlertWidget -"+(widgetsArray.getJSONObject(j).getJSONObject("alertConfig").has("alertPath") ? widgetsArray.getJSONObject(j).getJSONObject("alertConfig").getString("alertPath") : "/")+widgetsArray.getJSONObject(j).getJSONObject("alertConfig").getString("alertName")+"."+(widgetsArray.getJSONObject(j).getJSONObject("alertConfig").has("alertId") ? widgetsArray.getJSONObject(j).getJSONObject("alertConfig").getString("alertId") : "0"+""));
                                                }
                                            }

                                        } else if (widgetsArray.getJSONObject(j).getString("widgetType").contains("formbuilder")) {

                                            // The widget's own source needs sourceId, sourceName
                                            // and sourceType. Its form elements are visited only
                                            // after that source has been found.
                                            if (widgetsArray.getJSONObject(j).has("sourceId") && widgetsArray.getJSONObject(j).has("sourceName") && widgetsArray.getJSONObject(j).has("sourceType")) {
                                                if (Arrays.asList("ds", "cds").contains(widgetsArray.getJSONObject(j).getString("sourceType"))) {
                                                    temp = DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getFileIdByNameOrPath("DATASETS", widgetsArray.getJSONObject(j).has("sourcePath") ? widgetsArray.getJSONObject(j).getString("sourcePath") 
                                                            : "/", widgetsArray.getJSONObject(j).getString("sourceName"), widgetsArray.getJSONObject(j).has("sourceType") ? widgetsArray.getJSONObject(j).getString("sourceType") : "ds", owner);
                                                    if (temp > 0) {
                                                        artifactsMapping.put(widgetsArray.getJSONObject(j).getString("sourceId"), String.valueOf(temp));
                                                        widgetsArray.getJSONObject(j).put("sourceId", temp);
                                                        if(widgetsArray.getJSONObject(j).has("formContents") && widgetsArray.getJSONObject(j).getJSONObject("formContents").has("formBuilder")) {

                                                            for(int formbuilder = 0;formbuilder < widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").length();formbuilder++) {
                                                                // Walks formBuilder, then formElements, then
                                                                // elements. Once formContents.formBuilder exists,
                                                                // every level must be present and every element
                                                                // needs valueFrom, or getString throws and the whole
                                                                // call fails.
                                                                for(int formelement = 0;formelement < widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").length();formelement++) {
                                                                    for(int elementsArray = 0;elementsArray < widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").length();elementsArray++) {
                                                                        // Only elements fed from a dataset are remapped, and
                                                                        // only when their controlDataset carries sourcePath,
                                                                        // sourceName and sourceId. Such an element must have
                                                                        // controlDataset at all. Each one adds its own
                                                                        // old-to-new entry.
                                                                        if(widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getString("valueFrom").equalsIgnoreCase("dataset") && widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getJSONObject("controlDataset").has("sourcePath") && widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getJSONObject("controlDataset").has("sourceName") && widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getJSONObject("controlDataset").has("sourceId")) {


                                                                            temp = DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getFileIdByNameOrPath("DATASETS", widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getJSONObject("controlDataset").has("sourcePath")
                                                                                    ? widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getJSONObject("controlDataset").getString("sourcePath") : "/",
                                                                                            widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getJSONObject("controlDataset").getString("sourceName"),
                                                                                            widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getJSONObject("controlDataset").has("sourceType") ? widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getJSONObject("controlDataset").getString("sourceType") : "ds", owner);
                                                                            if (temp > 0) {

                                                                                artifactsMapping.put(widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getJSONObject("controlDataset").getString("sourceId"), String.valueOf(temp));

                                                                                widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getJSONObject("controlDataset").put("sourceId", temp);
                                                                            } else {
                                                                                AppLogger.log(0,2, ConditionUtils.class, "ModifyDashboard: Record not found in application metadata for details (Owner=" + owner + ",Category=DATASETS,Path=" +( widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getJSONObject("controlDataset").has("sourcePath")  ? widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getJSONObject("controlDataset").getString("sourcePath") : "/") + ",Name=" + widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getJSONObject("controlDataset").getString("sourceName") + ",Type=" +(widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getJSONObject("controlDataset").has("sourceType") ? widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getJSONObject("controlDataset").getString("sourceType") : "ds") + ") in dashboard", null);


                                                                                if(strbuf.indexOf(widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getJSONObject("controlDataset").getString("sourceName")) < 0) {
                                                                                    strbuf.append("missing: FormBuilder -"+(widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getJSONObject("controlDataset").has("sourcePath")  ? widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getJSONObject("controlDataset").getString("sourcePath") : "/")+widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getJSONObject("controlDataset").getString("sourceName")+"."+(widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getJSONObject("controlDataset").has("sourceType") ? widgetsArray.getJSONObject(j).getJSONObject("formContents").getJSONArray("formBuilder").getJSONObject(formbuilder).getJSONArray("formElements").getJSONObject(formelement).getJSONArray("elements").getJSONObject(elementsArray).getJSONObject("controlDataset").getString("sourceType") : "ds")+"");
                                                                                }
                                                                            }

                                                                        }


                                                                    }
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        // Reached when sourceType is neither ds nor cds. The
                                                        // source is reported as missing although no lookup
                                                        // was made.
                                                        AppLogger.log(0,2, ConditionUtils.class, "ModifyDashboard: Record not found in application metadata for details (Owner=" + owner + ",Category=DATASETS,Path=" + (widgetsArray.getJSONObject(j).has("sourcePath")  ? widgetsArray.getJSONObject(j).getString("sourcePath") : "/") + ",Name=" + widgetsArray.getJSONObject(j).getString("sourceName") + ",Type=" +(widgetsArray.getJSONObject(j).has("sourceType") ? widgetsArray.getJSONObject(j).getString("sourceType") : "ds") + ") in dashboard", null);
                                                        if (strbuf.indexOf(widgetsArray.getJSONObject(j).getString("sourceName")) < 0) {
                                                            strbuf.append("missing: FormBuilder -"+(widgetsArray.getJSONObject(j).has("sourcePath")  ? widgetsArray.getJSONObject(j).getString("sourcePath") : "/")+widgetsArray.getJSONObject(j).getString("sourceName")+"."+(widgetsArray.getJSONObject(j).has("sourceType") ? widgetsArray.getJSONObject(j).getString("sourceType") : "ds"));
                                                        }
                                                    }

                                                }

                                            } else {
                                                AppLogger.log(0,2, ConditionUtils.class, "ModifyDashboard: Record not found in application metadata for details (Owner=" + owner + ",Category=Source of FormBuilder ,Path='/',Source Name=" + widgetsArray.getJSONObject(j).getString("sourceName") + ",SourceID=" + (widgetsArray.getJSONObject(j).has("sourceId")  ?  widgetsArray.getJSONObject(j).getString("sourceId") : "") + ") in dashboard", null);
                                                strbuf.append("missing:FormBuilder-SourceName->'/'"+widgetsArray.getJSONObject(j).getString("sourceId")+"  Source Name->"+(widgetsArray.getJSONObject(j).has("sourceName")  ? widgetsArray.getJSONObject(j).getString("sourceName") :"")+  ((widgetsArray.getJSONObject(j).has("sourceType")) ? widgetsArray.getJSONObject(j).getString("sourceType") : " ") +" properties missing,");
                                            }
                                        } else if (widgetsArray.getJSONObject(j).getString("widgetType").contains("noteBook")) {
                                        		
                                        		// Notebook sources need sourceType "ipynb" and are
                                        		// looked up under the DASHBOARD category.
                                        		if (widgetsArray.getJSONObject(j).has("sourceId") && widgetsArray.getJSONObject(j).has("sourceName") && widgetsArray.getJSONObject(j).has("sourceType")) {
                                        			if (Arrays.asList("ipynb").contains(widgetsArray.getJSONObject(j).getString("sourceType"))) {
                                        				 temp = DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getFileIdByNameOrPath("DASHBOARD", widgetsArray.getJSONObject(j).has("sourcePath")?
                                        		    		widgetsArray.getJSONObject(j).getString("sourcePath") : "/", widgetsArray.getJSONObject(j).getString("sourceName"), widgetsArray.getJSONObject(j).has("sourceType")
                                        		    		? widgetsArray.getJSONObject(j).getString("sourceType") : "ipynb", owner);
                                        		        if (temp > 0) {
                                        		        	artifactsMapping.put(widgetsArray.getJSONObject(j).getString("sourceId"),String.valueOf(temp));
                                        		        	widgetsArray.getJSONObject(j).put("sourceId", temp);
                                        		        		

                                        		        }else {
                                                        	
                                        		        	 AppLogger.log(0,2, ConditionUtils.class, "ModifyDashboard: Record not found in application metadata for details (Owner=" + owner + ",Category=DATASETS,Path=" + (widgetsArray.getJSONObject(j).has("sourcePath")  ? widgetsArray.getJSONObject(j).getString("sourcePath") : "/") + ",Name=" + widgetsArray.getJSONObject(j).getString("sourceName") + ",Type=" +(widgetsArray.getJSONObject(j).has("sourceType") ? widgetsArray.getJSONObject(j).getString("sourceType") : "ds") + ",MappingID=" +(widgetsArray.getJSONObject(j).has("sourceMappingId") ? widgetsArray.getJSONObject(j).getString("sourceMappingId") : "") + ") in dashboard", null);
														if (strbuf.indexOf(widgetsArray.getJSONObject(j).getString("sourceName")) < 0) {
                                                             // Notebook messages end with a newline. Other
                                                             // messages in this method end with commas, spaces or
                                                             // nothing, so the returned text has no single
                                                             // delimiter.
                                                             strbuf.append("missing:noteBook-"+(widgetsArray.getJSONObject(j).has("sourcePath") ? widgetsArray.getJSONObject(j).getString("sourcePath") : "/")+widgetsArray.getJSONObject(j).getString("sourceName")+"."+(widgetsArray.getJSONObject(j).has("sourceType") ? widgetsArray.getJSONObject(j).getString("sourceType") : "ipynb")+"\n");
                                                         }
													}
												} else {
													AppLogger.log(0, 2, ConditionUtils.class,"ModifyDashboard: Record not found in application metadata for details (Owner=" + owner + ",Category=Mapping,Path='/',MappingName=" + widgetsArray.getJSONObject(j).getString("sourceMappingName") + ",Type='map',MappingID=" + (widgetsArray.getJSONObject(j).has("sourceMappingId") ? widgetsArray.getJSONObject(j).getString("sourceMappingId") : "") + ") in dashboard",null);
													strbuf.append("missing:noteBook-Sourcetype 'ipynb' not found,");
												}

											} else {
												AppLogger.log(0, 2, ConditionUtils.class,"ModifyDashboard: Record not found in application metadata for details (Owner=" + owner + ",Category=Source of Notebook ,Path='/',Source Name="+ widgetsArray.getJSONObject(j).getString("sourceName") + ",SourceID="+ ( widgetsArray.getJSONObject(j).has("sourceId") ? widgetsArray.getJSONObject(j).getString("sourceId") : "") + ") in dashboard", null);
													strbuf.append("missing:noteBook-SourceName->'/'"+ widgetsArray.getJSONObject(j).getString("sourceId") + "  Source Name->"+(widgetsArray.getJSONObject(j).has("sourceName") ? widgetsArray.getJSONObject(j).getString("sourceName") : "")+(widgetsArray.getJSONObject(j).has("sourceType")? widgetsArray.getJSONObject(j).getString("sourceType") : " ")+ " properties missing,");
                                        		 }
                                        } else if (widgetsArray.getJSONObject(j).getString("widgetType").contains("olap")) {
                                        		// OLAP widgets are only validated; nothing in them
                                        		// is rewritten. The olap object must exist, or
                                        		// getJSONObject throws.
                                        		if(widgetsArray.getJSONObject(j).getJSONObject("olap").has("data")) { 
                                        			if(widgetsArray.getJSONObject(j).getJSONObject("olap").getJSONObject("data").has("datasourceName")) {
                                        					boolean isDataSource = false;
                                        					// The name is compared case-insensitively with the
                                        					// name of each configured OLAP data source. The loop
                                        					// does not stop at the first match, which changes
                                        					// nothing but time.
                                        					for(Map olapSource : AppConfig.OLAP_DATASOURCES) {
                                        						if(widgetsArray.getJSONObject(j).getJSONObject("olap").getJSONObject("data").getString("datasourceName").equalsIgnoreCase((String) olapSource.get("name"))) {
                                        							isDataSource = true;
                                        						}
                                        					}
                                        					if(isDataSource == false) {
                                        						AppLogger.log(0,2, ConditionUtils.class, "ModifyDashboard: Olap is not found in application metadata for details (Owner=" + owner + ",Category=Olap, datasourceName=" + widgetsArray.getJSONObject(j).getJSONObject("olap").getJSONObject("data").getString("datasourceName")+ ",Type=olap, in dashboard", null);
														if (strbuf.indexOf(widgetsArray.getJSONObject(j).getJSONObject("olap").getJSONObject("data").getString("datasourceName")) < 0) {
	                                                        strbuf.append("missing:olap-"+ widgetsArray.getJSONObject(j).getJSONObject("olap").getJSONObject("data").getString("datasourceName") +" is not found in metadata OLAP_DATASOURCES");
														}
                                        					}
                                        			}else {
                                        				AppLogger.log(0,2, ConditionUtils.class, "ModifyDashboard: Olap datasourceName is not found in file for details (Owner=" + owner + ",Category=Olap, datasourceName=" + widgetsArray.getJSONObject(j).getJSONObject("olap").getJSONObject("data").optString("datasourceName")+ ",Type=olap, in dashboard", null);
                                                        // Reported once per call, however many OLAP widgets
                                                        // lack a datasourceName.
                                                        if (strbuf.indexOf("missing:olap-datasourceName is missing") < 0) {
                                                        	strbuf.append("missing:olap-datasourceName is missing ");
                                                        }
                                        			}
                                        			
                                        			
                                        		}else {
                                        			AppLogger.log(0,2, ConditionUtils.class, "ModifyDashboard: Olap data object is not found for details (Owner=" + owner + ",Category=Olap, datasourceName=" + ",Type=olap, in dashboard", null);
                                        			if (strbuf.indexOf("missing:olap-configuration not found in uploaded file") < 0) {
                                        				strbuf.append("missing:olap-configuration not found in uploaded file \n");
                                        		    }
                                        		}
                                        } else if (widgetsArray.getJSONObject(j).getString("widgetType").contains("reportManagement")) {
												// All five keys are required. The dataset and the
												// mapping are resolved one after the other and
												// independently, so a missing dataset does not stop
												// the mapping lookup.
												if (widgetsArray.getJSONObject(j).has("sourceId") && widgetsArray.getJSONObject(j).has("sourceName") && widgetsArray.getJSONObject(j).has("sourceType") && widgetsArray.getJSONObject(j).has("sourceMappingId") && widgetsArray.getJSONObject(j).has("sourceMappingName")) {
													source = widgetsArray.getJSONObject(j);
													if (Arrays.asList("ds", "cds").contains(widgetsArray.getJSONObject(j).getString("sourceType"))) {

														temp = DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getFileIdByNameOrPath("DATASETS",
																source.has("sourcePath") ? source.getString("sourcePath") : "/", source.getString("sourceName"),
																source.has("sourceType") ? source.getString("sourceType") : "ds", owner);
														if (temp > 0) {
															artifactsMapping.put(source.getString("sourceId"), String.valueOf(temp));
															widgetsArray.getJSONObject(j).put("sourceId", temp);
														} else {
															AppLogger.log(0,2, ConditionUtils.class, "ModifyDashboard: Record not found in application metadata for details (Owner=" + owner + ",Category=DATASETS,Path=" + (source.has("sourcePath") ? source.getString("sourcePath") : "/") + ",Name=" + source.getString("sourceName") + ",Type=" + (source.has("sourceType") ? source.getString("sourceType") : "ds") + ",MappingID=" + (source.has("sourceMappingId") ? source.getString("sourceMappingId") : "") + ") in dashboard", null);
															if (strbuf.indexOf(source.getString("sourceName")) < 0) {
																strbuf.append("missing:reportManagement-"+(source.has("sourcePath") ? source.getString("sourcePath") : "/")+source.getString("sourceName")+"."+(source.has("sourceType") ? source.getString("sourceType") : "ds")+"."+(source.has("sourceMappingId") ? source.getString("sourceMappingId") : "")+"\n");
															}
														}
														// Mappings are always looked up at "/" with type
														// "map", whatever path the widget carries.
														int mappingId = DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getFileIdByNameOrPath("MAPPING", "/", source.getString("sourceMappingName"), "map", owner);
														if (mappingId > 0) {
															artifactsMapping.put(source.getString("sourceMappingId"), String.valueOf(mappingId));
															widgetsArray.getJSONObject(j).put("sourceMappingId", mappingId);
														}else {
															AppLogger.log(0,2, ConditionUtils.class, "ModifyDashboard: Record not found in application metadata for details (Owner=" + owner + ",Category=Mapping,Path='/',MappingName=" + source.getString("sourceMappingName") + ",Type='map',MappingID=" + (source.has("sourceMappingId") ? source.getString("sourceMappingId") : "") + ") in dashboard", null);
															if (strbuf.indexOf(source.getString("sourceMappingName")) < 0) {
																strbuf.append("missing:reportManagement- SourceMap named '/'"+ source.getString("sourceMappingName")+".map and ID-"+ (source.has("sourceMappingId") ? source.getString("sourceMappingId") : "") + ",");
															}
														}
													} else {
														AppLogger.log(0,2, ConditionUtils.class, "ModifyDashboard: Record not found in application metadata for details (Owner=" + owner + ",Category=Mapping,Path='/',MappingName=" + source.getString("sourceMappingName") + ",Type='map',MappingID=" + (source.has("sourceMappingId") ? source.getString("sourceMappingId") : "") + ") in dashboard", null);
														// Reported once per call, however many widgets carry
														// another source type.
														if (strbuf.indexOf("'ds' or 'cds'") < 0) {
															strbuf.append("missing:reportManagement-Sourcetype 'ds' or 'cds' not found,");
														}
													}
												} else {
													AppLogger.log(0,2, ConditionUtils.class, "ModifyDashboard: Record not found in application metadata for details (Owner=" + owner + ",Category=Mapping,Path='/',MappingName=" + source.getString("sourceMappingName") + ",Type='map',MappingID=" + (source.has("sourceMappingId") ? source.getString("sourceMappingId") : "") + ") in dashboard", null);
													if (strbuf.indexOf(source.getString("sourceMappingName")) < 0) {
														strbuf.append("missing:reportManagement-MappingName->'/'"+source.getString("sourceMappingName")+".map MappingID->"+(source.has("sourceMappingId") ? source.getString("sourceMappingId") : "") + (source.has("sourceMappingName") ? source.getString("sourceMappingName") : "none")+" properties missing,");
													}
												} 
                                        } else if (widgetsArray.getJSONObject(j).has("sourcePath") && widgetsArray.getJSONObject(j).has("sourceName") && widgetsArray.getJSONObject(j).has("sourceType")) {
                                            if (widgetsArray.getJSONObject(j).getString("widgetType").contains("analytic")) {
                                                int sourceId = 0;

                                                source = widgetsArray.getJSONObject(j);
                                                if ("UPLOAD".equalsIgnoreCase(mode)) {
                                                    // Analytics are looked up at the root path "/" with
                                                    // type "ana", ignoring the widget's sourcePath. A
                                                    // result of 0 is treated as not found.
                                                    sourceId = DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getFileIdByNameOrPath("ANALYTIC", "/", source.getString("sourceName"), "ana", owner);
                                                } else {
                                                    // SCHEDULE trusts the stored id. A non-numeric
                                                    // sourceId throws NumberFormatException outside the
                                                    // inner try, so the outer catch ends the whole call.
                                                    sourceId = Integer.valueOf(source.getString("sourceId"));

                                                }
                                                if (sourceId == 0) {
                                                    missingAnalytics += "analytic-" + source.getString("sourceName") + ".ana, ";
                                                }
                                                // The DAO path is appended directly after the tenant
                                                // name, so it has to begin with a separator. For
                                                // example, "/repo" + "/" + "t1" + "/u/a/sales.ana"
                                                // gives "/repo/t1/u/a/sales.ana".
                                                filePath = AppConfig.REPOSITORYLOCATION_PATH +"/" +tenantName+ DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getAbsoluteFilePath(sourceId);

                                                // When the analytic file is not on disk, the widget
                                                // is left as it was and nothing is added to the
                                                // returned messages.
                                                if (Paths.get(filePath).toFile().exists()) {
                                                String filename = Paths.get(filePath).getFileName().toString();

                                                // Every failure inside this analytic's processing is
                                                // logged and swallowed. The widget keeps whatever
                                                // had already been written into it, and no message
                                                // is added.
                                                try {
                                                    escapedjson = new String(Files.readAllBytes(Paths.get(filePath)));

                                                    JSONObject analyticObj = new JSONObject(escapedjson);
                                                    int dataSourceId = 0;
                                                    if ("UPLOAD".equalsIgnoreCase(mode)) {
                                                        // datasetName is read with get().toString(), so a
                                                        // numeric name is accepted as well. Path and type
                                                        // fall back to "/" and "ds".
                                                        dataSourceId = DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getFileIdByNameOrPath("DATASETS", source.getJSONObject("dataSetDetails").has("datasetPath") ? source.getJSONObject("dataSetDetails").getString("datasetPath") : "/", source.getJSONObject("dataSetDetails").get("datasetName").toString(), source.getJSONObject("dataSetDetails").has("datasetType") ? source.getJSONObject("dataSetDetails").getString("datasetType") : "ds", owner);


                                                    } else {
                                                        // SCHEDULE uses the stored datasetId as it is. It
                                                        // must be numeric, or the inner catch logs the
                                                        // failure and the analytic is skipped.
                                                        dataSourceId = Integer.valueOf(source.getJSONObject("dataSetDetails").get("datasetId").toString());

                                                    }
                                                    if (dataSourceId == 0) {

                                                        missingAnalytics += "analytic-" + (source.getJSONObject("dataSetDetails").has("datasetPath") ?  source.getJSONObject("dataSetDetails").getString("datasetPath") : "/") + source.getJSONObject("dataSetDetails").get("datasetName").toString() + ".ds, ";
                                                    }
                                                    if ("UPLOAD".equalsIgnoreCase(mode)) {
                                                        if (sourceId > 0 && dataSourceId > 0) {

                                                            // The analytic file on disk is rewritten only when
                                                            // its stored dataset id differs from the resolved
                                                            // one and its datasetOwner equals the uploading
                                                            // owner. Analytics of other owners keep their stored
                                                            // id. TRUNCATE_EXISTING replaces the whole file
                                                            // rather than overlaying it.
                                                            if (!String.valueOf(dataSourceId).equals(analyticObj.getJSONObject("datasetDetails").getString("datasetId")) && owner.equals(analyticObj.getString("datasetOwner"))) {
                                                                analyticObj.getJSONObject("datasetDetails").put("datasetId", String.valueOf(dataSourceId));
                                                                Files.write(Paths.get(filePath), analyticObj.toString().getBytes("utf-8"), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                                                            }
                                                            // Both old ids are read from the widget before the
                                                            // puts further down replace them, so these entries
                                                            // must stay ahead of those writes. For example, a
                                                            // widget sourceId "17" resolved to 305 gives the
                                                            // entry "17" -> "305".
                                                            artifactsMapping.put(source.get("sourceId").toString(), String.valueOf(sourceId));

                                                            artifactsMapping.put(source.getJSONObject("dataSetDetails").get("datasetId").toString(), String.valueOf(dataSourceId));


                                                            // The ids are stored as strings here, while the
                                                            // other branches store ints, so sourceId can have
                                                            // either type in the result.
                                                            widgetTabsArray.getJSONObject(i).getJSONArray("widgetList").getJSONObject(j).put("sourceId", String.valueOf(sourceId));


                                                            // The owner is taken from the stored file record
                                                            // fetched with "SYSTEM", not from the owner
                                                            // argument.
                                                            widgetTabsArray.getJSONObject(i).getJSONArray("widgetList").getJSONObject(j).put("sourceOwner", DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getFileById(sourceId,"SYSTEM").getOwner());

                                                            widgetTabsArray.getJSONObject(i).getJSONArray("widgetList").getJSONObject(j).getJSONObject("dataSetDetails").put("datasetId", String.valueOf(dataSourceId));

                                                            widgetTabsArray.getJSONObject(i).getJSONArray("widgetList").getJSONObject(j).getJSONObject("dataSetDetails").put("datasetOwner", DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getFileById(dataSourceId,"SYSTEM").getOwner());

                                                        }
                                                    } else if ("SCHEDULE".equalsIgnoreCase(mode)) {

                                                        // Reads the dataset behind the resolved dataset id.
                                                        // For a ParameterDataset, the values supplied for
                                                        // this widget, keyed by its widgetId, are attached;
                                                        // params must then be non-null.
                                                        Map dataset = new DatasetPreviewer().readDataset(AppConfig.REPOSITORYLOCATION_PATH +"/"+ tenantName +DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getAbsoluteFilePath(dataSourceId));                                    
                                                        if (dataset.containsKey("type") && "ParameterDataset".equalsIgnoreCase(dataset.get("type").toString())) {
                                                            dataset.put("paramValues", params.get(source.getString("widgetId")));
                                                        }
                                                        // A fresh empty list, so the cached analytic is
                                                        // flagged as cached and carries no rows. The null
                                                        // check below always passes.
                                                        List<Object> cacheData = new ArrayList<>();
                                                        if (cacheData != null) {

                                                            try {
                                                                // Marks the analytic for the cached run and attaches
                                                                // the dataset's metaData and hierarchies when
                                                                // present. A failure here is logged, and the version
                                                                // is still created below.
                                                                analyticObj.put("analyticCacheFlag", true);

                                                                analyticObj.put("cacheData", cacheData);
                                                                analyticObj.put("type", "analytic");

                                                                if (dataset.containsKey("metaData")) {
                                                                    analyticObj.getJSONObject("datasetDetails").put("metaData", dataset.get("metaData"));
                                                                }

                                                                if (dataset.containsKey("hierarchies")) {
                                                                    analyticObj.getJSONObject("datasetDetails").put("hierarchies", dataset.get("hierarchies"));
                                                                }
                                                            } catch (Exception e) {
                                                            	AppLogger.log(0,2, ReportExecutionJob.class, e.getMessage(), e);
                                                            }

                                                            // The category argument always evaluates to
                                                            // "ANALYTIC" and the folder argument to "/" + owner.
                                                            // The version name is the analytic's file name
                                                            // without its extension. A name with no dot makes
                                                            // substring throw, which the catch around this
                                                            // analytic only logs.
                                                            final int fileVersionId = FileCreator.createFileVersion("ana".equalsIgnoreCase("ana") ? "ANALYTIC" : "DASHBOARD", "/", owner, filename.substring(0, filename.lastIndexOf(".")), "analytic", "PVT", null, null == null ? "/" + owner : null, userName, tenantName);
                                                            widgetTabsArray.getJSONObject(i).getJSONArray("widgetList").getJSONObject(j).put("sourceId", fileVersionId);
                                                            if (fileVersionId > 0) {
                                                                // The cached copy has to carry the new version id.
                                                                // The original id is set aside, the copy is written,
                                                                // and then the id is put back. Next, type,
                                                                // cacheData, metaData and hierarchies are removed
                                                                // again, so the source analytic written at the end
                                                                // keeps only analyticCacheFlag, analyticsId and
                                                                // outputName beyond what it had before.
                                                                Object id = null;
                                                                if (analyticObj.has("id")) {
                                                                    id = analyticObj.get("id");
                                                                }

                                                                analyticObj.put("id", fileVersionId);
                                                                // The cached copy path is built from the repository,
                                                                // tenant, owner, the ANALYTIC category folder, and
                                                                // then the base name with the extension .analytic.
                                                                // For filename "sales.ana" the file is
                                                                // "sales.analytic". The copy is written before the
                                                                // id is restored; moving the restore above this line
                                                                // would save the old id into the copy.
                                                                Files.write(Paths.get(AppConfig.REPOSITORYLOCATION_PATH +"/" + tenantName+"/" + owner +  AppConfig.getCategory("ANALYTIC") + "/" +  filename.substring(0, filename.lastIndexOf(".")) + ".analytic"), analyticObj.toString().getBytes("utf-8"), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                                                                if (id != null) {
                                                                    analyticObj.put("id", id);
                                                                }

                                                                if (analyticObj.has("type")) {
                                                                    analyticObj.remove("type");
                                                                }
                                                                if (analyticObj.has("cacheData")) {
                                                                    analyticObj.remove("cacheData");
                                                                }

                                                                if (analyticObj.getJSONObject("datasetDetails").has("metaData")) {
                                                                    analyticObj.getJSONObject("datasetDetails").remove("metaData");
                                                                }

                                                                if (analyticObj.getJSONObject("datasetDetails").has("hierarchies")) {
                                                                    analyticObj.getJSONObject("datasetDetails").remove("hierarchies");
                                                                }

                                                                try {
                                                                    // The source analytic records the id of the cached
                                                                    // version and the base name used for it. A
                                                                    // JSONException from these puts is ignored.
                                                                    analyticObj.put("analyticsId", fileVersionId);
                                                                    analyticObj.put("outputName", filename.substring(0, filename.lastIndexOf(".")));
                                                                } catch (JSONException e) {
                                                                }

                                                                try {
                                                                    // Writes the source analytic back in place. A
                                                                    // failure is logged, and the widget still points at
                                                                    // the new version.
                                                                    Files.write(Paths.get(filePath), analyticObj.toString().getBytes("utf-8"), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

                                                                } catch (Exception e1) {
                                                                	AppLogger.log(0,2, ReportExecutionJob.class, e1.getMessage(), e1);
                                                                }
                                                            }
                                                        }
                                                    }

                                                } catch (Exception e) {
                                                	AppLogger.log(0,2, ConditionUtils.class, e.getMessage(), e);
                                                }
                                                }




                                            } else if (!widgetsArray.getJSONObject(j).getString("widgetType").equalsIgnoreCase("filter")) {
                                                source = widgetsArray.getJSONObject(j);

                                                // Dispatches on sourceType, compared
                                                // case-insensitively.
                                                if ("ds".equalsIgnoreCase(source.getString("sourceType"))) {

                                                    if ("UPLOAD".equalsIgnoreCase(mode)) {
                                                        // Looked up by path and name with the fixed type
                                                        // "ds".
                                                        temp = DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getFileIdByNameOrPath("DATASETS", source.has("sourcePath") ? source.getString("sourcePath") : "/", source.getString("sourceName"), "ds", owner);
                                                        if (temp == 0) {
                                                        	AppLogger.log(0,2, ConditionUtils.class, "ModifyDashboard: Record not found in application metadata for details (Owner=" + owner + ",Category=DATASETS,Path=" + (source.has("sourcePath") ? source.getString("sourcePath") : "/") + ",Name=" + source.getString("sourceName") + ",Type=ds) in dashboard for:tabName=" + widgetTabsArray.getJSONObject(i).get("tabName") + ",widgetId=" + (widgetsArray.getJSONObject(j).has("widgetId") ? widgetsArray.getJSONObject(j).get("widgetId") : "") + ",widgetName=" + (widgetsArray.getJSONObject(j).has("widgetName") ? widgetsArray.getJSONObject(j).get("widgetName") : ""), null);
                                                            if(strbuf.indexOf(source.getString("sourceName")+".ds") < 0) {
                                                            	strbuf.append("missing:"+source.getString("widgetType")+"-"+(source.has("sourcePath") ? source.getString("sourcePath") : "/")+source.getString("sourceName")+".ds \n");
                                                            }
                                                        }
                                                    } else if ("SCHEDULE".equalsIgnoreCase(mode)) {

                                                        try {
                                                            // SCHEDULE only blanks the widget's data and
                                                            // refreshes its metaData and hierarchies. The stored
                                                            // sourceId must be numeric. Any failure is logged
                                                            // and also appended to the messages, which turns the
                                                            // whole call into a message return.
                                                            Map dataset = new DatasetPreviewer().readDataset(AppConfig.REPOSITORYLOCATION_PATH +"/"+ tenantName +DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getAbsoluteFilePath(Integer.valueOf(source.getString("sourceId"))));

                                                            if (dataset.containsKey("type") && "ParameterDataset".equalsIgnoreCase(dataset.get("type").toString())) {
                                                                dataset.put("paramValues", params.get(source.getString("widgetId")));
                                                            }

                                                            widgetTabsArray.getJSONObject(i).getJSONArray("widgetList").getJSONObject(j).put("data", "");
                                                            if (dataset.containsKey("metaData")) {
                                                                widgetTabsArray.getJSONObject(i).getJSONArray("widgetList").getJSONObject(j).put("metaData", dataset.get("metaData"));
                                                            }
                                                            if (dataset.containsKey("hierarchies")) {
                                                                widgetTabsArray.getJSONObject(i).getJSONArray("widgetList").getJSONObject(j).put("hierarchies", dataset.get("hierarchies"));
                                                            }
                                                        } catch (Exception e) {
                                                        	AppLogger.log(0,2, ConditionUtils.class, e.getMessage(), e);
                                                            strbuf.append(""+e.getMessage()+"\n");
                                                        }



                                                    }

                                                } else if ("cds".equalsIgnoreCase(source.getString("sourceType"))) {

                                                    if ("UPLOAD".equalsIgnoreCase(mode)) {

                                                        // Looked up by path and name with the fixed type
                                                        // "cds". SCHEDULE does nothing for cds widgets.
                                                        temp = DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getFileIdByNameOrPath("DATASETS", source.has("sourcePath") ? source.getString("sourcePath") : "/", source.getString("sourceName"), "cds", owner);
                                                        if (temp == 0) {
                                                        	AppLogger.log(0,2, ConditionUtils.class, "ModifyDashboard: Record not found in application metadata for details (Owner=" + owner + ",Category=DATASETS,Path=" + (source.has("sourcePath") ? source.getString("sourcePath") : "/") + ",Name=" + source.getString("sourceName") + ",Type=cds) in dashboard for:tabName=" + widgetTabsArray.getJSONObject(i).get("tabName") + ",widgetId=" + (widgetsArray.getJSONObject(j).has("widgetId") ? widgetsArray.getJSONObject(j).get("widgetId") : "") + ",widgetName=" + (widgetsArray.getJSONObject(j).has("widgetName") ? widgetsArray.getJSONObject(j).get("widgetName") : ""), null);
                                                           
                                                            if(strbuf.indexOf(source.getString("sourceName")+".cds") < 0) {
                                                            	  strbuf.append("missing:"+source.getString("widgetType")+"-"+(source.has("sourcePath") ? source.getString("sourcePath") : "/")+source.getString("sourceName")+".cds ");
                                                            }
                                                        }
                                                    } else if ("SCHEDULE".equalsIgnoreCase(mode)) {
                                                    }

                                                } else if ("rptdesign".equalsIgnoreCase(source.getString("sourceType"))) {

                                                    if ("UPLOAD".equalsIgnoreCase(mode)) {
                                                        // Looked up by path and name with the fixed type
                                                        // "rptdesign".
                                                        temp = DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getFileIdByNameOrPath("REPORTS", source.has("sourcePath") ? source.getString("sourcePath") : "/", source.getString("sourceName"), "rptdesign", owner);
                                                        if (temp == 0) {
                                                        	AppLogger.log(0,2, ConditionUtils.class, "ModifyDashboard: Record not found in application metadata for details (Owner=" + owner + ",Category=REPORTS,Path=" + (source.has("sourcePath") ? source.getString("sourcePath") : "/") + ",Name=" + source.getString("sourceName") + ",Type=rptdesign) in dashboard for:tabName=" + widgetTabsArray.getJSONObject(i).get("tabName") + ",widgetId=" + (widgetsArray.getJSONObject(j).has("widgetId") ? widgetsArray.getJSONObject(j).get("widgetId") : "") + ",widgetName=" + (widgetsArray.getJSONObject(j).has("widgetName") ? widgetsArray.getJSONObject(j).get("widgetName") : ""), null);
                                                            if(strbuf.indexOf(source.getString("sourceName")+".rptdesign") < 0) {
                                                            	  strbuf.append("missing:report-"+(source.has("sourcePath") ? source.getString("sourcePath") : "/")+source.getString("sourceName")+".rptdesign \n");
                                                            }
                                                        }
                                                    } else if ("SCHEDULE".equalsIgnoreCase(mode)) {

                                                        // The design is resolved from the widget's stored
                                                        // sourceId and appended after the tenant, as for
                                                        // analytics.
                                                        filePath = AppConfig.REPOSITORYLOCATION_PATH +"/" + tenantName +DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getAbsoluteFilePath(Integer.valueOf(source.getString("sourceId")));

                                                        // Base name without the extension; for example
                                                        // "sales.rptdesign" gives "sales". A file name
                                                        // without a dot makes substring throw. That happens
                                                        // outside the try below, so the outer catch ends the
                                                        // call.
                                                        String filenameWithOutExt = Paths.get(filePath).getFileName().toString().substring(0, Paths.get(filePath).getFileName().toString().lastIndexOf("."));
                                                        IReportRunnable design = null;
                                                        // One runner per layer. It is created for the first
                                                        // BIRT widget, reused by later ones in the same
                                                        // layer, and starts as null again in the next layer.
                                                        if (reportRunner == null) {
                                                            reportRunner = new BirtReportRunner(userName, tenantName);
                                                        }
                                                        try {
                                                            // A failed open ends the whole call with a message.
                                                            // No output version has been created yet at this
                                                            // point.
                                                            design = reportRunner.openDesign(filePath);
                                                        }
                                                        catch (NumberFormatException e) {
                                                        	AppLogger.log(0,2, ConditionUtils.class, e.getMessage(), e);
                                                            return "invalid-Report (rptdesign) schedule excecution fails";
                                                        }
                                                        catch (EngineException e) {
                                                        	AppLogger.log(0,2, ConditionUtils.class, e.getMessage(), e);
                                                            return "missing-Report (rptdesign) schedule excecution fails";
                                                        }
                                                        try {

                                                            // The output entry is created before the run so its
                                                            // id is known. The rendered document goes to
                                                            // Output/Temp under the owner's REPORTS folder, with
                                                            // the design's base name.
                                                            temp = FileCreator.createFileVersion("REPORTS", "/Output/Temp/", owner, filenameWithOutExt, "rptdocument", "PVT", null, "/" + owner, userName, tenantName);


                                                            // Parameters are built only when params holds an
                                                            // entry for this widgetId; otherwise the run gets
                                                            // null parameters.
                                                            IRunTask task = reportRunner.createRunTask(design, (params != null && params.containsKey(source.getString("widgetId"))) ? new ReportRenderer2(userName,tenantName).buildParameters(BirtEngineManager.getInstance().getReportEngine(userName,tenantName), design, (Map) params.get(source.getString("widgetId")),userName,tenantName) : null, AppConfig.REPOSITORYLOCATION_PATH +"/" + tenantName+"/" + owner +  AppConfig.getCategory("REPORTS") + "/Output/Temp/" + filenameWithOutExt + ".rptdocument");
                                                            task.run();
                                                            task.close();

                                                            // From here on the widget points at the rendered
                                                            // rptdocument instead of the design.
                                                            widgetTabsArray.getJSONObject(i).getJSONArray("widgetList").getJSONObject(j).put("sourceType", "rptdocument");
                                                            widgetTabsArray.getJSONObject(i).getJSONArray("widgetList").getJSONObject(j).put("sourceId", String.valueOf(temp));

                                                        } catch (Exception e) {
                                                        	// When a version was created, it is deleted again;
                                                        	// the whole call then ends with the error message.
                                                        	AppLogger.log(0,2, ConditionUtils.class, e.getMessage(), e);
                                                            if(temp > 0) {
                                                                Map<String, Object> deleteKeys = new HashMap<>();
                                                                deleteKeys.put("deleteAllFlag", false);
                                                                deleteKeys.put("ids", Arrays.asList(temp));
                                                                ((FileFolderService) SpringContextHolder.getBean("f")).deleteFiles(deleteKeys,owner,userName,tenantName);
                                                            }
                                                            return "invalid:-(rptdesign) report fails-"+e.getMessage();
                                                        }
                                                    }

                                                } else if ("jasper".equalsIgnoreCase(source.getString("sourceType")) || "jrxml".equalsIgnoreCase(source.getString("sourceType"))) {
                                                    if ("UPLOAD".equalsIgnoreCase(mode)) {
                                                        // The report is tried first as a compiled jasper and
                                                        // then as a jrxml. An id below 1 counts as not found
                                                        // for both.
                                                        temp = DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getFileIdByNameOrPath("REPORTS", source.has("sourcePath") ? source.getString("sourcePath") : "/", source.getString("sourceName"), "jasper", owner);
                                                        if (temp < 1) {
                                                            temp = DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getFileIdByNameOrPath("REPORTS", source.has("sourcePath") ? source.getString("sourcePath") : "/", source.getString("sourceName"), "jrxml", owner);
                                                        }
                                                        if (temp < 1) {

                                                        	AppLogger.log(0,2, ConditionUtils.class, "ModifyDashboard: Record not found in application metadata for details (Owner=" + owner + ",Category=REPORTS,Path=" + (source.has("sourcePath") ? source.getString("sourcePath") : "/") + ",Name=" + source.getString("sourceName") + ",Type=" +  source.getString("sourceType") + ") in dashboard for:tabName=" + widgetTabsArray.getJSONObject(i).get("tabName") + ",widgetId=" + (widgetsArray.getJSONObject(j).has("widgetId") ? widgetsArray.getJSONObject(j).get("widgetId") : "") + ",widgetName=" + (widgetsArray.getJSONObject(j).has("widgetName") ? widgetsArray.getJSONObject(j).get("widgetName") : ""), null);
                                                            if(strbuf.indexOf(source.getString("sourceName")) < 0) {
                                                            	strbuf.append("missing:report-(jasper)->"+(source.has("sourcePath") ? source.getString("sourcePath") : "/")+source.getString("sourceName")+"."+source.getString("sourceType"));
                                                            }
                                                        }
                                                    } else if ("SCHEDULE".equalsIgnoreCase(mode)) {

                                                        filePath = AppConfig.REPOSITORYLOCATION_PATH +"/" + tenantName +DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getAbsoluteFilePath(Integer.valueOf(source.getString("sourceId")));

                                                        String filenameWithOutExt = Paths.get(filePath).getFileName().toString().substring(0, Paths.get(filePath).getFileName().toString().lastIndexOf("."));

                                                        try {

                                                            temp = FileCreator.createFileVersion("REPORTS", "/Output/Temp/", owner, filenameWithOutExt, "phtml", "PVT", null, "/" + owner, userName, tenantName);


                                                            // Renders to phtml under Output/Temp in the owner's
                                                            // REPORTS folder, with no parameters. The widget
                                                            // then points at that output.
                                                            runJasperReport(source.getString("sourceId"), filePath, AppConfig.REPOSITORYLOCATION_PATH +"/" + tenantName+"/" + owner +  AppConfig.getCategory("REPORTS") + "/Output/Temp/" + filenameWithOutExt + ".phtml", "phtml", (List) null, userName, tenantName);

                                                            widgetTabsArray.getJSONObject(i).getJSONArray("widgetList").getJSONObject(j).put("sourceType", "phtml");
                                                            widgetTabsArray.getJSONObject(i).getJSONArray("widgetList").getJSONObject(j).put("sourceId", String.valueOf(temp));

                                                        } catch (Exception e) {
                                                        	AppLogger.log(0,2, ConditionUtils.class, e.getMessage(), e);
                                                            // The created version is deleted. The call returns
                                                            // only when the source name has not been reported
                                                            // yet; otherwise the loop goes on with the next
                                                            // widget. A failure with no created version is only
                                                            // logged.
                                                            if(temp > 0) {
                                                                Map<String, Object> deleteKeys = new HashMap<>();
                                                                deleteKeys.put("deleteAllFlag", false);
                                                                deleteKeys.put("ids", Arrays.asList(temp));
                                                                ((FileFolderService) SpringContextHolder.getBean("f")).deleteFiles(deleteKeys,owner,userName,tenantName);

                                                                if(strbuf.indexOf(source.getString("sourceName")) < 0) {
                                                                	return "invalid:Report-(jasper) fails "+e.getMessage();
                                                                }
                                                            }
                                                        }

                                                    }



                                                } else if ("prpt".equalsIgnoreCase(source.getString("sourceType"))) {

                                                    if ("UPLOAD".equalsIgnoreCase(mode)) {
                                                        temp = DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getFileIdByNameOrPath("REPORTS", source.has("sourcePath") ? source.getString("sourcePath") : "/", source.getString("sourceName"), "prpt", owner);
                                                        if (temp == 0) {
                                                        	AppLogger.log(0,2, ConditionUtils.class, "ModifyDashboard: Record not found in application metadata for details (Owner=" + owner + ",Category=REPORTS,Path=" + (source.has("sourcePath") ? source.getString("sourcePath") : "/") + ",Name=" + source.getString("sourceName") + ",Type=prpt) in dashboard for:tabName=" + widgetTabsArray.getJSONObject(i).get("tabName") + ",widgetId=" + (widgetsArray.getJSONObject(j).has("widgetId") ? widgetsArray.getJSONObject(j).get("widgetId") : "") + ",widgetName=" + (widgetsArray.getJSONObject(j).has("widgetName") ? widgetsArray.getJSONObject(j).get("widgetName") : ""), null);
                                                            
                                                            if(strbuf.indexOf(source.getString("sourceName")+".prpt") < 0) {
                                                            	strbuf.append("missing:report-"+source.getString("sourceName")+".prpt");
                                                            }
                                                        }
                                                    }
                                                    // A plain if rather than else-if. The mode strings
                                                    // exclude each other, so at most one of the two
                                                    // blocks runs.
                                                    if ("SCHEDULE".equalsIgnoreCase(mode)) {

                                                        filePath = AppConfig.REPOSITORYLOCATION_PATH +"/" + tenantName +DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getAbsoluteFilePath(Integer.valueOf(source.getString("sourceId")));

                                                        String filenameWithOutExt = Paths.get(filePath).getFileName().toString().substring(0, Paths.get(filePath).getFileName().toString().lastIndexOf("."));

                                                        try {
                                                            temp = FileCreator.createFileVersion("REPORTS", "/Output/Temp/", owner, filenameWithOutExt, "prptdocument", "PVT", null, "/" + owner, userName, tenantName);

                                                            // Renders to prptdocument under Output/Temp with no
                                                            // parameters.
                                                            runPentahoReport(source.getString("sourceId"), filePath, AppConfig.REPOSITORYLOCATION_PATH +"/" + tenantName+"/" + owner +  AppConfig.getCategory("REPORTS") + "/Output/Temp/" + filenameWithOutExt + ".prptdocument", "prptdocument", null);

                                                            widgetTabsArray.getJSONObject(i).getJSONArray("widgetList").getJSONObject(j).put("sourceType", "prptdocument");

                                                            widgetTabsArray.getJSONObject(i).getJSONArray("widgetList").getJSONObject(j).put("sourceId", String.valueOf(temp));

                                                        } catch (Exception e) {
                                                        	AppLogger.log(0,2, ConditionUtils.class, e.getMessage(), e);
                                                            // Returns only when a version had been created.
                                                            // Otherwise the failure is logged and the widget
                                                            // keeps its prpt source.
                                                            if(temp > 0) {
                                                                Map<String, Object> deleteKeys = new HashMap<>();
                                                                deleteKeys.put("deleteAllFlag", false);
                                                                deleteKeys.put("ids", Arrays.asList(temp));
                                                                ((FileFolderService) SpringContextHolder.getBean("f")).deleteFiles(deleteKeys,owner,userName,tenantName);

                                                                return "invalid:report (prpt) fails "+e.getMessage();

                                                            }
                                                        }

                                                    }
                                                } else if (Arrays.asList("prptdocument", "rptdocument", "phtml").contains(source.getString("sourceType"))) {

                                                    if ("UPLOAD".equalsIgnoreCase(mode)) {
                                                        temp = DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getFileIdByNameOrPath("REPORTS", source.has("sourcePath") ? source.getString("sourcePath") : "/", source.getString("sourceName"), source.getString("sourceType"), owner);
                                                        if (temp == 0) {
                                                        	AppLogger.log(0,2, ConditionUtils.class, "ModifyDashboard: Record not found in application metadata for details (Owner=" + owner + ",Category=REPORTS,Path=" + (source.has("sourcePath") ? source.getString("sourcePath") : "/") + ",Name=" + source.getString("sourceName") + ",Type=" + source.getString("sourceType") + ") in dashboard for:tabName=" + widgetTabsArray.getJSONObject(i).get("tabName") + ",widgetId=" + (widgetsArray.getJSONObject(j).has("widgetId") ? widgetsArray.getJSONObject(j).get("widgetId") : "") + ",widgetName=" + (widgetsArray.getJSONObject(j).has("widgetName") ? widgetsArray.getJSONObject(j).get("widgetName") : ""), null);
                                                            if(strbuf.indexOf(source.getString("sourceName") +"."+source.getString("sourceType")) < 0) {
                                                            strbuf.append("missing:"+(source.has("sourcePath") ? source.getString("sourcePath") : "/")+source.getString("sourceName")+"."+source.getString("sourceType"));
                                                            }
                                                        }
                                                    }


                                                } else {
                                                    // unsupported type

                                                }

                                                // Remaps the widget with whatever id the type branch
                                                // left in temp. The old sourceId is read as the key
                                                // before the put below overwrites it. Swapping these
                                                // two lines would map the new id to itself.
                                                if ("UPLOAD".equalsIgnoreCase(mode)) {
                                                    if (temp > 0) {
                                                        artifactsMapping.put(widgetTabsArray.getJSONObject(i).getJSONArray("widgetList").getJSONObject(j).get("sourceId").toString(), String.valueOf(temp));


                                                        widgetTabsArray.getJSONObject(i).getJSONArray("widgetList").getJSONObject(j).put("sourceId", temp);

                                                    }
                                                }

                                            } else {
                                                // Appended without a duplicate check, once for every
                                                // widget that lacks one of the three keys.
                                                AppLogger.log(0,2, ConditionUtils.class, "Invalid dashboard:" + fileName + ". \"sourcePath\" or \"sourceName\" or \"sourceType\"  not found for:tabName=" + widgetTabsArray.getJSONObject(i).get("tabName") + ",widgetId=" + (widgetsArray.getJSONObject(j).has("widgetId") ? widgetsArray.getJSONObject(j).get("widgetId") : "") + ",widgetName=" + (widgetsArray.getJSONObject(j).has("widgetName") ? widgetsArray.getJSONObject(j).get("widgetName") : ""), null);
                                                strbuf.append("missing:\"sourcePath\" or \"sourceName\" or \"sourceType\"  not found for:tabName=" + widgetTabsArray.getJSONObject(i).get("tabName") + ",widgetId=" + (widgetsArray.getJSONObject(j).has("widgetId") ? widgetsArray.getJSONObject(j).get("widgetId") : "") + ",widgetName=" + (widgetsArray.getJSONObject(j).has("widgetName") ? widgetsArray.getJSONObject(j).get("widgetName") : ""));

                                            }
                                        }

                                    } else {

                                    	// The duplicate check uses only the fixed text, so the
                                    	// result names only the first tab that holds a widget
                                    	// without widgetType.
                                    	AppLogger.log(0,2, ConditionUtils.class, "Invalid dashboard:" + fileName + ". widgetType not found for:tabName=" + widgetTabsArray.getJSONObject(i).get("tabName") + ",widgetId=" + (widgetsArray.getJSONObject(j).has("widgetId") ? widgetsArray.getJSONObject(j).get("widgetId") : "") + ",widgetName=" + (widgetsArray.getJSONObject(j).has("widgetName") ? widgetsArray.getJSONObject(j).get("widgetName") : ""), null);
                                        if (strbuf.indexOf("widgetType property not found in tab Named") < 0) {
                                        	strbuf.append("missig:widgetType property not found in tab Named="+(widgetTabsArray.getJSONObject(i).get("tabName"))+"");
                                        }
                                    }
                                }
                            }
                        }

                    } else {
                        // A layer with no tabs, or an empty tabs array, ends the call at once.
                        // Messages gathered for earlier layers are dropped and only this message
                        // is returned.
                        AppLogger.log(0,2, ConditionUtils.class, fileName + ": invalid dashboard contents,doesn't contains tabs", null);
                        return "invalid contents: dashboard doesn't contains any tabs";
                    }
                    
                    // Filters sit on the top-level object but are walked inside the layer loop.
                    // They are processed once per layer, and their lookups and writes repeat for
                    // each layer.
                    if(jsonObj.has("filters") && jsonObj.getJSONArray("filters").length() > 0) {
                    	JSONArray filters = jsonObj.getJSONArray("filters");
                    	for(int i =0;i<filters.length();i++) {
                    		JSONObject filterObject = filters.getJSONObject(i);
                    		if(filterObject.has("filterProperties")) {
                    			// Only dataset-backed filters are checked. A filter without
                    			// filterFrom, or with any other value, passes untouched and
                    			// unreported.
                    			if(filterObject.getJSONObject("filterProperties").has("filterFrom") && "dataset".equalsIgnoreCase(filterObject.getJSONObject("filterProperties").getString("filterFrom"))) {
                    				if(filterObject.has("filterSource")) {
                                      if (filterObject.getJSONObject("filterSource").has("sourcePath") && filterObject.getJSONObject("filterSource").has("sourceType") && filterObject.getJSONObject("filterSource").has("sourceName")) {
                                        if ("ds".equalsIgnoreCase(filterObject.getJSONObject("filterSource").getString("sourceType"))) {
                                            if ("UPLOAD".equalsIgnoreCase(mode)) {
                                                temp = DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getFileIdByNameOrPath("DATASETS", filterObject.getJSONObject("filterSource").has("sourcePath") ? filterObject.getJSONObject("filterSource").getString("sourcePath") : "/",
                                                        filterObject.getJSONObject("filterSource").getString("sourceName"), "ds", owner);
                                                if (temp > 0) {
                                                    // The old sourceId of filterSource is read as the
                                                    // key before the put below replaces it. The entry
                                                    // then feeds the layer's artifacts rewrite.
                                                    artifactsMapping.put(jsonObj.getJSONArray("filters").getJSONObject(i).getJSONObject("filterSource").get("sourceId").toString(), String.valueOf(temp));


                                                    jsonObj.getJSONArray("filters").getJSONObject(i).getJSONObject("filterSource").put("sourceId", temp);
                                                    if(!filterObject.getJSONObject("filterSource").has("sourcePath")) {
                                                    	jsonObj.getJSONArray("filters").getJSONObject(i).getJSONObject("filterSource").put("sourcePath","/");
                                                    }

                                                } else {
                                                	AppLogger.log(0,2, ConditionUtils.class, "ModifyDashboard: Record not found in application metadata for details (Owner=" + owner + ",Category=DATASETS,Path=" + (filterObject.getJSONObject("filterSource").has("sourcePath") ? filterObject.getJSONObject("filterSource").getString("sourcePath") : "/") + ",Name=" + filterObject.getJSONObject("filterSource").getString("sourceName") + ",Type=ds) in dashboard for filter filterName=" + (filterObject.has("filterName") ? filterObject.get("filterName") : ""), null);
                                                     if(strbuf.indexOf(filterObject.getJSONObject("filterSource").getString("sourceName")+".ds") < 0) {
                                                     strbuf.append("missing:filter-"+(filterObject.getJSONObject("filterSource").has("sourcePath") ? filterObject.getJSONObject("filterSource").getString("sourcePath") : "/")+filterObject.getJSONObject("filterSource").getString("sourceName")+".ds ,");
                                                     }
                                                }
                                            } else if ("SCHEDULE".equalsIgnoreCase(mode)) {
                                    

                                                try {
                                                    // In SCHEDULE the id is read from the filter object
                                                    // itself, not from filterSource. Parameter values
                                                    // are keyed by filterName instead of a widget id.
                                                    Map dataset = new DatasetPreviewer().readDataset(AppConfig.REPOSITORYLOCATION_PATH +"/"+ tenantName +DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getAbsoluteFilePath(Integer.valueOf(filterObject.getString("sourceId"))));

                                                    if (dataset.containsKey("type") && "ParameterDataset".equalsIgnoreCase(dataset.get("type").toString())) {
                                                        dataset.put("paramValues", params.get(filterObject.getString("filterName")));
                                                    }

                                                    jsonObj.getJSONArray("filters").getJSONObject(i).put("data", "");
                                                    if (dataset.containsKey("metaData")) {
                                                        jsonObj.getJSONArray("filters").getJSONObject(i).put("metaData", dataset.get("metaData"));
                                                    }

                                                    if (dataset.containsKey("hierarchies")) {
                                                        jsonObj.getJSONArray("filters").getJSONObject(i).put("hierarchies", dataset.get("hierarchies"));
                                                    }

                                                } catch (Exception e) {
                                                	AppLogger.log(0,2, ConditionUtils.class, e.getMessage(), e);
                                                    // Any failure while preparing a filter ends the
                                                    // whole call. The ds widget branch differs: there
                                                    // the error is only appended and the loop continues.
                                                    return "missing:filters schedule excecution fails";
                                                }



                                            }

                                        }

                                        // A separate if; a source cannot be both ds and cds, so
                                        // this does not run twice.
                                        if ("cds".equalsIgnoreCase(filterObject.getJSONObject("filterSource").getString("sourceType"))) {
                                            if ("UPLOAD".equalsIgnoreCase(mode)) {
                                                temp = DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName,tenantName).getFileIdByNameOrPath("DATASETS", filterObject.getJSONObject("filterSource").has("sourcePath") ? filterObject.getJSONObject("filterSource").getString("sourcePath") : "/",
                                                        filterObject.getJSONObject("filterSource").getString("sourceName"), "cds", owner);
                                                if (temp > 0) {
                                                    artifactsMapping.put(jsonObj.getJSONArray("filters").getJSONObject(i).getJSONObject("filterSource").get("sourceId").toString(), String.valueOf(temp));


                                                    jsonObj.getJSONArray("filters").getJSONObject(i).getJSONObject("filterSource").put("sourceId", temp);
                                                    if(!filterObject.getJSONObject("filterSource").has("sourcePath")) {
                                                    	jsonObj.getJSONArray("filters").getJSONObject(i).getJSONObject("filterSource").put("sourcePath","/");
                                                    }

                                                } else {
                                                	AppLogger.log(0,2, ConditionUtils.class, "ModifyDashboard: Record not found in application metadata for details (Owner=" + owner + ",Category=DATASETS,Path=" + (filterObject.getJSONObject("filterSource").has("sourcePath") ? filterObject.getJSONObject("filterSource").getString("sourcePath") : "/") + ",Name=" + filterObject.getJSONObject("filterSource").getString("sourceName") + ",Type=cds) in dashboard for filter filterName=" + (filterObject.has("filterName") ? filterObject.get("filterName") : ""), null);
                                                    
                                                if(strbuf.indexOf(filterObject.getJSONObject("filterSource").getString("sourceName")+".cds") < 0) {                                                
                                                    strbuf.append("missing:filter-"+(filterObject.getJSONObject("filterSource").has("sourcePath") ? filterObject.getJSONObject("filterSource").getString("sourcePath") : "/")+filterObject.getJSONObject("filterSource").getString("sourceName")+".cds");
                                                }
                                                }
                                            } else if ("SCHEDULE".equalsIgnoreCase(mode)) {
                                     
                                            }
                                        }

                                      } else {
                                        AppLogger.log(0,2, ConditionUtils.class, "Invalid dashboard:"+ fileName +" \"sourcePath\" or \"sourceName\" or \"sourceType\"  not found for filter filterName="+ (filterObject.has("filterName") ? filterObject.get("filterName") : "") , null);
                                        if (strbuf.indexOf("Filter named "+ (filterObject.has("filterName") ? filterObject.get("filterName") : "")+" missing sourcePath or sourceType or sourceName") < 0) {
                                        	strbuf.append("missing:Filter named "+ (filterObject.has("filterName") ? filterObject.get("filterName") : "")+" missing sourcePath or sourceType or sourceName");
                                        }
                                      }
                                    	
                                    }else {
                                        AppLogger.log(0,2, ConditionUtils.class, "Invalid dashboard:"+ fileName +" \"filterSource\"  not found for filter filterName="+ (filterObject.has("filterName") ? filterObject.get("filterName") : ""), null);
                                        if (strbuf.indexOf("filterSource property in filterProperty not found") < 0) {
                                        	strbuf.append("missing:Filter-> filterSource property in filterProperty not found,");
                                        }
                                    }
                    				
                    			}
                    			
                    		}else {
                    			
                    			AppLogger.log(0,2, ConditionUtils.class, "Invalid dashboard:"+ fileName +" \"filterProperties\"  not found for filter filterName="+ (filterObject.has("filterName") ? filterObject.get("filterName") : "") , null);
                                if (strbuf.indexOf("filterProperties property is not found") < 0) {
                                	strbuf.append("missing:Filter-> filterProperties property is not found ");
                                }
                    			 
                    		}
                    		
                    	}
                    	
                    	
                    }
                    


                    // Rebuilt for each layer. It is filled only in UPLOAD mode, and only when the
                    // layer has an artifacts key; otherwise it stays empty and is still written
                    // back below.
                    final List<Integer> artifactsIds = new ArrayList<>();


                    if ("UPLOAD".equalsIgnoreCase(mode)) {
                        if (layer.has("artifacts")) {
                            // The ids are read from the top-level artifacts array even though the
                            // gate above checks the layer. A layer with its own artifacts key
                            // therefore also needs the top-level key, or getJSONArray throws and
                            // the whole call ends in the outer catch with the invalid message.
                            final JSONArray artifacts = jsonObj.getJSONArray("artifacts");

                            for (int i = 0; i < artifacts.length(); i++) {
                                // Empty strings and JSON null entries are dropped. The org.json
                                // NULL sentinel reports itself equal to a Java null, which is what
                                // the second test relies on. Any other entry must already be an
                                // Integer, or the cast throws and the outer catch ends the call.
                                if (!artifacts.get(i).equals("") && !artifacts.get(i).equals(null)) {
                                    artifactsIds.add((Integer) artifacts.get(i));
                                }
                            }
                            // Applies every old-to-new pair recorded for this layer. Both sides
                            // must parse as ints. For example, artifacts [12, 40] with the mapping
                            // {"12": "305"} become [305, 40]; 40 stays because nothing mapped it.
                            // Every occurrence of an old id is replaced, not just the first.
                            for (Iterator iterator = artifactsMapping.keys(); iterator.hasNext();) {
                                String keys = (String) iterator.next();

                                // A widget whose original id was an empty string records "" as a
                                // key. Skipping it keeps Integer.valueOf from throwing
                                // NumberFormatException on an empty string.
                                if (!keys.equals("")) {
                                    Collections.replaceAll(artifactsIds, Integer.valueOf(keys), Integer.valueOf(artifactsMapping.getString(keys)));
                                    
                                    // Called once per pair, with the layer and both ids as
                                    // strings.
                                    updateDashboardSourceId(layer,keys,artifactsMapping.getString(keys));
                                    
                                }
                            }
                            // The layer's own artifacts are replaced by the list built from the
                            // top-level array.
                            layer.put("artifacts", artifactsIds);
                        }
                    }  
                    
            		jsonObj.getJSONObject("layers").put(layerName, layer);
            		// The top-level artifacts array is overwritten on every layer pass, so after
            		// the loop it holds the list built for whichever layer came last. Layer order
            		// follows the keys iterator of the layers object, which org.json does not tie
            		// to the order in the text. In any mode but UPLOAD the list is never filled,
            		// so the top-level array ends up empty.
            		jsonObj.put("artifacts", artifactsIds);            	
                    
                }                           
                // Any recorded problem wins. The caller gets the accumulated messages instead of
                // JSON, and every rewrite made above is discarded with the parsed object.
                if (strbuf.length() > 0) {
                    return strbuf.toString();
                }
                return jsonObj.toString();
            } else if ("MERGE".equals(category)) {
                return modifyMerge(content,owner,userName,tenantName);
            } else if ("MAPPING".equals(category)) {
                return modifyMapping(content,owner,userName,tenantName);
            } else if ("DATASETS".equals(category)) {

                return modifyDataset(content,owner,userName,tenantName);
            } else if ("ADHOC".equals(category)) {
            	// The extension is the text after the last dot. For a name with no dot the whole
            	// name is taken, so such a file goes to modifyFlyReport unless the name itself is
            	// "template" or "report".
            	String extension = fileName.substring(fileName.lastIndexOf(".")+1);
            	if("template".equalsIgnoreCase(extension) || "report".equalsIgnoreCase(extension)) {
            		return modifyFlyReportTemplates(content,owner,userName,tenantName);
            	}
            	else {
            		return modifyFlyReport(content,owner,userName,tenantName);
            	}
            }
            // A category not listed above gets null, not a message.
            return null;
        } catch (Exception ex) {
        	// Every failure not caught further in ends here, including JSON errors from missing
        	// required keys. The caller gets "invalid :" plus the message and no content.
        	AppLogger.log(0,2, ConditionUtils.class, ex.getMessage(), ex);
            return "invalid :"+ex.getMessage();
        }

    }

}
