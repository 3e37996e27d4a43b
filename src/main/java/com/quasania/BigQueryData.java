/*
 * Runs BigQuery queries using Google application-default credentials and returns the results as an
 * iterator over result pages. The constructor builds one client that every exec call reuses. exec
 * either sends a synchronous query request or inserts a job and polls it until it is done. Both
 * paths end by wrapping a getQueryResults request in a lazy page iterator. Failures inside exec
 * are printed and turned into a null return, so callers check for null, as main does.
 */
package com.quasania;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.bigquery.Bigquery;
import com.google.api.services.bigquery.Bigquery.Jobs;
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

import java.io.IOException;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class BigQueryData {

    /**
     * Project used to send synchronous queries, insert jobs, poll them and, on the job path, fetch
     * their results.
     */
    private final String projectId;

    private Bigquery bigquery;
    
     /**
      * Missing or unreadable default credentials end in a RuntimeException wrapping the
      * IOException. Scopes are added only when the credential reports that it needs them.
      */
     BigQueryData(String projectId){
         this.projectId=projectId;
        HttpTransport transport = new NetHttpTransport();
        JsonFactory jsonFactory = new JacksonFactory();
        try {
            GoogleCredential credential =
                    GoogleCredential.getApplicationDefault(transport, jsonFactory);
            if (credential.createScopedRequired()) {
              credential =
                  credential.createScoped(BigqueryScopes.all());
            }

           bigquery = new Bigquery.Builder(transport, jsonFactory, credential)
            .setApplicationName("AIS").build();
        } catch (IOException ex) {
            System.out.println("Exception ofccured :" + ex);
            throw new RuntimeException(ex);
        }
    }
     
    /**
     * When runAsync is true, timeout becomes the polling interval in milliseconds. Otherwise it is
     * sent as the request's timeoutMs and batch is ignored. Any exception, including an
     * interruption while polling, yields null.
     */
    public Iterator<GetQueryResultsResponse> exec(boolean runAsync, String query, boolean batch, long timeout){
         try {
            if(runAsync){
                
                  return run(bigquery, query, batch, timeout);
            }else{
                return run(bigquery,query, timeout);
            }

         } catch (Exception ex) {
             System.out.println("Exception in executing query: "+ ex);
             return null;
         }
    }
    
    private Iterator<GetQueryResultsResponse> run(Bigquery bigquery, String queryString,
          long queryTimeout)throws IOException {
           
            QueryRequest query = new QueryRequest()
              .setTimeoutMs(queryTimeout)
              .setQuery(queryString);
            // Results are not read from this response's rows. A separate getQueryResults request
            // is built from the job reference the response returns.
            QueryResponse response = bigquery.jobs().query(projectId,query).execute();
            return getPages(bigquery.jobs().getQueryResults(response.getJobReference().getProjectId(), response.getJobReference().getJobId()));
        }

   private Iterator<GetQueryResultsResponse> run(Bigquery bigquery, String queryString,
       boolean batch, long checkInterval) throws IOException, InterruptedException {

       // Polling has to finish before results are requested. The Job that pollJob returns is
       // discarded because only the job id is needed afterwards.
       Job job = asyncQuery(bigquery, projectId, queryString, batch);

       pollJob(bigquery.jobs().get(projectId, job.getJobReference().getJobId()),
           checkInterval);
       
        return getPages(bigquery.jobs().getQueryResults(
        		projectId,job.getJobReference().getJobId()));
     }
   
   /**
    * Executes a query, asynchronously, and gives you the job.
    * @param bigquery The BigQuery object
    * @param projectId The project under which to run the job
    * @param querySql The query to run, as a String
    * @param batch If the queryPriority should be batch
    * @return The inserted job
    * @throws IOException
    */
   private Job asyncQuery(Bigquery bigquery, String projectId, String querySql, boolean batch)
       throws IOException {
     JobConfigurationQuery queryConfig = new JobConfigurationQuery()
         .setQuery(querySql);
     if (batch) {
       queryConfig.setPriority("BATCH");
     }

     Job job = new Job()
         .setConfiguration(new JobConfiguration()
             .setQuery(queryConfig));

     return bigquery.jobs().insert(projectId, job).execute();
   }

   /**
    * Polls a job every checkInterval until it is complete, then returns the job.
    * @param getJob A Jobs.Get that is a polling request for the job
    * @param checkInterval How frequently to poll the service
    * @return The job when it is complete
    * @throws IOException
    * @throws InterruptedException
    */
   private Job pollJob(Jobs.Get getJob, long checkInterval) throws IOException,
       InterruptedException {
     Job job = getJob.execute();

     // There is no iteration limit, so waiting ends only when the state string is exactly DONE or
     // a call throws.
     while (!job.getStatus().getState().equals("DONE")) {
       Thread.sleep(checkInterval);
       job = getJob.execute();
     }

     return job;
   }

 
   <T extends GenericJson> Iterator<T> getPages(final BigqueryRequest<T> request) {
	    // Executes the request lazily, once per next call. hasNext starts true, so there is always
	    // at least one page, and the first next sends the first request.
	    class PageIterator implements Iterator<T> {
	      private BigqueryRequest<T> request;
	      private boolean hasNext = true;

	      PageIterator(BigqueryRequest<T> request) {
	        this.request = request;
	      }

	      @Override public boolean hasNext() {
	        return hasNext;
	      }

	      @Override public T next() {
	        if (!hasNext) {
	          throw new NoSuchElementException();
	        }
	        try {
	          T result = request.execute();
	          // When a response carries a pageToken, the same request is given that token, and the
	          // following next fetches the next page. A response without one marks the last page.
	          if (result.containsKey("pageToken")) {
	            request = request.set("pageToken", result.get("pageToken"));
	          } else {
	            hasNext = false;
	          }
	          return result;
	        } catch (IOException e) {
	          e.printStackTrace();
	          return null;
	        }
	      }

	      /**
	       * remove fetches and discards the next page rather than removing anything.
	       */
	      @Override public void remove() {
	        next();
	      }
	    }
	    return new PageIterator(request);
	  }
   
   /**
    * Prints one line per row, each cell left-justified in a 50-character column, so "abc" is
    * followed by 47 spaces. Longer values are not cut. A null row list, such as a page with no
    * rows, prints nothing.
    */
   public static void printRows(List<TableRow> rows, PrintStream out) {
	    if (rows == null) {
	      return;
	    }
	    for (TableRow row : rows) {
	      for (TableCell field : row.getF()) {
	        out.printf("%-50s", field.getV());
	      }
	      out.println();
	    }
	  }
	
	/**
	 * Runs one job-based query polled every 10 ms and one synchronous query with a 10 ms timeout,
	 * and prints every page of both.
	 */
	public static void main(String args[]) throws IOException{
        BigQueryData bigquery = new BigQueryData("example-project-id");
        Iterator<GetQueryResultsResponse> rows = bigquery.exec(true,"SELECT * FROM [publicdata:samples.shakespeare]",false,10);
        
        while (rows != null && rows.hasNext()) {
        	BigQueryData.printRows(rows.next().getRows(), System.out);
      	}
        
        Iterator<GetQueryResultsResponse> rows1 = bigquery.exec(false,"SELECT * FROM [politics.monthly] LIMIT 1000",false,10);
        
        while (rows1 != null && rows1.hasNext()) {
        	BigQueryData.printRows(rows1.next().getRows(), System.out);
      	}
	}
	
}
