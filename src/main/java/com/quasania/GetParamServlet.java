/*
 * Builds an HTML fragment of input controls for the parameters of a BIRT report design and sends
 * it as text/plain. A POST names a report by numeric id and a dc/vdc pair. doPost uses the pair to
 * pick the report engine and the folder lookup, and uses isWithin to keep the design path inside
 * the repository. It then walks the top-level parameter definitions and passes each scalar, with
 * its parent group, position and last-member flag, to buildParameterHtml, which returns one table
 * row per parameter. A GET is redirected, and any exception is logged and answered with a fixed
 * failure message.
 */
package com.quasania;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.birt.report.engine.api.ICascadingParameterGroup;
import org.eclipse.birt.report.engine.api.IGetParameterDefinitionTask;
import org.eclipse.birt.report.engine.api.IParameterDefnBase;
import org.eclipse.birt.report.engine.api.IParameterGroupDefn;
import org.eclipse.birt.report.engine.api.IParameterSelectionChoice;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IScalarParameterDefn;

@WebServlet({ "/GetParam" })
public class GetParamServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	public StringBuffer outputBuffer = null;
	public String defaultText = "";
	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		// GET requests get no content; the client is sent to the application's context root
		// instead.
		response.sendRedirect(request.getContextPath());
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		try {
			// A new buffer for each request keeps the output of concurrent requests apart, since
			// one servlet instance serves them all.
			StringBuffer outputBuffer = new StringBuffer();
			response.setContentType("text/plain"); // Set content type of the
													// response
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();

			Object birtEngineInstance = null;

			// Each of dc and vdc comes from a request header when one is present, and otherwise
			// from a request parameter of the same name.
			String dc = request.getHeader("dc") != null ? request
					.getHeader("dc") : request.getParameter("dc");
			String vdc = request.getHeader("vdc") != null ? request
					.getHeader("vdc") : request.getParameter("vdc");
			IReportEngine birtEngine = BirtEngineManager.getInstance()
					.getReportEngine(dc, vdc);
			// Only the exact string "true" selects the bare table; any other value, or no value,
			// wraps the table in a form element.
			String scheduleReport = request.getParameter("scheduleReport") != null ? request
					.getParameter("scheduleReport").toString() : "";
			Object runAndRenderTask = null;
			// Open report design
			String repositoryPath = AppConfig.REPOSITORYLOCATION_PATH + "";
			String vdcPath = repositoryPath + "/" + vdc;
			// The design path is the vdc folder joined to the path the folder lookup returns for
			// the id; an id that is missing or not an integer throws here and ends in the failure
			// message.
			String designPath = vdcPath
					+ DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc)
							.getAbsoluteFilePath(
									Integer.valueOf(request.getParameter("id")
											.toString()));
			// Both checks normalize ".." segments first: with repository "/repo", vdc "a" and
			// design "/repo/a/../b/r.rptdesign", the design normalizes to "/repo/b/r.rptdesign",
			// which is not within "/repo/a", so the design is never opened.
			if (!isWithin(repositoryPath, vdcPath)
					|| !isWithin(vdcPath, designPath))
				throw new IOException("Invalid report design location");
			IReportRunnable design = birtEngine.openReportDesign(designPath);

			// create task to read the parameter definitions of the report
			IGetParameterDefinitionTask task = birtEngine
					.createGetParameterDefinitionTask(design);

			// Passing true asks BIRT to return parameter groups as group definitions holding their
			// members, which is what the branches below switch on.
			Collection params = task.getParameterDefns(true);
			if (!scheduleReport.equals("true"))
				outputBuffer
						.append("<form><table cellspacing=\"8px\" margin-top=\"10px\"  margin-bottom=\"8px\">");
			else
				outputBuffer
						.append("<table cellspacing=\"8px\" style=\"margin-top:10px;margin-bottom:8px;\"> ");
			for (Iterator ip = params.iterator(); ip.hasNext();) {
				IParameterDefnBase param = (IParameterDefnBase) ip.next();

				// Members of a cascading group get 1-based positions and only the final one gets
				// islast true; a three-member group yields positions 1, 2, 3 with islast false,
				// false, true.
				if (param.getParameterType() == IParameterDefnBase.CASCADING_PARAMETER_GROUP) {
					ICascadingParameterGroup cascadingGroup = (ICascadingParameterGroup) param;
					Iterator cascadingparamsIterator = cascadingGroup
							.getContents().iterator();
					int position = 1;
					Object params1[] = new Object[cascadingGroup.getContents()
							.size()];

					int index = 0;
					Boolean islast = false;
					while (cascadingparamsIterator.hasNext()) {
						IScalarParameterDefn subparam = (IScalarParameterDefn) cascadingparamsIterator
								.next();
						Object subparamarray[] = new Object[index];
						if (index > 0) {
							System.arraycopy(params1, 0, subparamarray, 0,
									index);
						}
						if (!cascadingparamsIterator.hasNext())
							islast = true;
						outputBuffer.append(buildParameterHtml(task, subparam,
								design, cascadingGroup, position, islast));
						position++;
					}
				} else if (param instanceof IParameterGroupDefn) {
					// Members of a plain group all get position 1 and islast false, so each of
					// their select controls is filled with its choices.
					IParameterGroupDefn paramGroup = (IParameterGroupDefn) param;
					ArrayList subParamList = (ArrayList) paramGroup.getContents();
					Iterator subparamIterator = subParamList.iterator();
					while (subparamIterator.hasNext()) {
						IScalarParameterDefn subparam = (IScalarParameterDefn) subparamIterator
								.next();
						outputBuffer.append(buildParameterHtml(task, subparam,
								design, paramGroup, 1, false));
					}
				} else {
					// Any definition that is neither kind of group is treated as a single scalar
					// with no parent group.
					IScalarParameterDefn subparam = (IScalarParameterDefn) param;
					outputBuffer.append(buildParameterHtml(task, subparam,
							design, null, 1, false));
				}
			}
			if (!scheduleReport.equals("true"))
				outputBuffer.append("</table></form>");
			else
				outputBuffer.append("</table>");

			// The fragment is written only once the whole table is built, so an exception part-way
			// leaves the response holding only the failure message.
			out.write(outputBuffer.toString());
			return;
		} catch (Exception e) {
			// On success the return above skips the failure message; every caught exception falls
			// through to it after logging.
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, GetParamServlet.class, e.getMessage(), e);
		}
		response.getWriter().write("Failed to get the report Parameters");

	}

	// Both paths are made absolute and normalized, then compared by name elements rather than
	// characters, so "/repo/ab" is not within "/repo/a".
	private static boolean isWithin(String baseDir, String target) {
		Path base = Paths.get(baseDir).toAbsolutePath().normalize();
		Path resolved = Paths.get(target).toAbsolutePath().normalize();
		return resolved.startsWith(base);
	}

	@SuppressWarnings("unused")
	private static StringBuffer buildParameterHtml(
			IGetParameterDefinitionTask task, IScalarParameterDefn param,
			IReportRunnable design, IParameterGroupDefn parentGroup,
			int position, Boolean islast) {
		// Each row holds a label cell with the prompt text (or the name when there is none) plus
		// an empty red marker with id "param" + name, followed by a control cell.
		StringBuffer htmlOutput = new StringBuffer();

		String labelName = param.getPromptText() != null ? param
				.getPromptText() : param.getName();
		// Help text, when present, becomes the title tooltip of an icon placed at the end of the
		// control cell.
		String helpText = param.getHelpText() != null ? "<span style='cursor:pointer;' title='"
				+ param.getHelpText()
				+ "'><i class='fa fa-question iconSizeMedium iconColor'></i></span>"
				: "";

		htmlOutput.append("<tr><td align=\"right\">" + labelName);
		if (param.isRequired())
			htmlOutput.append("<font color='Red' id='param" + param.getName()
					+ "'></font> ");
		else
			htmlOutput.append("<font color='Red' id='param" + param.getName()
					+ "'></font> ");
		htmlOutput.append("</td>");

		htmlOutput.append("<td>");
		if (param.getControlType() != 0) {
			Boolean isCascadingGroup = false;
			Collection paramSelectionList = null;
			Boolean isaddDateRange = false;
			try {
				// The flag is set only when the parent group is a cascading group; otherwise it
				// stays false.
				isCascadingGroup = parentGroup.getParameterType() == IParameterDefnBase.CASCADING_PARAMETER_GROUP;
			} catch (Exception e) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, GetParamServlet.class, e.getMessage(), e);
			}

			if (isCascadingGroup) {
				// For a cascading group the choices are requested for the whole group with no
				// preceding values, so BIRT returns the choices of its first level.
				paramSelectionList = task
						.getSelectionListForCascadingGroup(
								parentGroup.getName(), new Object[] {});
				isaddDateRange = true;
			} else
				paramSelectionList = task.getSelectionList(param.getName());

			if (paramSelectionList != null) {

				HashMap selectionValueList = new HashMap();
				// 2: radio button control
				if (param.getControlType() == 2) {
					// The index starts at 1 and is added to the label to keep element ids
					// distinct: labels "Yes" and "No" give ids "Yes1" and "No2"; a missing default
					// becomes "", which only matches a value that prints as empty.
					Iterator selectionListIt;
					int index = 0;
					for (selectionListIt = paramSelectionList.iterator(); selectionListIt
							.hasNext();) {
						index++;
						IParameterSelectionChoice choice = (IParameterSelectionChoice) selectionListIt
								.next();
						Object value = choice.getValue();
						String label = choice.getLabel();

						String defaultvalue = param.getDefaultValue() != null ? param
								.getDefaultValue() : "";
						if (defaultvalue.equals(value.toString()))
							htmlOutput.append("<input type='radio' value='"
									+ value + "' id='" + label + index
									+ "' name='" + param.getName() + "'"
									+ " checked>" + label);
						else
							htmlOutput.append("<input type='radio' value='"
									+ value + "' id='" + label + index
									+ "' name='" + param.getName() + "'" + ">"
									+ label);
						selectionValueList.put(value, label);
					}

				} else {
					if (isaddDateRange) {
						// Every cascading member except the last gets an onchange handler and an
						// inline script call to updateCasecadeParameter with its own name; the
						// last member has neither. Each cascading select then starts with an empty
						// option.
						if (!islast) {
							htmlOutput
									.append("<select id='"
											+ param.getName()
											+ "'"
											+ " position='"
											+ position
											+ "'"
											+ " name='"
											+ param.getName()
											+ "'"
											+ " onchange='updateCasecadeParameter(\""
											+ param.getName()
											+ "\")'"
											+ " > <script>updateCasecadeParameter(\""
											+ param.getName()
											+ "\")</script>");

						} else {
							htmlOutput.append("<select id='" + param.getName()
									+ "'" + " position='" + position + "'"
									+ " name='" + param.getName() + "'" + ">");
						}
						htmlOutput.append( "<option"
										+ "></option>");
					} else
						htmlOutput.append("<select id='" + param.getName()
								+ "' name='" + param.getName() + "' >");
					// add data if first casecade group
					if (position == 1) {
						// Only position 1 lists its choices, so later cascading selects hold just
						// the empty option; when a choice has no label, its value is shown as
						// text.
						for (Iterator selectionListIt = paramSelectionList
								.iterator(); selectionListIt.hasNext();) {
							IParameterSelectionChoice choice = (IParameterSelectionChoice) selectionListIt
									.next();
							Object value = choice.getValue();
							String label = (choice.getLabel() != null) ? choice
									.getLabel() : String.valueOf(choice.getValue());
							String defaultvalue = param.getDefaultValue() != null ? param
									.getDefaultValue() : "";

							if (defaultvalue.equals(value.toString()))
								htmlOutput
										.append("<option value='"
												+ value
												+ "' id='"
												+ value
												+ "' selected='selected' >"
												+ label + "</option>");
							else
								htmlOutput.append("<option value='" + value
										+ "' id='" + value + "' >" + label
										+ "</option>");
						}

					}
					htmlOutput.append("</select>");
				}
			}

		} else {
			// get Default Value

			String defaultvalue = param.getDefaultValue() != null ? param
					.getDefaultValue().toString() : "";
			// A text box prefilled with the default value, or left empty when there is none.
			htmlOutput.append("<input type='text' name='" + param.getName()
					+ "' id='" + param.getName() + "' value='" + defaultvalue
					+ "'>");

			// 7: date parameter
			if (param.getDataType() == 7) {
				String displayFormat = param.getDisplayFormat() != null ? param
						.getDisplayFormat() : "d/m/yy";
				// Display formats other than the three named ones, including a missing format,
				// fall back to "d/m/yy"; "Long Date", for example, becomes "d M yy".
				String defaultDateFormat = "d/m/yy";
				// map the display format to a datepicker date format
				if (displayFormat.equals("General Date"))
					defaultDateFormat = "d/m/yy";
				else if (displayFormat.equals("Long Date"))
					defaultDateFormat = "d M yy";
				else if (displayFormat.equals("Medium Date"))
					defaultDateFormat = "d-M-yy";
				else if (displayFormat.equals("Short Date"))
					defaultDateFormat = "dd/mm/y";
				else
					defaultDateFormat = "d/m/yy";

				// An attribute selector on id matches the field even when its name has characters
				// that are special in an id selector; the datepicker is attached when the document
				// is ready, and then its format is set.
				htmlOutput
						.append("<script>$(function(){"
								+ "$('[id=\""
								+ param.getName()
								+ "\"]').datepicker();"
								+ "$('[id=\""
								+ param.getName()
								+ "\"]').datepicker( 'option', 'dateFormat', '"
								+ defaultDateFormat + "' );" + "});</script>");
			}
		}
		// The help icon follows the control, then the cell and the row are closed.
		htmlOutput.append(helpText + "</td></tr>");
		return htmlOutput;
	}
}
