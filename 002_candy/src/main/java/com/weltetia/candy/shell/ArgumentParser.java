/*
 * Parses command-line words in two passes. The first pass splits "--name=value" and "=value" words
 * into separate "--name", "=" and value tokens. The second pass sorts the tokens: words not
 * starting with "--" become positional arguments, and each "--" word becomes an option key. An
 * option takes the next token as a value only when an "=" comes between them, and repeated options
 * append their values. For example, run --base=x --elsy gives arguments [run] and options {--base:
 * [x], --elsy: []}.
 */
package com.weltetia.candy.shell;

import com.weltetia.candy.util.CandyException;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

class ArgumentParser {
	private final ArrayList<String> arguments = new ArrayList<String>();

	private final TreeMap<String, ArrayList<String>> options = new TreeMap<String, ArrayList<String>>();

	ArgumentParser(String[] args) {
		ArrayList<String> argList = new ArrayList<String>();

		for (String arg : args)
			if (arg.startsWith("--")) {
				// Splitting at the last '=' means --a=b=c becomes "--a=b", "=", "c".
				int i = arg.lastIndexOf('=');

				if (0 <= i && i < arg.length()) {
					// --option=value: "--option","=","value".
					argList.add(arg.substring(0, i));

					if (i < arg.length())
						argList.add("=");

					String a = arg.substring(i + 1);
					if (!a.isEmpty())
						argList.add(a);
				} else
					argList.add(arg);
			} else if (arg.startsWith("=")) {
				// =value: "=","value".
				int i = arg.lastIndexOf('=');

				if (i < arg.length())
					argList.add("=");

				String a = arg.substring(i + 1);
				if (!a.isEmpty())
					argList.add(a);
			} else
				argList.add(arg);

		// Recognize argument values and option and store their values.
		int i = 0;

		while (i < argList.size()) {
			String arg = argList.get(i);

			// A lone "=" that does not follow an option also lands here, as a positional argument.
			if (!arg.startsWith("--")) {
				arguments.add(arg);
				i++;
			} else {
				// Store option.
				String option = arg;

				// The list is created even when no value follows, so an option that appears
				// without a value is still recorded as present.
				ArrayList<String> optionValues = options.get(option);
				if (optionValues == null) {
					optionValues = new ArrayList<String>();
					options.put(option, optionValues);
				}

				// Store argument values of option.
				i++;
				if (i >= argList.size())
					break;

				arg = argList.get(i);
				// Without "=", the token after the option is not consumed; the loop sees it again
				// as an argument or as the next option.
				if (!arg.equals("="))
					continue;

				i++;
				if (i >= argList.size())
					break;

				arg = argList.get(i);
				// An empty token is not stored as a value; it is read again and becomes a
				// positional argument.
				if (arg.isEmpty())
					continue;

				optionValues.add(arg);
				i++;
			}
		}
	}

	String getArgumentString(int index) throws CandyException {
		if (index < arguments.size()) {
			String value = arguments.get(index);

			if (value == null)
				throw new CandyException("Invalid argument " + index);

			return value;
		} else
			throw new CandyException("Missing argument " + index);
	}

	CommandLineValue[] listArgumentValues(int firstIndex) {
		ArrayList<CommandLineValue> values = new ArrayList<CommandLineValue>();

		for (int i = firstIndex; i < arguments.size(); i++)
			values.add(new CommandLineValue(arguments.get(i)));

		return values.toArray(new CommandLineValue[0]);
	}

	/**
	 * This returns null when the option never appeared and an empty array when it appeared without
	 * a value.
	 */
	CommandLineValue[] listOptionValues(String option) {
		List<String> stringList = options.get(option);
		if (stringList == null)
			return null;

		String[] strings = stringList.toArray(new String[0]);

		CommandLineValue[] values = new CommandLineValue[strings.length];
		for (int i = 0; i < values.length; i++)
			values[i] = new CommandLineValue(strings[i]);

		return values;
	}
}
