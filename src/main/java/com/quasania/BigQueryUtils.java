/*
 * Runs SQL against BigQuery and turns the result into row maps, schema descriptors or a streamed
 * JSON file. previewBigQuery is the entry point: it fills {{name}} placeholders from parameter
 * values, then exec finds the named data source, builds a client through getBigQuery and runs the
 * query either as a synchronous call or as an inserted job that is polled until done. Both paths
 * hand back a lazy iterator from getPages that fetches one results page per next call, following
 * page tokens. previewBigQuery drains that iterator, renaming columns by alias, filtering them by
 * a column list and stopping at a row limit. Most failures are logged or printed and swallowed, so
 * callers see null or partial results rather than exceptions.
 */
package com.quasania;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.Data;
import com.google.api.services.bigquery.Bigquery;
import com.google.api.services.bigquery.BigqueryRequest;
import com.google.api.services.bigquery.BigqueryScopes;
import com.google.api.services.bigquery.model.GetQueryResultsResponse;
import com.google.api.services.bigquery.model.Job;
import com.google.api.services.bigquery.model.JobConfiguration;
import com.google.api.services.bigquery.model.JobConfigurationQuery;
import com.google.api.services.bigquery.model.QueryRequest;
import com.google.api.services.bigquery.model.QueryResponse;
import com.google.api.services.bigquery.model.TableCell;
import com.google.api.services.bigquery.model.TableRow;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.json.JSONObject;

/**
 * Holds only static helpers and no fields; each query builds its own HTTP transport, JSON factory
 * and client.
 */
public class BigQueryUtils {


    /**
     * Chooses credentials from the data source config: application default credentials when config
     * is null, otherwise a key file whose kind is named by g_key_type.
     */
    private static Bigquery getBigQuery(Map<String,String> config, String batId,String tenantId){
        Bigquery bq = null;
        HttpTransport transport = new NetHttpTransport();
        JsonFactory jsonFactory = new JacksonFactory();
        // A null config means exec found no matching data source, so the process's default Google
        // credentials are used.
        if(config==null){
            try {
                GoogleCredential credential = GoogleCredential.getApplicationDefault(transport, jsonFactory);

                // Application default credentials may come without scopes; the BigQuery scopes are
                // attached only when the credential reports it needs them.
                if (credential.createScopedRequired()) {
                    credential = credential.createScoped(BigqueryScopes.all());
                }

                bq = new Bigquery.Builder(transport, jsonFactory, credential).setApplicationName("AIS").build();
            }catch (IOException e){
                AppLogger.log(AppLogger.SYSTEM,AppLogger.ERROR_LEVEL, BigQueryUtils.class,e.getMessage(),e);
            }

        }else{
            // g_key_type must be present in the config; a value other than json or p12 builds no
            // client and the method returns null.
            if(config.get("g_key_type").equals("json")){
                try {
                    // The key file is read from the tenant's resource Datasources folder, named by
                    // g_filename.
                    GoogleCredential credential =GoogleCredential.fromStream(new FileInputStream(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantId+ AppConfig.getCategory("RESOURCES")+"/Datasources/" + config.get("g_filename")));

                    if (credential.createScopedRequired()) {
                        credential = credential.createScoped(BigqueryScopes.all());
                    }

                    bq = new Bigquery.Builder(transport, jsonFactory, credential).setApplicationName("AIS").build();
                }catch (Exception e){
                    AppLogger.log(AppLogger.SYSTEM,AppLogger.ERROR_LEVEL, BigQueryUtils.class,e.getMessage(),e);
                    return null;
                }
            }else if(config.get("g_key_type").equals("p12")){
                try {
                    // A P12 key needs the service account id alongside the key file; the BigQuery
                    // scope is set here directly.
                    GoogleCredential credential = new GoogleCredential.Builder()
                            .setTransport(transport)
                            .setJsonFactory(jsonFactory)
                            .setServiceAccountId(config.get("g_service_account_id").toString())
                            .setServiceAccountPrivateKeyFromP12File(new File(AppConfig.REPOSITORYLOCATION_PATH+"/"+tenantId+ AppConfig.getCategory("RESOURCES")+"/Datasources/" + config.get("g_filename")))
                            .setServiceAccountScopes(Collections.singleton("https://www.googleapis.com/auth/bigquery"))
                            .build();

                    if (credential.createScopedRequired()) {
                        credential = credential.createScoped(BigqueryScopes.all());
                    }

                    bq = new Bigquery.Builder(transport, jsonFactory, credential).setApplicationName("AIS").build();
                }catch (Exception e){
                    e.printStackTrace();
                    return null;
                }
            }
        }

        // Null when building the client failed or the key type was not recognised; run then fails
        // on the null client and exec logs it.
        return bq;
    }


    /**
     * Resolves dataSourceName to a project id and client, then picks the synchronous or job-based
     * run; any failure, including a null client, is logged and yields null.
     */
    private static Iterator<GetQueryResultsResponse> exec(String dataSourceName, boolean async, String sql, boolean defaultBatch, long waitTime, String batId, String tenantId) {

        Iterator<GetQueryResultsResponse> iter = null;
        try{
            String projectId=dataSourceName;
            Map<String,String> conn=null;
            // Only entries whose dataSourceType is bigquery and whose name matches count; with no
            // match dataSourceName itself is used as the project id.
            for(Map<String,String> ds: AppConfig.EXT_DATASOURCES){
                if(ds.get("dataSourceType").equals("bigquery") && ds.get("name").equals(dataSourceName)){
                    projectId=ds.get("g_project_id");
                    conn=ds;
                    break;
                }
            }
            // waitTime means different things below: the query timeout in the synchronous path,
            // the pause between status polls in the job path.
            if(async){
                iter = run(projectId,getBigQuery(conn,batId,tenantId), sql,defaultBatch,waitTime);
            }else{
                iter = run(projectId,getBigQuery(conn, batId,tenantId), sql,waitTime);
            }
        } catch (Exception e) {
            AppLogger.log(AppLogger.SYSTEM,AppLogger.ERROR_LEVEL, BigQueryUtils.class,e.getMessage(),e);
            return null;
        }
        return iter;
    }

    //Sync
    private static Iterator<GetQueryResultsResponse> run(String projectId,Bigquery bq, String sql, long waitTime) throws IOException{
        // Rows in this first response are not read; its job reference is used so that getPages
        // fetches all results from the first page.
        QueryResponse queryResponse = bq.jobs().query(projectId,
                new QueryRequest().setTimeoutMs(waitTime).setQuery(sql)).execute();
        BigqueryRequest<GetQueryResultsResponse> resultRequest = bq.jobs().getQueryResults(
                queryResponse.getJobReference().getProjectId(), queryResponse.getJobReference().getJobId());

        return getPages(resultRequest);
    }

    //Async
    private static Iterator<GetQueryResultsResponse> run(String projectId,Bigquery bq, String sql, boolean defaultBatch, long waitTime) throws IOException, InterruptedException {
        // Insert, poll, then page: results are requested only after the job reports DONE.
        Job job = asyncQuery(bq, projectId, sql,defaultBatch);
        Bigquery.Jobs.Get getReq = bq.jobs().get(projectId, job.getJobReference().getJobId());
        pollJob(getReq, waitTime);
        BigqueryRequest<GetQueryResultsResponse> resultRequest = bq.jobs().getQueryResults(
                projectId, job.getJobReference().getJobId());

        return getPages(resultRequest);
    }
    /* Asynchronous Queries:
            Models a long-running query job. The job runs asynchronously and must be polled for completeness on a separate call.*/
    private static Job asyncQuery(
            Bigquery bigquery, String projectId, String sql, boolean defaultBatch ) throws IOException {

        JobConfigurationQuery queryConfig = new JobConfigurationQuery().setQuery(sql);
        if(defaultBatch) {
            // BATCH priority queues the job instead of running it as an interactive query.
            queryConfig.setPriority("BATCH");
        }

        Job job = new Job().setConfiguration(new JobConfiguration().setQuery(queryConfig));

        Bigquery.Jobs.Insert insert = bigquery.jobs().insert(projectId, job);

        return insert.execute();
    }

    /**
     * helper method to poll for the state of a running BigQuery job.
     *
     * @param getReq Bigquery.Jobs.Get to poll.
     * @param pollInterval The interval between Bigquery.Jobs.Get requests.
     * @throws IOException if the Bigquery.Jobs.Get request fails.
     * @return the polled job.
     * @throws InterruptedException on sleep interrupts.
     */
    private static Job pollJob(Bigquery.Jobs.Get getReq, long pollInterval) throws IOException, InterruptedException{
        Job job = getReq.execute();
        // There is no cap on attempts; the loop ends only when the state reads DONE or a request
        // throws, and a zero interval polls with no pause.
        while(!job.getStatus().getState().equals("DONE")){
            Thread.sleep(pollInterval);
            job = getReq.execute();
        }
        return job;
    }

    /**
     * helper method to page through results for a BigQuery query. BigQuery returns results in
     * "pages" containing a subset of the complete results. This method returns an iterator
     * that can be used to step through all the paginated results.
     * @param request request to execute over all the pages.
     * @return iterator for the pages.
     * @param <T> extension of GenericJson from the BigQuery API.
     */
    private static <T extends GenericJson> Iterator<T> getPages(final BigqueryRequest<T> request){
        // Starts with hasNext true, so the first next call always sends one request, even for a
        // query with no rows.
        class PageIterator implements Iterator<T> {

            /**
             * Replaced with a copy carrying the latest page token after each page.
             */
            private BigqueryRequest<T> request;
            private boolean hasNext = true;

            PageIterator(BigqueryRequest<T> req) {
                this.request = req;
            }

            @Override
            public boolean hasNext() {
                return hasNext;
            }
                @Override
                public T next() {
                    GenericJson json;
                    if(hasNext){
                        try{
                            json = request.execute();
                            // A page that carries a token means more pages follow; the first page
                            // without one is the last.
                            if(json.containsKey("pageToken")){
                                request = request.set("pageToken", json.get("pageToken"));
                            }else{
                                hasNext = false;
                            }
                        }catch (IOException e){
                            AppLogger.log(AppLogger.SYSTEM,AppLogger.ERROR_LEVEL, BigQueryUtils.class,e.getMessage(),e);
                            // A failed request is logged and returns null with hasNext unchanged.
                            return null;
                        }
                    }else{
                        throw new NoSuchElementException();
                    }
                    return (T)json;
                }

                @Override
                public void remove() {
                    // Removing advances by fetching and discarding the next page.
                    next();
                }
            }
            return new PageIterator(request);
    }

    /**
     * Prints one line per row, each cell value left-justified in a 50-character column.
     */
    public static void printRows(List<TableRow> rows, PrintStream out) {

        for (TableRow row : rows) {
            for (TableCell field : row.getF()) {
                out.printf("%-50s", field.getV());
            }
            out.println();
        }
    }

    /**
     * Returns row maps, or schema descriptors when meta is true; when rows are streamed to a plan
     * file or an output file the return value is null. limit of zero or less means no limit, and
     * columns is a comma-separated list of output names or null for all.
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String,Object>> previewBigQuery(Map<String,Object> dataset, boolean meta, int limit, String columns, String path,String tenantId, String userName, String planPath){

        Iterator<GetQueryResultsResponse>  rows=null;
        String[] headers=null;
        List<Map<String,Object>> data=null;
        // A null or blank path keeps rows in memory unless a plan file is in use.
        boolean toPath=path==null?false:StringUtils.isBlank(path)?false:true;
        JsonWriter writer=null;
        // isAdvanceScript wins over path: rows then go to planPath and path is ignored.
        boolean saveToPlanPath=dataset.containsKey("isAdvanceScript")?(boolean)dataset.get("isAdvanceScript"):false;
        JsonWriter planWriter=null;

        try {
            // Each {{key}} in the query is replaced by the value prepared by getParametersString,
            // e.g. {{region}} with region "EU" becomes "EU" with its quotes kept.
            if("ParameterDataset".equals(dataset.get("type").toString()) && dataset.containsKey("paramValues")) {
                Map<String, Object> params=getParametersString((Map<String, Object>) dataset.get("paramValues"));
                for(String key : ((Map<String, Object>) dataset.get("paramValues")).keySet()) {
                    dataset.put("query",dataset.get("query").toString().replaceAll("\\{\\{" + key + "}}", params.get(key).toString()));
                }
            }

            // waitTime defaults to 0 when absent; isAsync and isBatch count only when their text
            // is exactly true.
            rows = exec(
                    dataset.get("dataSourceName").toString(),
                    (dataset.containsKey("isAsync") && "true".equals(dataset.get("isAsync").toString())),
                    dataset.get("query").toString(),
                    (dataset.containsKey("isBatch") && "true".equals(dataset.get("isBatch").toString())),
                    dataset.containsKey("waitTime")?Integer.valueOf(dataset.get("waitTime").toString()):0,
                    tenantId,userName
            );
            // When exec fails nothing is read and the method returns null.
            if (rows!=null){
                Map<String, Map<String, Object>> aliasMeta=null;
                List<Map<String,Object>> customMetaData=null;
                try {
                    // metaData may arrive as a JSON string or as a list; either is turned into a
                    // map keyed by column name whose alias entries rename columns.
                    if (dataset.containsKey("metaData")){
                        aliasMeta=DatasetPreviewer.toAliasMap(dataset.get("metaData") instanceof String?(new ObjectMapper()).readValue(dataset.get("metaData").toString(), new TypeReference <List<Map<String, Object>>>() {
                        }):(List<Map<String, Object>>) dataset.get("metaData"));
                    }
                    // Custom metadata is parsed only for advance scripts; a parse failure here is
                    // logged and leaves both values null.
                    if (dataset.containsKey("isAdvanceScript") && Boolean.valueOf(dataset.get("isAdvanceScript").toString())){
                        customMetaData=dataset.get("customMetaData") instanceof String?(new ObjectMapper()).readValue(dataset.get("customMetaData").toString(), new TypeReference <List<Map<String, Object>>>() {
                        }):(List<Map<String, Object>>) dataset.get("customMetaData");
                    }
                }catch (Exception e){ AppLogger.log(AppLogger.SYSTEM,AppLogger.ERROR_LEVEL, DatasetPreviewer.class,e.getMessage(),e);}

                JsonParser parser=null;
                Gson gson=null;
                data=null;
                if (!meta) {
                    if (saveToPlanPath) {
                        // The plan file has the shape {"data":[row,...]}; the closing brackets are
                        // written in the finally block.
                        planWriter=new JsonWriter(new OutputStreamWriter(new FileOutputStream(new File(planPath)), StandardCharsets.UTF_8));
                        gson=new GsonBuilder().serializeNulls().create();
                        parser=new JsonParser();
                        planWriter.beginObject();
                        planWriter.name("data").beginArray();
                    }else if (toPath) {
                        // The output file has the shape {"format":"json", optional
                        // clientScriptInfo, "metaData":[...], "data":[row,...]}.
                        writer=new JsonWriter(new OutputStreamWriter(new FileOutputStream(new File(path)), StandardCharsets.UTF_8));
                        gson=new GsonBuilder().serializeNulls().create();
                        parser=new JsonParser();
                        writer.beginObject();
                        writer.name("format").value("json");
                        if (dataset.containsKey("isClientScript") && Boolean.valueOf(dataset.get("isClientScript").toString())){
                            writer.name("clientScriptInfo").value(dataset.get("clientScriptInfo").toString());
                        }
                        List<Map<String,Object>> metaEntity=null;
                        if (dataset.containsKey("metaData")){
                            metaEntity=dataset.get("metaData") instanceof String?(new ObjectMapper()).readValue(dataset.get("metaData").toString(), new TypeReference <List<Map<String, Object>>>() {
                            }):(List<Map<String, Object>>) dataset.get("metaData");
                        }
                        // Non-blank custom metadata replaces the dataset's metadata; clear empties
                        // the list held in the dataset itself when metaData was given as a list
                        // rather than a string.
                        if (dataset.containsKey("customMetaData") && dataset.get("customMetaData")!=null && StringUtils.isNotBlank(dataset.get("customMetaData").toString())){
                            if (metaEntity!=null) {
                                metaEntity.clear();
                            } else {
                                metaEntity=new ArrayList<>();
                            }
                            if (customMetaData==null) {
                                customMetaData=dataset.get("customMetaData") instanceof String?(new ObjectMapper()).readValue(dataset.get("customMetaData").toString(), new TypeReference <List<Map<String, Object>>>() {
                                }):(List<Map<String, Object>>) dataset.get("customMetaData");
                            }
                            for (Map<String,Object> column : customMetaData) {
                                metaEntity.add(column);
                            }
                        }
                        writer.name("metaData");
                        // The metadata list is serialised with Jackson, then reparsed as a Gson
                        // array so it can be streamed through the same JsonWriter.
                        gson.toJson((JsonArray) parser.parse((new ObjectMapper()).writeValueAsString(metaEntity!=null?metaEntity:new ArrayList<Map<String,Object>>())), writer);
                        writer.name("data").beginArray();
                    } else {
                        // Only the in-memory mode builds a list; the file modes leave data null.
                        data=new ArrayList<>();
                    }
                    int rowNum = 0;
                    pages:
                    while (rows != null && rows.hasNext()) {
                        GetQueryResultsResponse rsp = rows.next();
                        // Column names come from the first page's schema and are matched to cells
                        // by position in every later page.
                        if (headers== null) {
                            headers= new String[rsp.getSchema().getFields().size()];
                            for(int i=0; i< rsp.getSchema().getFields().size(); i++) {
                                headers[i]=rsp.getSchema().getFields().get(i).getName();
                            }
                        }
                        // A page may carry no rows, for example when the result is empty; it is
                        // skipped while the iterator keeps going.
                        if (rsp.getRows() == null) {continue;}
                        for (TableRow row : rsp.getRows()) {
                            // Stops all pages once limit rows were taken: with limit 100, the
                            // 101st row has rowNum 100, fails rowNum < limit and breaks out.
                            if (limit > 0 && !(limit > 0 && rowNum < limit)) {break pages;}
                            Map<String, Object> map=new LinkedHashMap<>();
                            int index=0;
                            for (TableCell field : row.getF()) {
                                // A non-blank alias for the column replaces its schema name as the
                                // map key.
                                String _fieldName=aliasMeta!=null && aliasMeta.get(headers[index])!=null && StringUtils.isNotBlank((String)aliasMeta.get(headers[index]).get("alias"))?(String)aliasMeta.get(headers[index]).get("alias"):headers[index];
                                // Filtering matches the output name exactly after splitting on
                                // commas, so spaces count: "a, b" does not select column b.
                                if (columns==null || (columns!=null && Arrays.asList(columns.split(",")).contains(_fieldName))) {
                                    // The API client marks JSON nulls with a sentinel value;
                                    // Data.isNull turns it into a real null, which serializeNulls
                                    // keeps in file output.
                                    map.put(_fieldName, Data.isNull(field.getV())?null:field.getV());
                                }
                                index++;
                            }
                            rowNum++;
                            if (saveToPlanPath){
                                // Each row is serialised with Jackson and reparsed as a Gson
                                // object so it can be appended to the open data array.
                                gson.toJson((JsonObject) parser.parse((new ObjectMapper()).writeValueAsString(map)), planWriter);
                            }else if (toPath){
                                gson.toJson((JsonObject) parser.parse(((new ObjectMapper()).writeValueAsString(map))), writer);
                            }else{
                                data.add(map);
                            }
                        }
                    }
                } else {
                    // Schema descriptors are built from BigQuery unless the dataset is an advance
                    // script not called from a data source, in which case the custom metadata is
                    // returned.
                    if ((dataset.containsKey("calledFrom") && dataset.get("calledFrom").toString().equalsIgnoreCase("fromDs")) || (!dataset.containsKey("isAdvanceScript")) || (dataset.containsKey("isAdvanceScript") && !Boolean.valueOf(dataset.get("isAdvanceScript").toString()))) {
                        data=new ArrayList<>();
                        // Only the first page is needed because it carries the schema; its rows
                        // are ignored.
                        GetQueryResultsResponse rsp = rows.next();
                        for (int i = 0; i < rsp.getSchema().getFields().size(); i++) {
                            // Here any non-null alias is used, even a blank one, unlike the row
                            // path which requires a non-blank alias.
                            String _fieldName=aliasMeta!=null && aliasMeta.get(rsp.getSchema().getFields().get(i).getName())!=null && aliasMeta.get(rsp.getSchema().getFields().get(i).getName()).get("alias")!=null?aliasMeta.get(rsp.getSchema().getFields().get(i).getName()).get("alias").toString():rsp.getSchema().getFields().get(i).getName();
                            if (columns==null || (columns!=null && Arrays.asList(columns.split(",")).contains(_fieldName))) {
                                Map<String, Object> map = new HashMap<>();
                                map.put("key", rsp.getSchema().getFields().get(i).getName());
                                map.put("type", rsp.getSchema().getFields().get(i).getType());
                                map.put("desc", rsp.getSchema().getFields().get(i).getDescription());
                                map.put("mode", rsp.getSchema().getFields().get(i).getMode());
                                map.put("alias", _fieldName);
                                data.add(map);
                            }
                        }
                    }else{
                        int counter=0;
                        data=new ArrayList<>();
                        // Custom metadata entries are returned as given, filtered by their alias;
                        // each entry needs an alias when columns is set.
                        for (Map<String, Object> column : customMetaData) {
                            if (columns==null || (columns!=null && Arrays.asList(columns.split(",")).contains(column.get("alias").toString()))) {
                                data.add(column);
                            }
                        }

                    }
                }
            }
        }catch (Exception e){ AppLogger.log(AppLogger.SYSTEM,AppLogger.ERROR_LEVEL, BigQueryUtils.class,e.getMessage(),e);
        }finally {
            // Closing the data array and root object here keeps the file well-formed JSON even
            // when an exception stopped streaming part way.
            if (toPath && writer != null) {
                try {
                    writer.endArray();
                    writer.endObject();
                    writer.close();
                } catch (Exception e) {
                    AppLogger.log(AppLogger.SYSTEM,AppLogger.ERROR_LEVEL,BigQueryUtils.class,e.getMessage(),e);
                }
            }
            if(saveToPlanPath && planWriter != null){
                try {
                    planWriter.endArray();
                    planWriter.endObject();
                    planWriter.close();
                } catch (Exception e) {
                    AppLogger.log(AppLogger.SYSTEM,AppLogger.ERROR_LEVEL,BigQueryUtils.class,e.getMessage(),e);
                }
            }
        }
        // May be a partly filled list if an exception stopped row reading.
        return data;
    }

    /**
     * Turns parameter values into text ready for use as replaceAll replacements, refilling the
     * same map in place so the caller sees the new keys and values.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> getParametersString(Map<String, Object> paramValues) {
        JSONObject json = new JSONObject(paramValues);
        // Serialises the map as JSON and strips the outer braces, e.g. {"region":"EU","ids":[1,2]}
        // becomes "region":"EU","ids":[1,2].
        String s1 = json.toString().replaceAll("^\\{|\\}$", "");
        // Splits on a colon or comma only when an even number of quotes follows, meaning outside a
        // quoted string, and not before a closing bracket, meaning outside an array; the example
        // gives "region", "EU", "ids", [1,2].
        String[] str2 = s1.split("(:|,)(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)(?![^\\[]*\\])");
        paramValues.clear();
        for (int i = 0; i < str2.length-1; i+=2) {
            // Tokens pair up as key then value: keys lose their quotes, values lose brackets and
            // get quotes escaped, so "EU" becomes \"EU\", which replaceAll writes back as "EU",
            // and [1,2] becomes 1,2.
            paramValues.put(str2[i].replace("\"",""), str2[i+1].replaceAll("\\[|\\]","").replace("\"","\\\""));
        }
        return paramValues;
    }

}
