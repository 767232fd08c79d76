/*
 * Keeps one string value in a text file on external storage and mirrors it in the static
 * packageName field, with the string "null" marking the cleared state. Reads go through
 * getPackageName, which reloads the file on every call. Writes go through setPackageName or
 * clearPackageName, which update the field and then rewrite the whole file.
 */
package net.ixbedor.android.airdash;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class SettingsFile {

	static String fileName = Environment.getExternalStorageDirectory()
			+ "/ixbedor/resources/settings";
	static String packageName = "null";

	public static void loadFile() {

		BufferedReader br = null;
		ArrayList<String> itemsList = new ArrayList<String>();

		int partNumber = 0;

		try {

			br = new BufferedReader(
			 			new FileReader(fileName)); 
						String line;
						 
						// The first '@'-separated token of each line is assigned, so with several
						// lines the last line wins. An empty line yields no token and leaves the
						// value unchanged.
						while ((line=br.readLine())!=null) 
						 
						{ 
							itemsList.add(line);
							StringTokenizer st = new StringTokenizer(line, "@");
							while (st.hasMoreTokens()) {

								String value = st.nextToken();

								switch (partNumber) {
								case 0:
									packageName = value;
									break;
								}
								partNumber++;
							}
							partNumber = 0;
					}

		} catch (FileNotFoundException e) {
			// If the file is missing, packageName keeps whatever value it already held in memory.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// closed whether reading ended or failed
			try {
				if (br != null) br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	public static void saveFile() {

		String newLine = "";

		try {
			// FileWriter truncates the file, so only the single current value survives.
			FileWriter fwFile = new FileWriter(fileName);

			// The trailing '@' is the separator that loadFile splits on. For example, "abc" is
			// written as "abc@" and read back as the token "abc".
			newLine = packageName + '@';
			fwFile.append(newLine);

			fwFile.flush();
			fwFile.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public static String getPackageName() {
		loadFile();
		return packageName;
	}
	

	public static void setPackageName(String name) {
		packageName = name;
		saveFile();
	}
	
	public static void clearPackageName() {
		packageName = "null";
		saveFile();
	}

}
