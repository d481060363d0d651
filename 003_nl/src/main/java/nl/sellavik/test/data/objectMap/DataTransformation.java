/*
 * Resolves ${...} placeholders in test-data strings against the current test context.
 * translateBuffer substitutes buffer values, translateFunction hands each resolved placeholder to
 * FunctionalTestData and splices in the result, and translateTable looks up ${table...} references
 * in the step's table argument. All three find placeholder names through getVariables. They share
 * the buffer map and step argument that the constructor captures once.
 */
package nl.sellavik.test.data.objectMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import josf.test.TestContext;

import nl.sellavik.models.gherkin.stepDefinition.stepArgument.ListOfListsTable;
import nl.sellavik.models.gherkin.stepDefinition.stepArgument.ListOfMapsTable;
import nl.sellavik.models.gherkin.stepDefinition.stepArgument.ListTable;
import nl.sellavik.models.gherkin.stepDefinition.stepArgument.MapOfListsTable;
import nl.sellavik.models.gherkin.stepDefinition.stepArgument.MapOfMapsTable;
import nl.sellavik.models.gherkin.stepDefinition.stepArgument.MapTable;
import nl.sellavik.models.gherkin.stepDefinition.stepArgument.StepArgument;
import nl.sellavik.test.data.functions.FunctionalTestData;

public class DataTransformation
{
	/**
	 * Buffer map taken from the context at construction; placeholder names are looked up in it
	 * directly.
	 */
	HashMap<String, Object> bufferTable;
	/**
	 * Table argument of the current step, read from the "_stepArgument_" buffer entry only when
	 * this object is built; when it is null, translateTable returns its input unchanged.
	 */
	StepArgument stepArgument;
	TestContext ctx;

	public DataTransformation(TestContext ctx)
	{
		this.ctx = ctx;
		bufferTable = ctx.getBuffers();
		stepArgument = (StepArgument) bufferTable.get("_stepArgument_");
	}

	/**
	 * Delegates with a recursion budget of three passes.
	 */
	public String translateBuffer (String key, boolean emptyReplacement)
	{
		return translateBuffer(key, 3, emptyReplacement);
	}

	/**
	 * Same budget of three, and unresolved placeholders are removed.
	 */
	public String translateBuffer (String key)
	{
		return translateBuffer(key, 3, true);
	}

	/**
	 * Replaces each ${name} that has a non-null buffer value with that value's toString. If the
	 * result still contains any ${...}, the whole string is translated again with one less depth,
	 * so chained references resolve. With emptyReplacement, a placeholder without a buffer value
	 * is deleted unless its name contains a parenthesis, which keeps function-style placeholders
	 * for translateFunction.
	 */
	public String translateBuffer (String key, int depth, boolean emptyReplacement)
	{
		if (depth > 0)
		{
			List<String> variables = getVariables(key);
			Pattern pattern;
			for (String match : variables)
			{
				if (bufferTable.get(match) != null)
				{
					key = key.replace("${" + match + "}", bufferTable.get(match).toString());
					pattern = Pattern.compile("(.*)\\$\\{(.*)}(.*)");
					Matcher matcher = pattern.matcher(key);
					if (matcher.matches())
					{
						// Example: with buffers a="${b}" and b="x", "${a}" becomes "${b}" and then
						// "x" on the next pass. The depth is decremented in place, so later
						// matches in this loop recurse with the smaller budget, and at depth 0 the
						// key comes back as is.
						key = translateBuffer(key, --depth, emptyReplacement);
					} else
					{
						if (emptyReplacement)
						{
							if (!match.contains("(") && !match.contains(")"))
							{
								key = key.replace("${" + match + "}", "");
							}
						}
					}
				} else
				{
					if (emptyReplacement)
					{
						if (!match.contains("(") && !match.contains(")"))
						{
							key = key.replace("${" + match + "}", "");
						}
					}
				}

			}
		}
		return key;
	}

	/**
	 * Takes the first placeholder, resolves its buffers and asks FunctionalTestData for a value.
	 * When that value differs from its input, the first occurrence is spliced out and the
	 * placeholder list is recomputed. The loop ends at the first placeholder whose value comes
	 * back unchanged, so any placeholders after it are left as written.
	 */
	public String translateFunction (String key)
	{
		List<String> variables = getVariables(key);
		String functionString;
		while (!variables.isEmpty())
		{
			boolean anyReplaced = false;
			functionString = translateBuffer(variables.get(0));
			FunctionalTestData functional = new FunctionalTestData(ctx);
			String replaceString = functional.get(functionString);
			if (!Objects.equals(replaceString, functionString))
			{
				int length = ("${" + functionString + "}").length();
				int index = key.indexOf("${" + functionString + "}");
				key = key.substring(0, index) + replaceString + key.substring(index + length);
				anyReplaced = true;
			}
			if (!anyReplaced)
			{
				break;
			}
			variables = getVariables(key);
		}
		return key;

	}

	/**
	 * Names come back in the order found, innermost first and duplicates kept: "${a${b}}" gives
	 * [b, a] and "${x}${x}" gives [x, x].
	 */
	public List<String> getVariables (String input)
	{
		List<String> variables = new ArrayList<>();
		extractVariables(input, variables);
		return variables;
	}

	private void extractVariables (String input, List<String> variables)
	{
		Pattern pattern = Pattern.compile("\\$\\{(?<variableName>[^{}]+)\\}");
		Matcher matcher = pattern.matcher(input);

		while (matcher.find())
		{
			String variable = matcher.group("variableName");
			variables.add(variable);
			// Deleting the matched text and matching again lets an enclosing placeholder, such as
			// the ${a} left over from ${a${b}}, be found on the next pass.
			input = input.replaceFirst(Pattern.quote(matcher.group()), "");
			matcher = pattern.matcher(input);
			extractVariables(variable, variables);
		}
	}

	/**
	 * The type code chooses the reference shape: 0 is a list index, 1 a map key, 2 row and column
	 * indexes, 3 a row index and column name, 4 a row name and column index, 5 row and column
	 * names. A reference whose value is null stays as written, and all occurrences of a resolved
	 * reference are replaced at once.
	 */
	public String translateTable (String testData)
	{
		if (stepArgument == null)
		{
			return testData;
		}
		Pattern pattern;
		switch (stepArgument.type)
		{
			case 0 ->
			{
				pattern = Pattern.compile("\\$\\{table\\.(\\d*?)}");
				Matcher matcher = pattern.matcher(testData);
				// The matcher scans the original text, so reassigning testData inside the loop
				// does not disturb the search.
				while (matcher.find())
				{
					int index = Integer.parseInt(matcher.group(1));
					ListTable listTable = (ListTable) stepArgument;
					String evaluated = listTable.value.get(index);
					if (evaluated != null)
					{
						testData = testData.replace("${table." + index + "}", evaluated);
					}
				}
			}
			case 1 ->
			{
				pattern = Pattern.compile("\\$\\{table\\.(.*?)}");
				Matcher matcher = pattern.matcher(testData);
				while (matcher.find())
				{
					String key = matcher.group(1);
					MapTable mapTable = (MapTable) stepArgument;
					String evaluated = mapTable.value.get(key);
					if (evaluated != null)
					{
						testData = testData.replace("${table." + key + "}", evaluated);
					}
				}
			}
			case 2 ->
			{
				pattern = Pattern.compile("\\$\\{table\\.(\\d*?)\\.(\\d*?)}");
				Matcher matcher = pattern.matcher(testData);
				while (matcher.find())
				{
					int rowIndex = Integer.parseInt(matcher.group(1));
					int columnIndex = Integer.parseInt(matcher.group(2));
					ListOfListsTable listOfListsTable = (ListOfListsTable) stepArgument;
					String evaluated = listOfListsTable.value.get(rowIndex).get(columnIndex);
					if (evaluated != null)
					{
						testData = testData.replace("${table." + rowIndex + "." + columnIndex + "}", evaluated);
					}
				}
			}
			case 3 ->
			{
				// Example: "${table.0.name}" splits into row 0 and column "name", so a first row
				// holding name=abc yields "abc".
				pattern = Pattern.compile("\\$\\{table\\.(\\d*?)\\.(.*?)}");
				Matcher matcher = pattern.matcher(testData);
				while (matcher.find())
				{
					int rowIndex = Integer.parseInt(matcher.group(1));
					String columnName = matcher.group(2);
					ListOfMapsTable listOfMapsTable = (ListOfMapsTable) stepArgument;
					String evaluated = listOfMapsTable.value.get(rowIndex).get(columnName);
					if (evaluated != null)
					{
						testData = testData.replace("${table." + rowIndex + "." + columnName + "}", evaluated);
					}
				}
			}
			case 4 ->
			{
				pattern = Pattern.compile("\\$\\{table\\.(.*?)\\.(\\d*?)}");
				Matcher matcher = pattern.matcher(testData);
				while (matcher.find())
				{
					String rowName = matcher.group(1);
					int columnIndex = Integer.parseInt(matcher.group(2));
					MapOfListsTable mapOfListsTable = (MapOfListsTable) stepArgument;
					String evaluated = mapOfListsTable.value.get(rowName).get(columnIndex);
					if (evaluated != null)
					{
						testData = testData.replace("${table." + rowName + "." + columnIndex + "}", evaluated);
					}
				}
			}
			case 5 ->
			{
				pattern = Pattern.compile("\\$\\{table.(.*?)\\.(.*?)}");
				Matcher matcher = pattern.matcher(testData);
				while (matcher.find())
				{
					String rowName = matcher.group(1);
					String columnName = matcher.group(2);
					MapOfMapsTable mapOfMapsTable = (MapOfMapsTable) stepArgument;
					String evaluated = mapOfMapsTable.value.get(rowName).get(columnName);
					if (evaluated != null)
					{
						testData = testData.replace("${table." + rowName + "." + columnName + "}", evaluated);
					}
				}
			}
			default ->
			{
				return testData;
			}
		}
		return testData;
	}

}
