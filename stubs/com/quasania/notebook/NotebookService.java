package com.quasania.notebook;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the external notebook execution service that the setting general-external_url
 * names (a notebook executor this build does not ship). NotebookRunJob posts a task to it; it
 * reads the notebook that "source" names and answers with the task id, then puts the task's
 * parameters into a first code cell, writes that notebook to "output_path" and the result, in
 * "output_type" (ipynb or html), as "output_name" beside it, and reports to the server's
 * /endpoint/executed: status 0, or 1 when the notebook cannot be read or written in that type.
 * It runs no code: a cell's outputs are those the notebook holds.
 * Start: java -cp CLASSPATH com.quasania.notebook.NotebookService PORT EXECUTED_URL
 */
public class NotebookService {

	private final HttpServer server;
	private final String executedUrl;
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	public NotebookService(int port, String executedUrl) throws IOException {
		this.executedUrl = executedUrl;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::submit);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		worker.shutdown();
	}

	private void submit(HttpExchange exchange) throws IOException {
		JSONObject task = null;
		try (InputStream in = exchange.getRequestBody()) {
			task = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			System.err.println("NotebookService: not a task: " + e.getMessage());
		}
		// the notebook is read at once: the server removes its copy when another run of it ends
		Object source = read(task);
		String answer = task != null && task.has("taskid") ? task.getString("taskid") : "FAILED";
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
		if (task != null && task.has("taskid")) {
			JSONObject accepted = task;
			worker.submit(() -> execute(accepted, source));
		}
	}

	/** The notebook text, or the exception that stopped reading it. */
	private static Object read(JSONObject task) {
		try {
			return Files.readString(Paths.get(task.getString("source")));
		} catch (Exception e) {
			return e;
		}
	}

	private void execute(JSONObject task, Object source) {
		int status = 0;
		try {
			if (source instanceof Exception)
				throw (Exception) source;
			JSONObject notebook = new JSONObject(source.toString());
			JSONObject parameters = new JSONObject(task.optString("parameters", "{}"));
			StringBuilder code = new StringBuilder("# Parameters\n");
			for (String name : parameters.keySet())
				code.append(name).append(" = ").append(JSONObject.valueToString(parameters.get(name))).append('\n');
			JSONArray cells = new JSONArray().put(new JSONObject().put("cell_type", "code")
					.put("metadata", new JSONObject().put("tags", new JSONArray().put("injected-parameters")))
					.put("execution_count", JSONObject.NULL).put("outputs", new JSONArray()).put("source", code));
			notebook.getJSONArray("cells").forEach(cells::put);
			notebook.put("cells", cells);
			Path output = Paths.get(task.getString("output_path"));
			Files.writeString(output, notebook.toString(1));
			String type = task.getString("output_type");
			String result = "ipynb".equalsIgnoreCase(type) ? notebook.toString(1)
					: "html".equalsIgnoreCase(type) ? html(notebook) : null;
			if (result == null)
				throw new IllegalArgumentException("cannot write a notebook as " + type);
			Files.writeString(output.resolveSibling(task.getString("output_name")), result);
		} catch (Exception e) {
			System.err.println("NotebookService: task " + task.getString("taskid") + " failed: " + e);
			status = 1;
		}
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(executedUrl).openConnection();
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "application/json");
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(new JSONObject().put("taskid", task.getString("taskid")).put("status", status)
						.put("department", task.optString("department", "Default")).toString()
						.getBytes(StandardCharsets.UTF_8));
			}
			c.getResponseCode();
		} catch (IOException e) {
			System.err.println("NotebookService: cannot report task " + task.getString("taskid") + ": " + e);
		}
	}

	/** The cells as HTML: markdown as text, code with the outputs the notebook holds. */
	private static String html(JSONObject notebook) {
		StringBuilder html = new StringBuilder("<html><body>\n");
		for (Object item : notebook.getJSONArray("cells")) {
			JSONObject cell = (JSONObject) item;
			boolean isCode = "code".equals(cell.optString("cell_type"));
			html.append(isCode ? "<pre class=\"code\">" : "<div class=\"markdown\">")
					.append(escape(text(cell.opt("source")))).append(isCode ? "</pre>\n" : "</div>\n");
			for (Object o : cell.optJSONArray("outputs") == null ? new JSONArray() : cell.getJSONArray("outputs")) {
				JSONObject output = (JSONObject) o;
				Object text = output.has("text") ? output.get("text")
						: output.optJSONObject("data") != null ? output.getJSONObject("data").opt("text/plain") : null;
				if (text != null)
					html.append("<pre class=\"output\">").append(escape(text(text))).append("</pre>\n");
			}
		}
		return html.append("</body></html>\n").toString();
	}

	/** A notebook text is a string or a list of lines. */
	private static String text(Object value) {
		if (value instanceof JSONArray) {
			StringBuilder joined = new StringBuilder();
			((JSONArray) value).forEach(joined::append);
			return joined.toString();
		}
		return value == null ? "" : value.toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static void main(String[] args) throws IOException {
		NotebookService service = new NotebookService(Integer.parseInt(args[0]), args[1]);
		System.out.println("Notebook service stand-in on port " + service.port() + ", reporting to " + args[1]);
	}
}
